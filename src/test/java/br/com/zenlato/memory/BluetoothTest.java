/*
 * Drives the Bluetooth match end to end, with the test playing the other device over sockets from
 * Robolectric's shadows. Helpers open the activity with the adapter on, feed lines into the app's
 * socket input and drain what it writes, and walk the join flow up to a dealt board. The tests
 * check the order of the screens, the wire text for each step, turns and scores, what happens
 * after a game ends, and how a departure or a lost link is handled. AppTest's cleared singletons
 * matter here, because the shared BTGameHandler holds the live socket the helpers read.
 */
package br.com.zenlato.memory;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.zenlato.memory.bluetooth.comunication.BTGameHandler;
import br.com.zenlato.memory.bluetooth.comunication.GameMessage;
import br.com.zenlato.memory.bluetooth.comunication.JoinGameThread;
import br.com.zenlato.memory.bluetooth.comunication.ParseMessage;
import br.com.zenlato.memory.bluetooth.comunication.TypeOfMessages;
import br.com.zenlato.memory.business.Bluetooth;
import br.com.zenlato.memory.view.activity.BluetoothActivity;
import br.com.zenlato.memory.view.control.Card;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The match over Bluetooth, with the test standing in for the other device. */
public class BluetoothTest extends AppTest {
	/**
	 * Preferences file where the activity stores the nickname and the chosen level and stage.
	 */
	private static final String PREFS = "memory.preferences";

