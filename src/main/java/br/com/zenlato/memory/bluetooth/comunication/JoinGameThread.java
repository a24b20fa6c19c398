package br.com.zenlato.memory.bluetooth.comunication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.IOException;
import java.util.UUID;

/**
 * Client side. It connects to the host's service record, trying up to 10 times with 2 seconds
 * between attempts (about 20 s in all).
 */
public class JoinGameThread extends Thread {

	private UUID MY_UUID = UUID
			.fromString("c2381201-b459-4df7-af9f-4875aefc36af");

	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
	private BluetoothDevice mmDevice;
	private BluetoothSocket mmSocket;

	private BTGameHandler handler;

	private int RECONNECTION_ATTEMPTS = 10;
	private int TIME_TO_RECONNECT_IN_MILLIS = 2000;
	private volatile boolean ABORT_CONNECTION = false;

	public JoinGameThread(BluetoothDevice device, BTGameHandler mBtGameHandler) {

		handler = mBtGameHandler;

		BluetoothSocket tmp = null;
		mmDevice = device;

		try {
			tmp = mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
		} catch (IOException e) {
			manageSocketConnectionError();
		}
		mmSocket = tmp;
	}

	public void run() {

		// The constructor has already reported a socket that could not be made.
		if (mmSocket == null) {
			return;
		}

		// Discovery is cancelled first because an ongoing discovery slows down connect().
		mBluetoothAdapter.cancelDiscovery();

		boolean connected = false;

		while (RECONNECTION_ATTEMPTS > 0) {

			RECONNECTION_ATTEMPTS--;
			try {
				mmSocket.connect();
				manageConnectedSocket(mmSocket);
				connected = true;
				break;
			} catch (IOException connectException) {

				// A socket whose connect failed is closed and can't connect again, so the next
				// attempt gets a new one, unless the join has been aborted.
				cancel();
				try {
					synchronized (this) {
						wait(TIME_TO_RECONNECT_IN_MILLIS);
					}
					if (!ABORT_CONNECTION) {
						mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Failure is reported only when every attempt is used up without connecting and
		// abortConnection() was not called.
		if ((RECONNECTION_ATTEMPTS == 0) && !connected && (!ABORT_CONNECTION)) {
			manageSocketConnectionError();
		}

	}

	private void manageConnectedSocket(BluetoothSocket mmSocket) {

		Message m = new Message();
		m.what = TypeOfMessages.JOIN_GAME_SUCCESS;
		m.obj = mmSocket;
		handler.sendMessage(m);

	}

	private void manageSocketConnectionError() {

		Message m = new Message();
		m.what = TypeOfMessages.CONNECTION_FAIL;
		handler.sendMessage(m);

	}

	/* Suppresses the error report when the reconnection attempts run out */
	public void abortConnection() {
		ABORT_CONNECTION = true;
	}

	/* Will cancel an in-progress connection, and close the socket */
	public void cancel() {
		try {
			mmSocket.close();
		} catch (IOException e) {
		}
	}

}
