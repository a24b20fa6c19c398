/*
 * Checks the campaign's bookkeeping straight through Campaign's static methods, with a games
 * client connected before each test. The fake Games classes, which AppTest clears before each
 * test, record unlocked achievements and submitted leaderboard scores, so each test sees only its
 * own unlocks. The last test goes through ScoreCampaign dialogs to check the stars and scores they
 * store.
 */
package br.com.zenlato.memory;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import br.com.zenlato.memory.business.Campaign;
import br.com.zenlato.memory.view.dialog.ScoreCampaign;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the campaign rests on: what is kept, what unlocks, and what earns achievements. */
public class CampaignRulesTest extends AppTest {
	private Context context;
	private GoogleApiClient client;

	@Before
	public void signIn() {
		// Connects a client with empty callbacks; idling lets the connection complete before any
		// Campaign call.
		context = RuntimeEnvironment.getApplication();
		client = new GoogleApiClient.Builder(context, new GoogleApiClient.ConnectionCallbacks() {
			public void onConnected(Bundle hint) {
			}

			public void onConnectionSuspended(int cause) {
			}
		}, result -> {
		}).build();
		client.connect();
		idle(10);
	}

	@Test
	public void onlyBetterStarsAndScoresAreKept() {
		// A lower star count or score for the same stage is ignored.
		Campaign.setStars(context, 0, 0, 2, client);
		Campaign.setStars(context, 0, 0, 1, client);
		Campaign.setScore(context, 0, 0, 4000, client);
		Campaign.setScore(context, 0, 0, 3000, client);
		Campaign.setScore(context, 0, 1, 500, client);

		assertEquals(2, Campaign.getStars(context, 0, 0));
		assertEquals(4000, Campaign.getScore(context, 0, 0));
		// The level score sums its stages: 4000 + 500.
		assertEquals(4500, Campaign.getLevelScore(context, 0));
		assertEquals(Long.valueOf(4500), Games.Leaderboards.scores.get("memorys_ranking"));
	}

	@Test
	public void levelsCountAsReleasedUpToTheFirstGap() {
		Campaign.releaseLevel(context, 1, client);
		Campaign.releaseLevel(context, 3, client);
		// Releasing 1 and then 3 leaves a gap at 2, so only two levels count as released and
		// releasing 3 unlocks nothing.
		assertEquals(2, Campaign.getLevelReleased(context));
		assertEquals(Arrays.asList("level_2"), Arrays.asList(Games.Achievements.unlocked.toArray()));
	}

	@Test
	public void achievementsUnlockByTheirAscendingThresholds() {
		for (int i = 0; i < 6; i++) {
			Campaign.incrementHitsFollowed(context, client);
		}
		// Six hits in a row pass the 3 and 6 thresholds; after the reset one hit stays below 10,
		// and 25000 passes 5000 and 20000 but not 50000.
		Campaign.resetHitsFollowed();
		Campaign.incrementHitsFollowed(context, client);
		Campaign.setScore(context, 0, 0, 25000, client);

		assertTrue(Games.Achievements.unlocked.containsAll(Arrays.asList("tile_3", "tile_6", "score_5000", "score_20000")));
		assertFalse(Games.Achievements.unlocked.contains("tile_10"));
		assertFalse(Games.Achievements.unlocked.contains("score_50000"));
	}

	@Test
	public void aMissClearsOnlyTheStreakAndTheStoredRecordStays() {
		Campaign.getSharedPreferences(context).edit().putInt("hitsFollowed", 4).putInt("hitsRecord", 5).commit();
		// Clears the streak only; the two hits after it make a streak of 2, which saves without
		// touching the stored record of 5 and stays below every hit threshold.
		Campaign.resetHitsFollowed();
		Campaign.incrementHitsFollowed(context, client);
		Campaign.incrementHitsFollowed(context, client);
		Campaign.saveHitsProgress(context);

		assertEquals(2, Campaign.getSharedPreferences(context).getInt("hitsFollowed", -1));
		assertEquals(5, Campaign.getSharedPreferences(context).getInt("hitsRecord", -1));
		assertTrue(Games.Achievements.unlocked.isEmpty());
	}

	@Test
	public void theMedalNeedsEveryAchievementOfEveryType() {
		for (int level = 0; level < 5; level++) {
			Campaign.releaseLevel(context, level, client);
			for (int stage = 0; stage < 5; stage++) {
				Campaign.setStars(context, level, stage, 3, client);
			}
		}
		// Every level, every star and the top score are still not enough; the medal needs the
		// ten-hit streak as well.
		Campaign.setScore(context, 4, 4, 100000, client);
		assertFalse(Games.Achievements.unlocked.contains("memory_medal"));

		for (int i = 0; i < 10; i++) {
			Campaign.incrementHitsFollowed(context, client);
		}
		assertTrue(Games.Achievements.unlocked.contains("memory_medal"));
	}

	@Test
	public void starsNeedMoreThanEachHitRatioAndEachScoreCountsUpToItsOwn() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Hits over all tries are 5/6, 4/5, 1/2 and 3/10; the stars stored for stages 0 to 3 fall
		// from three to none in that order.
		int[][] hitsAndErrors = { { 5, 1 }, { 4, 1 }, { 1, 1 }, { 3, 7 } };
		ScoreCampaign[] dialogs = new ScoreCampaign[hitsAndErrors.length];
		for (int stage = 0; stage < hitsAndErrors.length; stage++) {
			dialogs[stage] = new ScoreCampaign(activity, 0, 0, hitsAndErrors[stage][0], hitsAndErrors[stage][1], 1, stage, client, true);
		}
		// Each dialog's score counts up to the value it stored, so the check runs after two
		// seconds.
		idle(2000);
		for (int stage = 0; stage < hitsAndErrors.length; stage++) {
			assertEquals(Long.toString(Campaign.getScore(context, 1, stage)),
					((TextView) dialogs[stage].findViewById(R.id.txtScore)).getText().toString());
		}
		// With the last argument false, a flawless stage of level 2 stores no stars.
		new ScoreCampaign(activity, 0, 0, 5, 0, 2, 0, client, false);

		assertEquals(3, Campaign.getStars(context, 1, 0));
		assertEquals(2, Campaign.getStars(context, 1, 1));
		assertEquals(1, Campaign.getStars(context, 1, 2));
		assertEquals(0, Campaign.getStars(context, 1, 3));
		assertEquals(0, Campaign.getStars(context, 2, 0));
	}
}
