/*
 * Tests the terms-and-conditions activity, which a caller opens with an app name, an
 * already-accepted flag and three procedures to run on mark, unmark and accept. Texts are
 * downloaded from a served folder and cached in SharedPreferencesUtil. Tests read that cache
 * directly, or fill it in advance to see the reader dialogs. Procedure instances record their
 * names into one static list, cleared by each open, so a test can check which callbacks ran and in
 * what order.
 */
package br.ufc.great.termsandconditionslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.zenlato.memory.AppTest;
import br.ufc.great.termsandconditionslib.activities.TermsAndConditionsActivity;
import br.ufc.great.termsandconditionslib.utils.ModuleRunnable;
import br.ufc.great.termsandconditionslib.utils.SharedPreferencesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.FileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TermsAndConditionsTest extends AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Static, so whichever Procedure instance the activity ends up running records into the same
	 * list the test reads.
	 */
	private static final List<String> procedures = new ArrayList<String>();

	/** A caller's procedure: it notes its name when it runs. */
	static class Procedure implements ModuleRunnable {
		private final String name;

		Procedure(String name) {
			this.name = name;
		}

		@Override
		public void run() {
			procedures.add(name);
		}
	}

	/**
	 * The preferences cache that the activity writes downloaded texts into.
	 */
	private static SharedPreferencesUtil cache() {
		return SharedPreferencesUtil.getPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Clears the recorded procedures first, so each opened activity's callbacks are counted from
	 * nothing.
	 */
	private static TermsAndConditionsActivity open(boolean alreadyAccepted) {
		procedures.clear();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsAndConditionsActivity.class)
				.putExtra("app", "Memory Game").putExtra("already_accepted", alreadyAccepted)
				.putExtra("mark_procedure", new Procedure("mark")).putExtra("unmark_procedure", new Procedure("unmark"))
				.putExtra("accept_procedure", new Procedure("accept"));
		return Robolectric.buildActivity(TermsAndConditionsActivity.class, intent).setup().get();
	}

	private static String shown(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * Lays out the four files the activity reads under terms/: both versions and the English
	 * texts. Privacy always stays at version 1.0.
	 */
	private void writeTerms(String version, String terms) throws Exception {
		File dir = new File(folder.getRoot(), "terms");
		dir.mkdirs();
		Files.write(new File(dir, "terms_version").toPath(), version.getBytes());
		Files.write(new File(dir, "privacy_version").toPath(), "1.0".getBytes());
		Files.write(new File(dir, "terms_text_en").toPath(), terms.getBytes());
		Files.write(new File(dir, "privacy_text_en").toPath(), "Private.".getBytes());
	}

	@Test
	public void startDownloadsAndCachesTheTextsOfTheDeviceLanguage() throws Exception {
		serve(FileServer.TERMS_PORT, new File("stubs/files"));
		open(false);
		// Waits until the privacy text is cached; both cached texts are then compared with the
		// served files.
		waitForMain(() -> !cache().getStringValue("privacy_text").equals(""));

		assertEquals(new String(Files.readAllBytes(new File("stubs/files/terms/terms_text_en").toPath())),
				cache().getStringValue("terms_text"));
		assertEquals(new String(Files.readAllBytes(new File("stubs/files/terms/privacy_text_en").toPath())),
				cache().getStringValue("privacy_text"));
	}

	@Test
	public void onlyANewVersionDownloadsTheTextsAgain() throws Exception {
		writeTerms("1.0", "First. <a href=\"x\">link</a>");
		serve(FileServer.TERMS_PORT, folder.getRoot());
		open(false);
		waitForMain(() -> !cache().getStringValue("terms_text").equals(""));

		writeTerms("1.0", "Second. <a href=\"x\">link</a>");
		open(false);
		// With the same version 1.0, even after a second for the request, the cached text must
		// still be the first one.
		Thread.sleep(1000);
		idle(100);
		assertEquals("First. <a href=\"x\">link</a>", cache().getStringValue("terms_text"));

		writeTerms("2.0", "Second. <a href=\"x\">link</a>");
		// Version 2.0 with its text missing: the failed text request must leave the cached text
		// unchanged.
		new File(folder.getRoot(), "terms/terms_text_en").delete();
		open(false);
		// Two rounds of sleeping and idling give the version check and the text request each time
		// to answer.
		for (int answers = 0; answers < 2; answers++) {
			Thread.sleep(1000);
			idle(100);
		}
		assertEquals("First. <a href=\"x\">link</a>", cache().getStringValue("terms_text"));

		writeTerms("2.0", "Second. <a href=\"x\">link</a>");
		open(false);
		// Once the text is back, the new version replaces the cache.
		waitForMain(() -> cache().getStringValue("terms_text").startsWith("Second"));
		assertEquals("Second. <a href=\"x\">link</a>", cache().getStringValue("terms_text"));
	}

	@Test
	public void readersShowTheCachedTextsWhileTheServiceIsDown() throws Exception {
		// Only cached texts, with no service served: the readers must show them.
		cache().putStringValue("terms_text", "Use it well. <a href=\"http://127.0.0.1/t\">Full terms</a>");
		cache().putStringValue("privacy_text", "Nothing is kept.");
		Activity activity = open(false);
		Thread.sleep(500);
		idle(100);

		activity.findViewById(R.id.read_terms).performClick();
		assertEquals(activity.getString(R.string.terms_and_conditions_title), shown(R.id.dialog_title));
		// The terms text is split at its anchor. Everything before it, trailing space included,
		// goes to dialog_text, and the anchor's text goes to link_terms.
		assertEquals("Use it well. ", shown(R.id.dialog_text));
		assertEquals("Full terms", shown(R.id.link_terms));

		activity.findViewById(R.id.read_privacy).performClick();
		assertEquals(activity.getString(R.string.privacy_policy_read), shown(R.id.dialog_title));
		assertEquals("Nothing is kept.", shown(R.id.dialog_text));
	}

	@Test
	public void termsReaderShowsADownloadedTextOnce() throws Exception {
		writeTerms("1.0", "Use it well. <a href=\"x\">Full terms</a>");
		serve(FileServer.TERMS_PORT, folder.getRoot());
		Activity activity = open(false);
		// The reader is opened before the download ends; afterwards the open dialog must hold the
		// downloaded text, split into body and link.
		activity.findViewById(R.id.read_terms).performClick();
		waitForMain(() -> !cache().getStringValue("terms_text").equals(""));

		assertEquals("Use it well. Full terms", shown(R.id.dialog_text) + shown(R.id.link_terms));
	}

	@Test
	public void withoutConnectionOrCacheTheReaderSaysTheTextIsEmpty() {
		// With no active network and nothing cached, the reader shows an empty_text toast instead
		// of a dialog.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		Activity activity = open(false);
		activity.findViewById(R.id.read_terms).performClick();
		idle(100);
		assertEquals(activity.getString(R.string.empty_text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void analyticsBoxNamesTheAppIsRememberedAndRunsTheCallersProcedures() {
		Activity activity = open(false);
		CheckBox analytics = (CheckBox) activity.findViewById(R.id.allow_check_box);
		// The box label adds the caller's app name after a space.
		assertEquals(activity.getString(R.string.allow_analytics) + " Memory Game", analytics.getText().toString());
		assertTrue(analytics.isChecked());

		analytics.performClick();
		analytics.performClick();
		analytics.performClick();
		// Starting checked, three clicks go unchecked, checked, unchecked, and so run unmark,
		// mark, unmark.
		assertEquals(Arrays.asList("unmark", "mark", "unmark"), procedures);
		// A new activity opens with the box unchecked, so the last choice was stored.
		assertFalse(((CheckBox) open(false).findViewById(R.id.allow_check_box)).isChecked());
	}

	@Test
	public void agreeDisagreeAndBackAnswerTheCaller() {
		Activity agreed = open(false);
		((CheckBox) agreed.findViewById(R.id.allow_check_box)).performClick();
		agreed.findViewById(R.id.bt_agree).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(agreed).getResultCode());
		// Agreeing with analytics unchecked returns RESULT_OK with FLURRY set to false, after the
		// unmark and accept procedures have run.
		assertFalse(shadowOf(agreed).getResultIntent().getBooleanExtra("FLURRY", true));
		assertEquals(Arrays.asList("unmark", "accept"), procedures);

		Activity declined = open(false);
		declined.findViewById(R.id.bt_disagree).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());

		Activity back = open(false);
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		assertTrue(back.isFinishing());

		// When already accepted, agree and disagree are hidden, and back answers RESULT_OK instead
		// of RESULT_CANCELED.
		Activity accepted = open(true);
		assertEquals(View.GONE, accepted.findViewById(R.id.bt_agree).getVisibility());
		assertEquals(View.GONE, accepted.findViewById(R.id.bt_disagree).getVisibility());
		accepted.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(accepted).getResultCode());
	}
}
