package br.com.zenlato.memory.bluetooth.comunication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.IOException;
import java.util.UUID;

/**
 * Host side. It accepts a single RFCOMM client and hands the connected socket to the handler as
 * CREATE_GAME_SUCCESS.
 */
public class CreateGameThread extends Thread {

	/**
	 * Must equal the UUID in JoinGameThread, or the joining device finds no matching service
	 * record.
	 */
	private UUID MY_UUID = UUID
			.fromString("c2381201-b459-4df7-af9f-4875aefc36af");

	private BluetoothSocket socket = null;
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();

	private final BluetoothServerSocket mmServerSocket;

	private BTGameHandler handler;
	private static final String NAME = "TESTE";

	public CreateGameThread(BTGameHandler mBtGameHandler) {

		handler = mBtGameHandler;

		BluetoothServerSocket tmp = null;
		try {
			tmp = mBluetoothAdapter
					.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID);
		} catch (IOException e) {
		}
		mmServerSocket = tmp;
	}

	public void run() {

		// No listening socket could be opened, so there is nothing to accept.
		if (mmServerSocket == null) {
			return;
		}

		do {

			try {

				socket = mmServerSocket.accept();

			} catch (IOException e) {
				// accept() throws when cancel() closes the server socket, which ends the thread
				// without notifying the handler.
				return;
			}

			// If a connection was accepted
			if (socket != null) {
				// Do work to manage the connection (in a separate thread)
				manageConnectedSocket(socket);
				break;
			}

		} while (socket == null);

		// Only one opponent is accepted, so the listener is closed once a socket is handed over.
		try {
			mmServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void manageConnectedSocket(BluetoothSocket mmSocket) {

		Message m = new Message();
		m.what = TypeOfMessages.CREATE_GAME_SUCCESS;
		m.obj = mmSocket;

		handler.sendMessage(m);

	}

	/** Will cancel the listening socket, and cause the thread to finish */
	public void cancel() {
		try {
			if (mmServerSocket != null) {
				mmServerSocket.close();
			}
		} catch (IOException e) {
		}
	}

}
