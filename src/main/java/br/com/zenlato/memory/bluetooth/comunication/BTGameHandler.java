/*
 * A single Handler instance routes Bluetooth game events to whichever screen fragment is current.
 * The create and join threads post a connected socket here. The handler then starts a
 * ConnectionThread on that socket and sends the local nickname. Each line that thread reads comes
 * back as a typed message and is passed to the CreateGame, JoinGame or GamePlay fragment.
 * setFragment must be called before messages arrive, because most handlers cast the fragment to
 * the screen they expect.
 */
package br.com.zenlato.memory.bluetooth.comunication;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.business.Globals;
import br.com.zenlato.memory.view.fragment.bluetooth.CreateGame;
import br.com.zenlato.memory.view.fragment.bluetooth.GamePlay;
import br.com.zenlato.memory.view.fragment.bluetooth.JoinGame;

public class BTGameHandler extends Handler {

	/**
	 * Created lazily by getInstance, and the constructor is private, so the threads and fragments
	 * all share this one instance.
	 */
	private static BTGameHandler handler;
	private Fragment fragment;
	private String nickname;

	private BluetoothSocket mmSocket;
	private ConnectionThread connection;

	private BTGameHandler() {
	}

	public static BTGameHandler getInstance() {
		if (handler == null) {
			handler = new BTGameHandler();
		}
		return handler;
	}

	/**
	 * msg.what holds a TypeOfMessages code. The connection threads post codes 0, 10 and 20
	 * locally, while the others come from lines the peer sent.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// MENSAGEM SISTEMA
		case TypeOfMessages.CONNECTION_FAIL:
			onConnectionError();
			break;

		// MENSAGEM PARA JOGADOR QUE CRIOU O JOGO
		case TypeOfMessages.CREATE_GAME_SUCCESS:
			onCreateGame(msg.obj);
			break;

		// MENSAGEM NICKNAME
		case TypeOfMessages.NICKNAME:
			onNickname(msg.obj);
			break;

		// MENSAGEM PARA JOGADOR QUE ENTROU NO JOGO
		case TypeOfMessages.JOIN_GAME_SUCCESS:
			onJoinGame(msg.obj);
			break;

		// MENSAGENS PARA A TELA DO JOGO
		case TypeOfMessages.BEGIN_GAME:
			onBeginGame(msg.obj);
			break;

		case TypeOfMessages.TILE:
			onClickCard(msg.obj);
			break;

		case TypeOfMessages.CHANGE_PLAYER:
			onChangePlayer(msg.obj);
			break;

		case TypeOfMessages.FINISH_GAME:
			onFinishGame();
			break;

		case TypeOfMessages.CANCEL_GAME:
			Log.i("PORTUGAL", "CANCEL RECEIVED");
			onCancelGame(msg.obj);
			break;

		case TypeOfMessages.LEAVE_GAME:
			onLeaveGame(msg.obj);
			break;

		case TypeOfMessages.ANOTHER_GAME:
			onAnotherGame();
			break;
		default:
			break;
		}
	}

	/**
	 * The socket must be stored before the ConnectionThread is built, because that constructor
	 * takes its streams from getSocket() and not from its own argument. sendNickname needs
	 * connection to be set, so it comes last.
	 */
	private void onCreateGame(Object obj) {

		if (!(obj instanceof BluetoothSocket)) {
			return;
		}
		mmSocket = (BluetoothSocket) obj;
		connection = new ConnectionThread(getInstance(), mmSocket);
		connection.start();
		sendNickname();
	}

	private void onJoinGame(Object obj) {

		if (!(obj instanceof BluetoothSocket)) {
			return;
		}
		mmSocket = (BluetoothSocket) obj;
		connection = new ConnectionThread(getInstance(), mmSocket);
		connection.start();
		sendNickname();

	}

	/**
	 * The peer's nickname is kept for onBeginGame. Its arrival is what moves either lobby screen
	 * into the game.
	 */
	private void onNickname(Object obj) {

		nickname = obj.toString();

		if (fragment instanceof CreateGame) {
			CreateGame cg = (CreateGame) fragment;
			cg.startGame();
		} else if (fragment instanceof JoinGame) {
			JoinGame jg = (JoinGame) fragment;
			jg.startGame();
		}
	}

	private void onBeginGame(Object obj) {

		// Polls every 500 ms until GamePlay is the current, visible fragment, so the board is only
		// loaded once that screen exists. The message is handled again later instead of blocking
		// the handler's thread, which must go on to show that screen.
		if (fragment == null || !(fragment instanceof GamePlay)
				|| !fragment.isVisible()) {
			sendMessageDelayed(obtainMessage(TypeOfMessages.BEGIN_GAME, obj), 500);
			return;
		}
		GamePlay gp = (GamePlay) fragment;
		gp.loadGame(obj);
		gp.setNicknameAdversary(nickname);
	}

	private void onAnotherGame() {

		GamePlay gp = (GamePlay) fragment;
		gp.dispatchAnotherGame();
	}

	/**
	 * abortConnection is called before the socket is closed. Closing makes the reader's readLine
	 * fail, and the flag stops that failure from being posted as CONNECTION_FAIL.
	 */
	private void onCancelGame(Object obj) {
		connection.abortConnection();
		connection.cancel();

		GamePlay gp = (GamePlay) fragment;
		gp.dispatchCancelGame(obj);
	}

	private void onClickCard(Object obj) {
		GamePlay gp = (GamePlay) fragment;
		gp.dispatchClickCard(obj);
	}

	private void onLeaveGame(Object obj) {

		connection.abortConnection();
		connection.cancel();

		GamePlay gp = (GamePlay) fragment;
		gp.onPlayerLeaveGame(obj);
	}

	private void onFinishGame() {
		connection.abortConnection();
		connection.cancel();
	}

	private void onChangePlayer(Object obj) {
		GamePlay gp = (GamePlay) fragment;
		gp.setPlayer(obj);
	}

	/**
	 * Only the JoinGame and GamePlay screens react to this message. On any other fragment it does
	 * nothing.
	 */
	private void onConnectionError() {

		if (fragment instanceof JoinGame) {
			JoinGame jg = (JoinGame) fragment;
			jg.stopJoin();
			jg.showErrorDialog(
					jg.getResources().getString(R.string.bt_socket_error_title),
					jg.getResources().getString(R.string.bt_socket_error_message));
		}

		if (fragment instanceof GamePlay) {
			GamePlay gp = (GamePlay) fragment;
			gp.onConnectionError();
		}

	}

	/**
	 * Reads the nickname from the shared preferences and falls back to the default_nickname
	 * string. The fragment must be attached to an activity for this to work.
	 */
	private void sendNickname() {

		SharedPreferences preferences = fragment.getActivity()
				.getSharedPreferences(Globals.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		String defaultNickName = fragment.getResources().getString(
				R.string.default_nickname);
		String nickName = preferences.getString(Globals.MULTIPLAYER_NICKNAME,
				defaultNickName);

		GameMessage nicknameMessage = new GameMessage(TypeOfMessages.NICKNAME,
				nickName);

		BTGameHandler.getInstance().sendMessage(nicknameMessage);

	}

	/**
	 * Writes on the caller's thread. connection must already have been started by onCreateGame or
	 * onJoinGame.
	 */
	public void sendMessage(GameMessage message) {
		connection.writeMessage(message);
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public BluetoothSocket getSocket() {
		return this.mmSocket;
	}

}
