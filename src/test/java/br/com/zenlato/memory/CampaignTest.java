/*
 * Drives the campaign screens end to end under Robolectric. Each test signs in by building
 * CampaignActivity, then walks from the level grid to a stage grid to a game board. It finds cells
 * by their fixed positions in the view tree and checks both what the screens show and what
 * Campaign stores. The board helpers flatten the card rows and pair cards by Card.equals, so a
 * test can miss or hit on purpose. Progress written through Campaign's static setters before a tap
 * is what the screens then read.
 */
package br.com.zenlato.memory;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.zenlato.memory.business.Campaign;
import br.com.zenlato.memory.view.activity.CampaignActivity;
import br.com.zenlato.memory.view.basegameutils.GameHelper;
import br.com.zenlato.memory.view.control.Card;
import br.com.zenlato.memory.view.dialog.ScoreCampaign;
import br.com.zenlato.memory.view.fragment.campaign.MajorLevel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CampaignTest extends AppTest {

	/**
	 * Set by signIn. Tests call pause().resume() on it, and during a stage that brings up the
	 * pause dialog, whose btnPlay continues the game.
	 */
	private ActivityController<CampaignActivity> controller;

	/**
	 * The 100 ms idle gives the sign-in started during setup time to settle, so tests read the
	 * screen after it.
	 */
	private CampaignActivity signIn() {
		controller = Robolectric.buildActivity(CampaignActivity.class).setup();
		idle(100);
		return controller.get();
	}

	/**
	 * The level cells are the children of the first child of R.id.content, in level order, so
	 * level 1 is the second cell.
	 */
	private static View levelCell(Activity activity, int level) {
		return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0)).getChildAt(level);
	}

	private static View stageCell(Activity activity, int stage) {
		// Stages 0 to 2 sit in minorLine1 and stages 3 to 5 in minorLine2, each at index stage %
		// 3; stage 4, for example, is child 1 of minorLine2.
		return ((ViewGroup) activity.findViewById(stage < 3 ? R.id.minorLine1 : R.id.minorLine2)).getChildAt(stage % 3);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Collects the cards row by row, left to right, so the list order follows the board layout;
	 * each child of a row must be a Card or the cast fails.
	 */
	private static List<Card> cards(Activity activity) {
		List<Card> cards = new ArrayList<Card>();
		ViewGroup board = (ViewGroup) activity.findViewById(R.id.board);
		for (int r = 0; r < board.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) board.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				cards.add((Card) row.getChildAt(c));
			}
		}
		return cards;
	}

	/** Opens stage 0 of level 0 from the level screens and waits out the opening reveal. */
	private CampaignActivity playFirstStage() {
		CampaignActivity activity = signIn();
		tap(levelCell(activity, 0));
		tap(stageCell(activity, 0));
		// A fresh stage starts its clock at 90 seconds, checked here before the reveal time is
		// idled away.
		assertEquals("90", text(activity.getWindow().getDecorView(), R.id.txtTime));
		idle(3000);
		return activity;
	}

	/** Finds every pair of the board, one pair after the other. */
	private static void findAllPairs(Activity activity) {
		// Each round removes the first card and then the card equal to it, so a pair is tapped
		// back to back. A card with no equal would make indexOf return -1 and remove(-1) throw.
		List<Card> cards = cards(activity);
		while (!cards.isEmpty()) {
			Card first = cards.remove(0);
			Card second = cards.remove(cards.indexOf(first));
			tap(first);
			tap(second);
		}
	}

	@Test
	public void signInKeysTheProgressByPlayerAndShowsTheLevels() {
		CampaignActivity activity = signIn();

		// Campaign progress is kept under a preferences name equal to the signed-in player's id.
		assertEquals(Games.Players.LOCAL_PLAYER_ID, Campaign.PREFS_NAME);
		assertTrue(shows(activity, "majorLevel"));
		assertFalse(activity.progressDialog.isShowing());
	}

	private CampaignActivity signInThroughResolution(int resultCode) {
		// Makes the connection fail with SIGN_IN_REQUIRED and a PendingIntent, so sign-in has to
		// go through a resolution that the activity starts as an intent sender, as checked next.
		GoogleApiClient.setConnectionFailure(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
				PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(), 0,
						new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE)));
		CampaignActivity activity = signIn();
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());

		// Answers that resolution with the RC_RESOLVE request code and the given result code.
		shadowOf(activity).callOnActivityResult(GameHelper.RC_RESOLVE, resultCode, null);
		return activity;
	}

	@Test
	public void cancelledSignInLeavesWithoutAnError() {
		CampaignActivity activity = signInThroughResolution(Activity.RESULT_CANCELED);

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedSignInShowsItsErrorAndLeaves() {
		CampaignActivity activity = signInThroughResolution(GamesActivityResultCodes.RESULT_SIGN_IN_FAILED);

		assertFalse(shows(activity, "majorLevel"));
		assertEquals(activity.getString(R.string.gamehelper_sign_in_failed), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void levelScreenShowsTheLevelsAndOpensOnlyTheUnlockedOnes() {
		CampaignActivity activity = signIn();
		View first = levelCell(activity, 0);
		assertEquals("Fruits", text(first, R.id.majorLvlTitle));
		assertEquals("0/15", text(first, R.id.majorLvlStars));
		assertEquals("0", text(first, R.id.majorLvlScore));
		assertEquals(View.GONE, first.findViewById(R.id.locker).getVisibility());
		// Only level 0 starts unlocked; level 1 still shows its locker.
		assertEquals(View.VISIBLE, levelCell(activity, 1).findViewById(R.id.locker).getVisibility());

		// The previous button is disabled on the first page of levels and is enabled again once
		// next has been tapped.
		View previous = activity.findViewById(R.id.previousMajorBtn);
		assertFalse(previous.isEnabled());
		tap(activity.findViewById(R.id.nextMajorBtn));
		assertTrue(previous.isEnabled());
		tap(previous);
		assertFalse(previous.isEnabled());

		tap(levelCell(activity, 1));
		assertEquals(activity.getString(R.string.major_lvl_locked_message), dialogMessage());
		ShadowDialog.getLatestDialog().cancel();
		idle(100);

		tap(activity.findViewById(R.id.rankings));
		assertEquals(MajorLevel.REQUEST_CODE_RANKING, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// Pausing and resuming between the two taps stands for coming back from the rankings
		// screen before achievements is opened.
		controller.pause().resume();
		tap(activity.findViewById(R.id.achievements));
		assertEquals(MajorLevel.REQUEST_CODE_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void stageScreenShowsTheStagesAndPlaysOnlyTheUnlockedOnes() {
		CampaignActivity activity = signIn();
		// Two stars are saved for stage 0 before the stage grid opens, so its cell must light
		// star2 but leave star3 off.
		Campaign.setStars(activity, 0, 0, 2, null);
		tap(levelCell(activity, 0));
		assertTrue(shows(activity, "minorLevel"));
		assertEquals("Fruits", text(activity.getWindow().getDecorView(), R.id.majorLvlTitle));
		View first = stageCell(activity, 0);
		assertEquals(R.drawable.small_star_on, shownImage(first, R.id.star2));
		assertEquals(R.drawable.small_star_off, shownImage(first, R.id.star3));
		assertEquals(View.VISIBLE, stageCell(activity, 1).findViewById(R.id.lockedVIew).getVisibility());

		tap(stageCell(activity, 1));
		assertEquals(activity.getString(R.string.minor_lvl_locked_message), dialogMessage());
		// A locked stage shows its message and never opens the board.
		assertFalse(shows(activity, "gamePlay"));
		ShadowDialog.getLatestDialog().cancel();
		idle(100);

		tap(stageCell(activity, 0));
		assertTrue(shows(activity, "gamePlay"));
	}

	private static int shownImage(View root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void stageDealsPairsScoresHitsAndTakesTimeForMisses() {
		CampaignActivity activity = playFirstStage();
		List<Card> cards = cards(activity);
		assertEquals(4, cards.size());
		Card first = cards.get(0);
		Card pair = cards.get(cards.lastIndexOf(first));
		// Takes index 1, unless the partner of card 0 lies at index 1, in which case it takes
		// index 2. The next assertion checks that this card is unequal to card 0.
		Card other = cards.get(first == cards.get(1) || pair == cards.get(1) ? 2 : 1);
		assertTrue(first != pair && !first.equals(other));

		idle(2000);
		int time = Integer.parseInt(text(activity.getWindow().getDecorView(), R.id.txtTime));
		tap(first);
		tap(other);
		// A miss costs five seconds at once: with 85 on the clock before the taps, 80 shows after
		// them.
		assertEquals(time - 5, Integer.parseInt(text(activity.getWindow().getDecorView(), R.id.txtTime)));
		idle(1000);
		// A second later, the missed cards are face down again.
		assertFalse(first.isShowingCard() || other.isShowingCard());

		tap(first);
		tap(pair);
		idle(1000);
		assertTrue(first.isShowingCard() && pair.isShowingCard());
		// One found pair scores 250 points.
		assertEquals("250", text(activity.getWindow().getDecorView(), R.id.txtScores));
	}

	@Test
	public void backPausesTheStageWithResumeRestartAndMenu() {
		CampaignActivity activity = playFirstStage();
		activity.onBackPressed();
		Dialog pause = ShadowDialog.getLatestDialog();
		assertTrue(pause.isShowing());
		// While the pause dialog shows, the clock must not move through three seconds of idling.
		String time = text(activity.getWindow().getDecorView(), R.id.txtTime);
		idle(3000);
		assertEquals(time, text(activity.getWindow().getDecorView(), R.id.txtTime));

		tap(pause.findViewById(R.id.btnPlay));
		idle(3000);
		assertFalse(time.equals(text(activity.getWindow().getDecorView(), R.id.txtTime)));

		List<Card> dealt = cards(activity);
		activity.onBackPressed();
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnRestart));
		assertEquals("90", text(activity.getWindow().getDecorView(), R.id.txtTime));
		// Restart deals new Card objects and resets the clock to 90.
		assertFalse(cards(activity).get(0) == dealt.get(0));

		activity.onBackPressed();
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu));
		assertTrue(shows(activity, "minorLevel"));
	}

	@Test
	public void pausesKeepFoundPairsAndAWinJustBeforeAPause() {
		CampaignActivity activity = signIn();
		tap(levelCell(activity, 0));
		tap(stageCell(activity, 0));
		// Only one second passes, so the pause lands during the opening reveal, and btnPlay has to
		// continue the game from there.
		idle(1000);
		controller.pause().resume();
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnPlay));
		idle(3000);

		List<Card> cards = cards(activity);
		Card first = cards.remove(0);
		Card pair = cards.remove(cards.indexOf(first));
		tap(first);
		tap(pair);
		// Pausing right after a hit must keep both found cards face up.
		controller.pause().resume();
		idle(500);
		assertTrue(first.isShowingCard() && pair.isShowingCard());
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnPlay));

		tap(cards.get(0));
		// The last card is clicked directly rather than through tap, so the pause follows the
		// winning click at once; the win must still be scored once play resumes.
		cards.get(1).performClick();
		controller.pause().resume();
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnPlay));
		idle(3000);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ScoreCampaign);
		assertTrue(Campaign.isStageUnlocked(activity, 0, 1));
	}

	@Test
	public void clearedStageIsScoredSavedAndOpensTheNextOne() {
		CampaignActivity activity = playFirstStage();
		findAllPairs(activity);
		idle(3000);

		Dialog score = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.star_on, shownImage(score.getWindow().getDecorView(), R.id.star2));
		long timeLeft = Long.parseLong(text(activity.getWindow().getDecorView(), R.id.txtTime));
		// Score is 250 for each of the two pairs, plus 10 per second left, plus 1000 per star.
		// With 80 seconds left, that is 500 + 800 + 3000 = 4300.
		assertEquals(2 * 250 + timeLeft * 10 + 3 * 1000, Campaign.getScore(activity, 0, 0));
		assertEquals(Long.toString(Campaign.getScore(activity, 0, 0)), text(score.getWindow().getDecorView(), R.id.txtScore));
		assertEquals(3, Campaign.getStars(activity, 0, 0));
		assertTrue(Campaign.isStageUnlocked(activity, 0, 1));
		// A three-star clear of the first stage unlocks the stage_3star_1 achievement and sends
		// the campaign total to the ranking leaderboard.
		assertTrue(Games.Achievements.unlocked.contains("stage_3star_1"));
		assertEquals(Long.valueOf(Campaign.getCampaignScore(activity)),
				Games.Leaderboards.scores.get(activity.getString(R.string.leaderboard_memorys_ranking)));

		tap(score.findViewById(R.id.btnNextStage));
		// The next stage deals six cards, one pair more than stage 0.
		assertEquals(6, cards(activity).size());

		activity.onBackPressed();
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu));
		assertEquals(R.drawable.small_star_on, shownImage(stageCell(activity, 0), R.id.star3));
		assertEquals(View.GONE, stageCell(activity, 1).findViewById(R.id.lockedVIew).getVisibility());
		activity.onBackPressed();
		idle(100);
		// The level cell counts the stars earned out of 15, so one three-star stage shows 3/15.
		assertEquals("3/15", text(levelCell(activity, 0), R.id.majorLvlStars));
		assertEquals(Long.toString(Campaign.getScore(activity, 0, 0)), text(levelCell(activity, 0), R.id.majorLvlScore));
	}

	@Test
	public void timeRunningOutUnlocksNothing() {
		CampaignActivity activity = playFirstStage();
		// 91 seconds is one more than the 90 the clock starts from, so time runs out during this
		// idle.
		idle(91000);

		assertEquals("0", text(activity.getWindow().getDecorView(), R.id.txtTime));
		Dialog score = ShadowDialog.getLatestDialog();
		assertTrue(score instanceof ScoreCampaign && score.isShowing());
		// The score dialog lights no star, and neither stars nor the next stage are saved.
		assertEquals(R.drawable.star_off, shownImage(score.getWindow().getDecorView(), R.id.star0));
		assertFalse(Campaign.isStageUnlocked(activity, 0, 1));
		assertEquals(0, Campaign.getStars(activity, 0, 0));
	}

	@Test
	public void clearingTheLastStageOpensTheNextLevel() {
		CampaignActivity activity = signIn();
		// Unlocks stage 4 directly, so it can be played without clearing the stages before it.
		Campaign.releaseStage(activity, 0, 4);
		tap(levelCell(activity, 0));
		tap(stageCell(activity, 4));
		idle(3000);
		// Stage 4 deals 20 cards, that is ten pairs.
		assertEquals(20, cards(activity).size());
		findAllPairs(activity);
		idle(3000);

		assertTrue(Campaign.isLevelUnlocked(activity, 1));
		assertTrue(Games.Achievements.unlocked.contains("level_2"));
		// After the last stage of a level, next stage leads back to the stage grid instead of to a
		// new board.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnNextStage));
		assertTrue(shows(activity, "minorLevel"));
		activity.onBackPressed();
		idle(100);
		assertEquals(View.GONE, levelCell(activity, 1).findViewById(R.id.locker).getVisibility());
	}
}
