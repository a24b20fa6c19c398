/*
 * Exercises the main menu: the music and sound toggles, the rate, share, campaign and multiplayer
 * buttons, the update check against a version file served from a temporary folder, and the
 * analytics call. Private audio objects are reached by reflection, so the tests can see whether
 * music plays and which effects were played. Each test builds the menu through start. Calling
 * pause().resume() on the stored controller makes the menu accept another screen start after one
 * has begun.
 */
package br.com.zenlato.memory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.zenlato.memory.application.MainApplication;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.flurry.FlurryMessage;
import br.com.zenlato.memory.view.activity.BluetoothActivity;
import br.com.zenlato.memory.view.activity.CampaignActivity;
import br.com.zenlato.memory.view.activity.MainMenu;

import com.flurry.android.FlurryAgent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.FileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<MainMenu> controller;

	/**
	 * Builds and sets up a fresh MainMenu and keeps its controller, so a later start replaces the
	 * earlier one.
	 */
	private MainMenu start() {
		controller = Robolectric.buildActivity(MainMenu.class).setup();
		return controller.get();
	}

	/**
	 * Clicks the view, then idles 500 ms before the test goes on.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle(500);
	}

	private static int shownImage(Activity activity, int id) {
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Reads a private field by reflection; pass null as the owner for a static field.
	 */
	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static MediaPlayer menuMusic() throws Exception {
		// The music manager's singleton sits in its static instance field, while mediaPlayer is
		// declared on its superclass, so the second lookup uses getSuperclass.
		Class<?> manager = Class.forName("br.com.zenlato.memory.audio.MenuMusicManager");
		return (MediaPlayer) field(manager.getSuperclass(), field(manager, null, "instance"), "mediaPlayer");
	}

	@Test
	public void musicButtonTurnsTheMenuMusicOffAndTheChoiceStays() throws Exception {
		MainMenu menu = start();
		assertEquals(R.drawable.bt_music_on, shownImage(menu, R.id.btMusic));
		assertTrue(menuMusic().isPlaying());

		click(menu, R.id.btMusic);

		assertEquals(R.drawable.bt_music_off, shownImage(menu, R.id.btMusic));
		assertFalse(menuMusic().isPlaying());
		// The choice is saved in memory.preferences under the options.music key. With a default of
		// true, a missing key would fail this check.
		assertFalse(menu.getSharedPreferences("memory.preferences", Context.MODE_PRIVATE)
				.getBoolean("br.com.zenlato.memory.options.music", true));

		// Destroying the menu and starting a new one shows that the saved choice outlives the
		// activity.
		controller.pause().stop().destroy();
		assertEquals(R.drawable.bt_music_off, shownImage(start(), R.id.btMusic));
		assertFalse(menuMusic().isPlaying());
	}

	@Test
	public void soundButtonSilencesTheEffects() throws Exception {
		MainMenu menu = start();
		SoundPool effects = (SoundPool) field(AppSoundManager.class.getSuperclass(),
				AppSoundManager.getInstance(menu), "soundPool");

		click(menu, R.id.btSound);
		// The click that turns sound off still plays its own click effect; only later effects are
		// silenced.
		assertTrue(shadowOf(effects).wasResourcePlayed(R.raw.click));
		assertEquals(R.drawable.bt_sound_off, shownImage(menu, R.id.btSound));
		// Clears the record, so the next checks see only effects played after sound was turned
		// off.
		shadowOf(effects).clearPlayed();

		click(menu, R.id.btRate);
		AppSoundManager.getInstance(menu).flipCard();

		assertFalse(shadowOf(effects).wasResourcePlayed(R.raw.click));
		assertFalse(shadowOf(effects).wasResourcePlayed(R.raw.flip));
	}

	@Test
	public void rateAndShareStartTheirIntents() {
		MainMenu menu = start();
		click(menu, R.id.btRate);
		Intent rate = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=br.com.zenlato.memory", rate.getDataString());

		controller.pause().resume();
		click(menu, R.id.btShare);
		Intent share = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(menu.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));

		controller.pause().resume();
		// With activity checks on, an intent that no installed activity resolves is not started.
		// The market link then starts nothing, and the campaign button must still open its screen
		// afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(menu, R.id.btRate);
		assertNull(shadowOf(menu).getNextStartedActivity());
		click(menu, R.id.btCampaign);
		assertEquals(CampaignActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void campaignAndMultiplayerOpenTheirScreensOneClickAtATime() {
		MainMenu menu = start();
		click(menu, R.id.btCampaign);
		click(menu, R.id.btMultiplayer);

		assertEquals(CampaignActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(menu).getNextStartedActivity());

		controller.pause().resume();
		click(menu, R.id.btMultiplayer);
		assertEquals(BluetoothActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void multiplayerWithoutBluetoothShowsTheUnsupportedDialogThenCampaignStillOpens() {
		// With Bluetooth reported as unsupported, multiplayer shows a dialog instead of starting a
		// screen.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainMenu menu = start();
		click(menu, R.id.btMultiplayer);

		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(menu.getString(R.string.bt_unsupported_message), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();

		click(menu, R.id.btCampaign);
		assertEquals(CampaignActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	private void serveVersion(String version) throws Exception {
		// Writes update/version under the temporary folder and serves the folder root on the
		// update port, so the menu's check reads the given version.
		File update = folder.newFolder("update");
		Files.write(new File(update, "version").toPath(), version.getBytes());
		serve(FileServer.UPDATE_PORT, folder.getRoot());
	}

	@Test
	public void newerVersionOffersTheStorePage() throws Exception {
		serveVersion("2");
		MainMenu menu = start();
		// The check answers asynchronously, so this waits on the main looper until its dialog
		// appears.
		waitForMain(() -> ShadowDialog.getLatestDialog() != null);

		assertEquals(menu.getString(R.string.update_title),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
		// Accepting the update opens the same market link as the rate button.
		assertEquals("market://details?id=br.com.zenlato.memory",
				shadowOf(menu).getNextStartedActivity().getDataString());
	}

	@Test
	public void sameVersionOrNoServiceShowsNothing() throws Exception {
		start();
		// Sleeps one real second for the check to answer, then idles to run what it posted. No
		// service at all, and then version 1, must both leave no dialog.
		Thread.sleep(1000);
		idle(100);
		assertNull(ShadowDialog.getLatestDialog());

		serveVersion("1");
		start();
		Thread.sleep(1000);
		idle(100);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void clicksAreSentToAnalyticsAsOneEndedEvent() {
		assertEquals("YOUR_FLURRY_API_KEY", FlurryAgent.getApiKey());

		// The three arguments become one event: the third is its name, and the second is a
		// parameter key whose value is the first. Here that gives {button=campaign} on an event
		// named click, started timed and then ended.
		MainApplication.sendClickToFlurry(RuntimeEnvironment.getApplication(),
				new FlurryMessage("campaign", "button", "click"));

		assertEquals(1, FlurryAgent.events.size());
		FlurryAgent.Event event = FlurryAgent.events.get(0);
		assertEquals("click", event.name);
		assertEquals(java.util.Collections.singletonMap("button", "campaign"), event.parameters);
		assertTrue(event.timed && event.ended);
	}
}
