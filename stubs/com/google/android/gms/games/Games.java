/*
 * Stand-in for Google Play Games (not served on Maven Central), a local sign-in service: the signed
 * in player is a local one, unlocked achievements and submitted scores are kept in memory, and the
 * achievements and leaderboard screens are plain intents.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
	public static final Api<Object> API = new Api<Object>();
	public static final Scope SCOPE_GAMES = new Scope();

	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();

	public static final class Players {
		public static final String LOCAL_PLAYER_ID = "local_player";

		public String getCurrentPlayerId(GoogleApiClient client) {
			return client.isConnected() ? LOCAL_PLAYER_ID : null;
		}
	}

	public static final class Achievements {
		/** The ids of the achievements unlocked so far, in the order they were first unlocked. */
		public final Set<String> unlocked = new LinkedHashSet<String>();

		/**
		 * Ignored while disconnected, where Play Games throws IllegalStateException.
		 */
		public void unlock(GoogleApiClient client, String id) {
			if (client.isConnected()) {
				unlocked.add(id);
			}
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}

	public static final class Leaderboards {
		/** The best score submitted to each leaderboard. */
		public final Map<String, Long> scores = new LinkedHashMap<String, Long>();

		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			Long best = scores.get(leaderboardId);
			// Keeps higher scores only; Play Games follows each leaderboard's own order.
			if (client.isConnected() && (best == null || score > best)) {
				scores.put(leaderboardId, score);
			}
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
					.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
		}
	}
}
