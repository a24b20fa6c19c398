package br.com.zenlato.memory;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.audio.GameMusicManager;
import br.com.zenlato.memory.audio.MenuMusicManager;
import br.com.zenlato.memory.bluetooth.comunication.BTGameHandler;
import br.com.zenlato.memory.business.Campaign;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.FileServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host of every test, as a device would be: media can be played, the singletons the app keeps
 * for its whole process start anew with each test, and the stand-in servers a test starts are
 * stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * JUnit makes a new instance for each test, so this only holds the servers of the running
	 * test.
	 */
	private final List<FileServer> servers = new ArrayList<FileServer>();

	/**
	 * Static state lives on in the one process between tests, so each singleton and counter is put
	 * back here by reflection before every test.
	 */
	@Before
	public void setUpHost() throws Exception {
		// Every sound plays as an hour-long track, so looping music never ends within a test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		set(AppSoundManager.class, "instance", null);
		set(MenuMusicManager.class, "instance", null);
		set(GameMusicManager.class, "instance", null);
		set(BTGameHandler.class, "handler", null);
		set(Campaign.class, "hitsFollowed", -1);
		set(Campaign.class, "hitsRecord", -1);
		// Restored because a test may point the campaign at another preferences file.
		Campaign.PREFS_NAME = "CampaignActivity";
		FlurryAgent.events.clear();
		Games.Achievements.unlocked.clear();
		Games.Leaderboards.scores.clear();
		// Otherwise a failure set by one test would make every later connect fail.
		GoogleApiClient.setConnectionFailure(null);
	}

	@After
	public void stopServers() {
		for (FileServer server : servers) {
			server.stop();
		}
	}

	/** Starts a stand-in server on its port, serving the files below root. */
	public void serve(int port, File root) throws Exception {
		servers.add(new FileServer(port, root).start());
	}

	/** Clicks a view and lets the click's delayed work run. */
	public static void tap(View view) {
		view.performClick();
		idle(500);
	}

	public static boolean shows(FragmentActivity activity, String tag) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		return fragment != null && fragment.isVisible();
	}

	/** The message of the MemoryDialog shown last. */
	public static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString();
	}

	/** Lets the main thread run what is due after the given time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for work of another thread that posts to the main thread, then runs it. */
	public static void waitForMain(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds. It returns without failing when done
		// never holds, which leaves the caller's assertions to fail.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Runs what the other thread has posted so far, which done may be waiting on.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void set(Class<?> type, String field, Object value) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		// The owner is null because every field set here is static.
		f.set(null, value);
	}
}