	private static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	private static BluetoothActivity open() {
		// Every test needs the adapter on, or the activity would first ask to enable Bluetooth, as
		// the first test shows.
		shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		idle(100);
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** What the app has written to the other device since the last read. */
	private static String read(BluetoothSocket link) throws Exception {
		// Bytes the app writes to the socket arrive here; the loop polls for up to two seconds
		// because they are written from another thread.
		InputStream sink = shadowOf(link).getOutputStreamSink();
		for (int i = 0; i < 40 && sink.available() == 0; i++) {
			Thread.sleep(50);
			idle(10);
		}
		// Reads only what is available now, so two messages written before the call come back
		// together, each ending in a newline.
		byte[] buffer = new byte[sink.available()];
		sink.read(buffer);
		return new String(buffer);
	}

	/** Sends a message, or messages each on a line, from the other device and lets the app handle it. */
	private static void send(BluetoothSocket link, String message) throws Exception {
		// A trailing newline ends each line, so a message holding several lines sends them as one
		// burst.
		shadowOf(link).getInputStreamFeeder().write((message + "\n").getBytes());
		shadowOf(link).getInputStreamFeeder().flush();
		// Waits up to two seconds for the app's reader thread to consume the bytes, then gives the
		// main thread time to handle what it posted.
		for (int i = 0; i < 100 && link.getInputStream().available() > 0; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
		idle(100);
	}

	private static BluetoothDevice host() {
		// Every call returns the same address, so each test joins or is joined by one named
		// device.
		BluetoothDevice device = adapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("Host");
		return device;
	}

	/** Joins the test's host from the home of multiplayer, up to the nickname that the app sends. */
	private static BluetoothSocket join(BluetoothActivity activity) throws Exception {
		tap(activity.findViewById(R.id.btJoinGame));
		// A found device followed by discovery finishing is what fills the device list.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, host()));
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle(100);
		ListView devices = (ListView) activity.findViewById(R.id.listBtDevices);
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		// Already discoverable, Bluetooth.requestBluetoothDiscoverable returns false, so joining
		// goes on at once instead of waiting for an activity result.
		shadowOf(adapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		tap(activity.findViewById(R.id.joinGameBtn));
		waitForMain(() -> BTGameHandler.getInstance().getSocket() != null);
		BluetoothSocket link = BTGameHandler.getInstance().getSocket();
		// The first thing written on a new link is the app's own nickname.
		assertEquals("46;Player\n", read(link));
		return link;
	}

	/** Joins a game from the home of multiplayer and lets the test's host deal the board given. */
	private static BluetoothSocket joinedGame(BluetoothActivity activity, String board) throws Exception {
		BluetoothSocket link = join(activity);
		// The host's nickname moves the app to the game screen; the board is dealt only
		// afterwards.
		send(link, "46;Host");
		assertTrue(shows(activity, "gamePlay"));
		send(link, "41;" + board);
		return link;
	}

	@Test
	public void bluetoothMustBeOnAndTurningItOffStopsCreating() throws Exception {
		shadowOf(adapter()).setState(BluetoothAdapter.STATE_OFF);
		BluetoothActivity off = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		// Starting with the adapter off, the activity asks to enable it under
		// Bluetooth.ACTION_REQUEST_ENABLE, and a refusal closes the activity.
		assertEquals(Bluetooth.ACTION_REQUEST_ENABLE, shadowOf(off).getNextStartedActivityForResult().requestCode);
		shadowOf(off).callOnActivityResult(Bluetooth.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED, null);
		assertTrue(off.isFinishing());

		BluetoothActivity activity = open();
		tap(activity.findViewById(R.id.btCreateGame));
		// Clicked with no idle, so the back press comes before any delayed work of the click and
		// must still return to the main menu.
		activity.findViewById(R.id.btnCreateGame).performClick();
		activity.onBackPressed();
		idle(500);
		assertTrue(shows(activity, "mainMenu"));

		tap(activity.findViewById(R.id.btCreateGame));
		shadowOf(adapter()).setState(BluetoothAdapter.STATE_OFF);
		tap(activity.findViewById(R.id.btnCreateGame));
		shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
		// Already discoverable, so this tap goes straight to creating and leaves a waiting dialog
		// up.
		shadowOf(adapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		tap(activity.findViewById(R.id.btnCreateGame));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(adapter()).setState(BluetoothAdapter.STATE_OFF);
		// Bluetooth going off while a game is being created must close that dialog and ask to
		// enable Bluetooth again.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle(100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void createdGameDealsTheBoardOnceTheOtherDeviceJoins() throws Exception {
		BluetoothActivity activity = open();
		((EditText) activity.findViewById(R.id.nickname)).setText("Ana");
		tap(activity.findViewById(R.id.btCreateGame));
		// The nickname is saved as soon as creating starts.
		assertEquals("Ana", activity.getSharedPreferences(PREFS, 0).getString("br.com.zenlato.memory.multiplayer.nickname", null));

		View level = activity.findViewById(R.id.containerLevel).findViewWithTag("level_2");
		tap(level);
		tap(activity.findViewById(R.id.containerStage).findViewWithTag("stage_1"));
		assertEquals(2130838228 + 2, shadowOf(level.getBackground()).getCreatedFromResId());

		tap(activity.findViewById(R.id.btnCreateGame));
		ShadowActivity.IntentForResult discoverable = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
		// A discoverable request answers with the duration in seconds as its result code, so 300
		// acts as a granted request.
		shadowOf(activity).receiveResult(discoverable.intent, 300, null);

		Fragment create = activity.getSupportFragmentManager().findFragmentByTag("createGame");
		// Reaches the listening socket inside the fragment's thread so the test can connect to it
		// as the other device.
		BluetoothServerSocket listening = (BluetoothServerSocket) field(field(create, "createGameThread"), "mmServerSocket");
		shadowOf(listening).deviceConnected(host());
		waitForMain(() -> BTGameHandler.getInstance().getSocket() != null);
		BluetoothSocket link = BTGameHandler.getInstance().getSocket();
		assertEquals("46;Ana\n", read(link));

		send(link, "46;Bob");
		// The reply's text after the semicolon splits on "&" into four leading numbers, then the
		// card fronts and the card backs.
		String[] begin = read(link).split(";")[1].split("&");
		// Fields two and three multiply to the six cards, so the reply holds 4 + 2 * 6 fields in
		// all.
		assertEquals("2 3 2", begin[1] + " " + begin[2] + " " + begin[3]);
		assertEquals(4 + 2 * 6, begin.length);
		assertTrue(shows(activity, "gamePlay"));
		// Once the game starts, lblPlayer1 shows the other device's nickname, Bob.
		assertEquals("Bob", text(activity, R.id.lblPlayer1));
		assertEquals(2, activity.getSharedPreferences(PREFS, 0).getInt("br.com.zenlato.memory.options.level", 0));
		assertEquals(1, activity.getSharedPreferences(PREFS, 0).getInt("br.com.zenlato.memory.options.stage", 0));
	}

	@Test
	public void joinListsTheDevicesFoundAndNeedsOneChosen() throws Exception {
		BluetoothActivity activity = open();
		tap(activity.findViewById(R.id.btJoinGame));
		assertTrue(shows(activity, "joinGame"));
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, host()));
		// This device has no name, so BTDevicesAdapter labels its row with the address.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter().getRemoteDevice("00:11:22:33:44:66")));
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle(100);

		ListView devices = (ListView) activity.findViewById(R.id.listBtDevices);
		assertEquals(2, devices.getCount());
		assertEquals("Host", ((TextView) devices.getChildAt(0)).getText().toString());
		assertEquals("00:11:22:33:44:66", ((TextView) devices.getChildAt(1)).getText().toString());

		// Joining with no row chosen shows an error dialog and no connection is tried.
		tap(activity.findViewById(R.id.joinGameBtn));
		assertEquals(activity.getString(R.string.bt_error_device), dialogMessage());
	}

	@Test
	public void joinedGameLoadsTheBoardTheHostDeals() throws Exception {
		BluetoothActivity activity = open();
		// Fronts animal_3, animal_5, animal_5, animal_3 fill a two-by-two board in order, so tag
		// 1-0 is the third card and shows animal_5.
		joinedGame(activity, "0&2&2&1&animal_3&animal_5&animal_5&animal_3&card_bg_0&card_bg_1&card_bg_1&card_bg_0");
		idle(500);

		assertEquals("Host", text(activity, R.id.lblPlayer0));
		// The joining side keeps itself in lblPlayer1 and puts the host in lblPlayer0.
		assertEquals(activity.getString(R.string.my_nickname), text(activity, R.id.lblPlayer1));
		View card = activity.findViewById(R.id.board).findViewWithTag("1-0");
		int front = activity.getResources().getIdentifier("animal_5", "drawable", activity.getPackageName());
		assertEquals(front, shadowOf(((android.widget.ImageView) ((android.view.ViewGroup) card).getChildAt(0)).getDrawable()).getCreatedFromResId());
	}

	private static void tapCard(Activity activity, String position) {
		tap(activity.findViewById(R.id.board).findViewWithTag(position));
	}

	private static boolean faceUp(Activity activity, String position) {
		return ((Card) activity.findViewById(R.id.board).findViewWithTag(position)).isShowingCard();
	}

	private static int resultImage(Activity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.gameResult)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void matchTakesTurnsScoresPairsAndPlaysAgainUntilARefusal() throws Exception {
		BluetoothActivity activity = open();
		// Fronts fruit_0 to fruit_2 and back down fill two rows of three, so 0-0 and 1-2 hold the
		// fruit_0 pair; with the leading 1 this device moves first.
		BluetoothSocket link = joinedGame(activity,
				"1&2&3&0&fruit_0&fruit_1&fruit_2&fruit_2&fruit_1&fruit_0&card_bg_0&card_bg_1&card_bg_2&card_bg_2&card_bg_1&card_bg_0");
		idle(3000);

		tapCard(activity, "0-0");
		tapCard(activity, "1-2");
		// Each flip is sent as row and column; a match is worth 250 and keeps the turn.
		assertEquals("42;0&0\n42;1&2\n", read(link));
		assertEquals("250", text(activity, R.id.scorePlayer1));
		tapCard(activity, "0-1");
		tapCard(activity, "0-2");
		idle(1000);
		assertEquals("42;0&1\n42;0&2\n", read(link));
		// 0-1 and 0-2 hold different fruits, so they turn back down after a second and the turn
		// passes.
		assertFalse(faceUp(activity, "0-1") || faceUp(activity, "0-2"));

		tapCard(activity, "1-1");
		// During the other device's turn, taps do nothing.
		assertFalse(faceUp(activity, "1-1"));
		for (String tile : new String[] { "0&1", "1&1", "0&2", "1&0" }) {
			send(link, "42;" + tile);
		}
		assertTrue(faceUp(activity, "1-0"));
		// The other device takes the two remaining pairs: 500 beats 250, so this device loses once
		// the board is clear.
		assertEquals("500", text(activity, R.id.scorePlayer0));
		idle(1000);
		assertEquals(R.drawable.message_you_lost, resultImage(activity));

		tap(activity.findViewById(R.id.gameResult));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn));
		// Asking to play again writes an empty request; the other device answers with a fresh
		// board, which resets the scores and hides the result.
		assertEquals("43;null\n", read(link));
		send(link, "41;1&2&2&0&fruit_3&fruit_4&fruit_4&fruit_3&card_bg_0&card_bg_1&card_bg_1&card_bg_0");
		assertEquals(View.GONE, activity.findViewById(R.id.gameResult).getVisibility());
		assertEquals("0", text(activity, R.id.scorePlayer0));
		idle(3000);

		// On the new two-by-two board the fruit_3 cards sit at 0-0 and 1-1 and the fruit_4 cards
		// at 0-1 and 1-0, so these four taps clear it.
		tapCard(activity, "0-0");
		tapCard(activity, "1-1");
		tapCard(activity, "0-1");
		tapCard(activity, "1-0");
		idle(1000);
		assertEquals(R.drawable.message_you_win, resultImage(activity));
		tap(activity.findViewById(R.id.gameResult));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn));
		// The other device refuses the second request, and the app shows the leave message.
		send(link, "48;0");
		assertEquals(activity.getString(R.string.reportLeaveGameMessage), dialogMessage());
	}

	@Test
	public void leavingTheMatchTellsTheOtherDevice() throws Exception {
		BluetoothActivity activity = open();
		BluetoothSocket link = joinedGame(activity, "0&2&2&0&fruit_0&fruit_1&fruit_1&fruit_0&card_bg_0&card_bg_1&card_bg_1&card_bg_0");
		activity.onBackPressed();
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn));

		// Confirming the leave writes a notice and returns to the join screen.
		assertEquals("44;1\n", read(link));
		assertTrue(shows(activity, "joinGame"));
	}

	@Test
	public void messagesThatArriveTogetherAreEachHandled() throws Exception {
		BluetoothActivity activity = open();
		BluetoothSocket link = join(activity);
		// Two lines in one burst: each must be handled, the nickname first and then the board.
		send(link, "46;Host\n41;0&2&2&0&fruit_0&fruit_1&fruit_1&fruit_0&card_bg_0&card_bg_1&card_bg_1&card_bg_0");
		idle(1000);
		assertEquals("Host", text(activity, R.id.lblPlayer0));
		idle(3000);

		// With the leading 0, the other device has the first turn, so its matched pair scores for
		// lblPlayer0.
		send(link, "42;0&0\n42;1&1");
		assertTrue(faceUp(activity, "0-0") && faceUp(activity, "1-1"));
		assertEquals("250", text(activity, R.id.scorePlayer0));
	}

	@Test
	public void theOtherDeviceLeavingOrALostLinkEndsTheMatch() throws Exception {
		BluetoothActivity activity = open();
		BluetoothSocket link = joinedGame(activity, "0&2&2&0&fruit_0&fruit_1&fruit_1&fruit_0&card_bg_0&card_bg_1&card_bg_1&card_bg_0");
		idle(3000);
		// The other device clears both pairs, so this device has lost before the leave notice
		// arrives.
		send(link, "42;0&0\n42;1&1\n42;0&1\n42;1&0");
		idle(1000);
		assertEquals(R.drawable.message_you_lost, resultImage(activity));
		send(link, "44;0");
		assertEquals(activity.getString(R.string.reportLeaveGameMessage), dialogMessage());
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn));
		assertTrue(shows(activity, "joinGame"));
		idle(9000);

		BluetoothActivity second = open();
		link = joinedGame(second, "0&2&2&0&fruit_0&fruit_1&fruit_1&fruit_0&card_bg_0&card_bg_1&card_bg_1&card_bg_0");
		// Closing the feeder ends the app's socket input, which it reports as a lost link.
		shadowOf(link).getInputStreamFeeder().close();
		Thread.sleep(300);
		idle(100);
		assertEquals(second.getString(R.string.bt_socket_error_message), dialogMessage());
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn));
		assertTrue(shows(second, "joinGame"));
	}

	@Test
	public void joiningTriesAgainWithANewSocketAfterAFailedAttempt() throws Exception {
		shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
		JoinGameThread join = new JoinGameThread(host(), BTGameHandler.getInstance());
		((BluetoothSocket) field(join, "mmSocket")).close();
		join.run();
		assertTrue(BTGameHandler.getInstance().hasMessages(TypeOfMessages.JOIN_GAME_SUCCESS));
	}

	@Test
	public void messagesRoundTripAndAMalformedBoardIsRefused() {
		GameMessage tile = new GameMessage(TypeOfMessages.TILE, ParseMessage.parseMessageTile(1, 3));
		byte[] wire = tile.getBytes();
		assertEquals("42;1&3\n", new String(wire));
		// The length given excludes the trailing newline.
		android.os.Message received = new GameMessage(wire, wire.length - 1).getMessage();
		assertEquals(TypeOfMessages.TILE, received.what);
		assertEquals(Arrays.asList(1, 3), Arrays.asList(ParseMessage.parseMessageTile(received.obj.toString())));

		// Four numbers and two lists join into one flat "&" text; parsing restores the numbers as
		// Integers and the lists as lists.
		String board = ParseMessage.parseMessageBeginGame(1, 1, 2, 3, Arrays.asList("a", "a"), Arrays.asList("b", "b"));
		assertEquals("1&1&2&3&a&a&b&b", board);
		Object[] parsed = ParseMessage.parseMessageBeginGame(board);
		assertEquals(Arrays.asList(1, 1, 2, 3, Arrays.asList("a", "a"), Arrays.asList("b", "b")), Arrays.asList(parsed));

		try {
			// Fields two and three claim nine cards but only one front and one back follow, so the
			// board is refused.
			ParseMessage.parseMessageBeginGame("0&3&3&0&a&b");
			fail();
		} catch (IllegalArgumentException refused) {
		}
	}
}
