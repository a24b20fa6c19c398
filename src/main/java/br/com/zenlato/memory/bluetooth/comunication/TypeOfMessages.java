/*
 * Integer codes used both as Message.what and as the number before ';' in the wire format. Codes
 * 0, 10 and 20 are posted by the local connection threads.
 */
package br.com.zenlato.memory.bluetooth.comunication;

public class TypeOfMessages {

	public static final int CONNECTION_FAIL = 0;

	public static final int CREATE_GAME_SUCCESS = 10;
	public static final int JOIN_GAME_SUCCESS = 20;

	public static final int BEGIN_GAME = 41;
	public static final int TILE = 42;
	public static final int ANOTHER_GAME = 43;
	public static final int LEAVE_GAME = 44;
	public static final int FINISH_GAME = 45;
	
	public static final int NICKNAME = 46;

	public static final int CHANGE_PLAYER = 47;
	public static final int CANCEL_GAME = 48;

}
