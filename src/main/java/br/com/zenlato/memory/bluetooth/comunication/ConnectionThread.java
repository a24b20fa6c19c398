package br.com.zenlato.memory.bluetooth.comunication;

import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import br.com.zenlato.memory.business.Globals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Reads and writes GameMessage frames over one connected socket until a read fails or the socket
 * is closed.
 */
public class ConnectionThread extends Thread {

	private final BTGameHandler mHandler;
	private BluetoothSocket mmSocket;
	private final InputStream mmInStream;
	private final OutputStream mmOutStream;
	private volatile boolean ABORT_CONNECTION = false;

	public ConnectionThread(BTGameHandler handler, BluetoothSocket socket) {

		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		mHandler = handler;
		mmSocket = socket;

		// Get the input and output streams, using temp objects
		// because member streams are final
		try {
			// Streams come from the handler's current socket, which onCreateGame and onJoinGame
			// set to the socket passed in here.
			tmpIn = mHandler.getSocket().getInputStream();
			tmpOut = mHandler.getSocket().getOutputStream();

		} catch (IOException e) {
		}

		mmInStream = tmpIn;
		mmOutStream = tmpOut;
	}

	public void run() {
		// Keep listening to the InputStream while connected
		readMessage();
	}

	/* Reads messages from the remote device and forwards them to the handler */
	public synchronized void readMessage() {

		// Each message ends with a line break, so one read may hold several messages or part of
		// one. At the end of the stream readLine gives null, which fails like a broken read.
		BufferedReader reader = new BufferedReader(new InputStreamReader(mmInStream));

		while (true) {

			try {

				Message message = new GameMessage(reader.readLine().getBytes()).getMessage();
				if (message.what == TypeOfMessages.BEGIN_GAME) {
					// The result is discarded. A malformed board throws here, on this thread, and
					// ends the loop through the catch below.
					ParseMessage.parseMessageBeginGame(message.obj.toString());
				}

				mHandler.sendMessage(message);

			} catch (Exception e) {
				Log.i(Globals.LOG_TAG, "ConnectionThread - ERROR: " + e.getMessage());
				// After abortConnection(), the exception caused by closing the socket ends the
				// loop without reporting a failure.
				if (!ABORT_CONNECTION) {
					Message m = new Message();
					m.what = TypeOfMessages.CONNECTION_FAIL;
					mHandler.sendMessage(m);
				}
				break;

			}

		}

	}

	/* Sends data to the remote device */
	public void writeMessage(GameMessage message) {

		try {
			mmOutStream.write(message.getBytes());
			mmOutStream.flush();
		} catch (IOException e) {

		} catch (IndexOutOfBoundsException e) {

			synchronized (this) {
				try {
					wait(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

		}
	}

	public void abortConnection() {
		ABORT_CONNECTION = true;
	}

	/* Shuts down the connection */
	public void cancel() {
		try {
			mmSocket.close();
		} catch (IOException e) {
		}
	}
}
