/*
 * Converts a game message between three forms: a type code with a text payload, the bytes written
 * to the Bluetooth stream, and an Android Message whose what is the type and whose obj is the
 * payload.
 */
package br.com.zenlato.memory.bluetooth.comunication;

import android.os.Message;

/**
 * Wire format is "<type>;<payload>" and a line break. For example, type 42 with payload "1&3" is
 * sent as "42;1&3\n".
 */
public class GameMessage {

	private int type;
	private String result;

	public GameMessage(int type, String result) {

		this.type = type;
		this.result = result;

	}
	
	/**
	 * ConnectionThread passes in a line with its line break already removed.
	 */
	public GameMessage(byte[] buffer) {

		String stringBuffer = new String(buffer);
		this.type = Integer.parseInt(stringBuffer.split(";")[0]);
		this.result = stringBuffer.split(";")[1];
		
	}

	public GameMessage(byte[] buffer, int bytes) {

		String stringBuffer = new String(buffer, 0, bytes);
		this.type = Integer.parseInt(stringBuffer.split(";")[0]);
		this.result = stringBuffer.split(";")[1];
		
	}
	
	public byte[] getBytes() {

		String msg = type + ";" + result + "\n";
		return msg.getBytes();

	}

	public Message getMessage() {

		Message msg = new Message();
		msg.what = type;
		msg.obj = result;
		
		return msg;
	}

}
