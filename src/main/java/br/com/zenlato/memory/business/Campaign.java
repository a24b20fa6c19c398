/*
 * Keeps the memory game's campaign progress in one private preferences file: which levels and
 * stages are unlocked, each stage's best stars and score, and the longest run of consecutive hits.
 * Setters write only improvements, then rebuild totals by summing stored values over the five
 * levels and five stages and pass them to the achievement check. That check compares a total with
 * the thresholds in a resource array and unlocks the matching game service achievements. Improved
 * scores also go to a leaderboard as the campaign total. The hit counters live in static fields
 * and reach preferences only through saveHitsProgress.
 */
package br.com.zenlato.memory.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import br.com.zenlato.memory.R;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.ArrayList;

public class Campaign {
	public static String PREFS_NAME = "CampaignActivity";

	/**
	 * Each achievement type is identified by the id of its threshold int array, and the switch in
	 * checkAchievements uses these ids as case labels; EXTRA_ACHIEVEMENTS uses 0 instead and leads
	 * to the all-types medal check.
	 */
	public static final int SCORE_ACHIEVEMENTS = R.array.score;
	public static final int LEVEL_ACHIEVEMENTS = R.array.level;
	public static final int TILES_ACHIEVEMENTS = R.array.tile;
	public static final int STARS_ACHIEVEMENTS = R.array.star;
	public static final int EXTRA_ACHIEVEMENTS = 0;
	public static final int STAGE_3STARS_ACHIEVEMENTS = R.array.stage_3star;
	
	/**
	 * Every total loops over indexes 0 to 4 for both levels and stages, 25 stage slots in all.
	 */
	public final static int numberLevel = 5;
	public final static int numberStage = 5;
	
	/**
	 * A hitsRecord of -1 marks the counters as not yet loaded from preferences; the first increment
	 * or save loads them, keeping a current streak that a miss has already cleared.
	 */
	private static int hitsFollowed = -1;
	private static int hitsRecord = -1;
	
	private static void loadHitsProgress(Context context) {
		if (hitsRecord == -1) {
			if (hitsFollowed == -1) {
				hitsFollowed = getSharedPreferences(context).getInt("hitsFollowed", 0);
			}
			hitsRecord = getSharedPreferences(context).getInt("hitsRecord", 0);
		}
	}
		
	/**
	 * Extends the current streak and, whenever it passes the best one, raises the record and
	 * checks tile achievements against it; with a stored streak of 4 and record of 7, calls return
	 * 5, 6, 7, then 8, and only the 8 triggers a check. Nothing is written to preferences here.
	 */
	public static int incrementHitsFollowed(Context context, GoogleApiClient googleClient) {
		loadHitsProgress(context);
		
		hitsFollowed++;
		if (hitsFollowed > hitsRecord) {
			hitsRecord = hitsFollowed;
			checkAchievements(context, googleClient, TILES_ACHIEVEMENTS);
		}
		
		return hitsFollowed;
	}
	
	/**
	 * Only the in-memory streak changes; the stored value stays until saveHitsProgress runs.
	 */
	public static void resetHitsFollowed() {
		hitsFollowed = 0;
	}
	
	public static void saveHitsProgress(Context context) {
		// Loading first keeps the -1 marker from being written when no increment has happened
		// since start.
		loadHitsProgress(context);
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putInt("hitsFollowed", hitsFollowed).putInt("hitsRecord", hitsRecord).commit();
	}

	/**
	 * The level achievements are checked after the unlock flag is written, so the count seen
	 * there includes this level.
	 */
	public static void releaseLevel(Context context, int level, GoogleApiClient googleClient) {
		if (!isLevelUnlocked(context, level)) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putBoolean("level_" + level, true);
			editor.commit();
			
			checkAchievements(context, googleClient, LEVEL_ACHIEVEMENTS);
		}		
	}
	
	/**
	 * Starts at 1 and adds one for each consecutive unlocked level key from level_1 upward,
	 * stopping at the first locked one, so the result runs from 1 to 5; with levels 1 and 2
	 * unlocked and 3 locked it returns 3.
	 */
	public static int getLevelReleased(Context context) {
		int maxRelease = 1;
		
		for (int i = 1; i < Campaign.numberLevel; i++) { //maximum number of levels
			if (isLevelUnlocked(context, i)) {
				maxRelease++;
			}
			else {
				break;
			}
		}
		
		return maxRelease;
	}
	
	public static boolean isLevelUnlocked(Context context, int level) {
		return getSharedPreferences(context).getBoolean("level_" + level, false);
	}
	
	public static long getLevelScore(Context context, int level) {
		long totalScore = 0;
		
		for (int i = 0; i < numberStage; i++) {
			totalScore += getScore(context, level, i);
		}
		
		return totalScore;		
	}
	
	public static int getLevelStars(Context context, int level) {
		int totalStars = 0;
		
		for (int i = 0; i < numberStage; i++) {
			totalStars += getStars(context, level, i);
		}
		
		return totalStars;
	}

	public static void releaseStage(Context context, int level, int stage) {
		if (!isStageUnlocked(context, level, stage)) {			
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putBoolean("level_" + level + "_stage_" + stage, true);
			editor.commit();
		}
	}
	
	public static boolean isStageUnlocked(Context context, int level, int stage) {
		return getSharedPreferences(context).getBoolean("level_" + level + "_stage_" + stage, false);
	}

	/**
	 * Stores the stars only when they beat the stored best, so replaying a stage never lowers it;
	 * both star-based achievement types are then checked against the new totals.
	 */
	public static void setStars(Context context, int level, int stage, int stars,  GoogleApiClient googleClient) {
		if (stars > getStars(context, level, stage)) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putInt("level_" + level + "_stage_" + stage + "_stars", stars);
			editor.commit();
			
			checkAchievements(context, googleClient, STAGE_3STARS_ACHIEVEMENTS);
			checkAchievements(context, googleClient, STARS_ACHIEVEMENTS);
		}
	}

	public static int getStars(Context context, int level, int stage) {
		return getSharedPreferences(context).getInt("level_" + level + "_stage_" + stage + "_stars", 0);
	}
	
	/**
	 * The stage argument is not used; the sum covers every stage of the level, the same as the
	 * two-argument overload.
	 */
	public static int getLevelStars(Context context, int level, int stage) {
		int levelStars = 0;
		
		for (int i = 0; i < numberStage; i++) {
			levelStars += getStars(context, level, i);
		}
		
		return levelStars;
	}
	
	public static int getCampaignStars(Context context) {
		int campaingStars = 0;
		
		for (int i = 0; i < numberLevel; i++) {
			campaingStars += getLevelStars(context, i);
		}
		
		return campaingStars;
	}
	
	/**
	 * Only stages with exactly 3 stored stars count, across all 25 level and stage pairs.
	 */
	public static int getStagesWithThreeStars(Context context) {
		int stages = 0;
		
		for(int i = 0; i < Campaign.numberLevel; i++) {
			for(int j = 0; j < Campaign.numberStage; j++) {
				if(getStars(context, i, j) == 3) {
					stages++;
				}
			}	
		}
		
		return stages;
	}
	
	/**
	 * Keeps only the best score per stage; on an improvement the whole campaign total, not this
	 * stage score, goes to the leaderboard, and score achievements are checked against that same
	 * total.
	 */
	public static void setScore(Context context, int level, int stage, long score, GoogleApiClient googleClient) {
		if (score > getScore(context, level, stage)) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putLong("level_" + level + "_stage_" + stage + "_score", score);
			editor.commit();
			
			submitScore(context, googleClient);
			checkAchievements(context, googleClient, SCORE_ACHIEVEMENTS);
		}
	}
	
	public static long getScore(Context context, int level, int stage) {
		return getSharedPreferences(context).getLong("level_" + level + "_stage_" + stage + "_score", 0);
	}
	
	public static long getCampaignScore(Context context) {
		long campaingScore = 0;
		
		for (int i = 0; i < numberLevel; i++) {
			campaingScore += getLevelScore(context, i);
		}
		
		return campaingScore;
	}
	
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * With no connection the score is neither sent nor queued; a short toast is shown instead.
	 */
	public static void submitScore(Context context, GoogleApiClient googleClient) {
		if (googleClient.isConnected()) {
			Games.Leaderboards.submitScore(googleClient, 
					context.getString(R.string.leaderboard_memorys_ranking), 
					getCampaignScore(context));
		}
		else {
			Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Recomputes the player's current total for the requested type from stored progress and passes
	 * it, with the type's array id, to the threshold check; tile achievements use the in-memory
	 * record instead of preferences.
	 */
	public static void checkAchievements(Context context, GoogleApiClient googleClient, int achievementType) {		
		switch (achievementType) {
		case SCORE_ACHIEVEMENTS:			
			String campaignScore = Long.toString(Campaign.getCampaignScore(context));
			checkAchievements(context, googleClient, 
							  Campaign.SCORE_ACHIEVEMENTS, 
							  Integer.parseInt(campaignScore));
			break;
		
		case TILES_ACHIEVEMENTS:
			int tilesFound = hitsRecord;
			checkAchievements(context, googleClient, 
							  Campaign.TILES_ACHIEVEMENTS, 
							  tilesFound);
			break;
			
		case STARS_ACHIEVEMENTS:
			int stars = Campaign.getCampaignStars(context);
			checkAchievements(context, googleClient, 
							  Campaign.STARS_ACHIEVEMENTS, 
							  stars);
			break;
			
		case LEVEL_ACHIEVEMENTS:
			int levels = Campaign.getLevelReleased(context);
			checkAchievements(context, googleClient, 
							  Campaign.LEVEL_ACHIEVEMENTS, 
							  levels);
			break;
						
		case STAGE_3STARS_ACHIEVEMENTS:
			int totalStages = Campaign.getStagesWithThreeStars(context);
			checkAchievements(context, googleClient, 
							  Campaign.STAGE_3STARS_ACHIEVEMENTS, 
							  totalStages);
			break;
		
		case EXTRA_ACHIEVEMENTS:
			checkExtraAchievements(context, googleClient);
			break;	
		}
	}
	
	/**
	 * Thresholds must be in ascending order: the loop stops at the first one above playerValue and
	 * unlocks the ids at every earlier index. With thresholds 10, 50 and 100 and a value of 60,
	 * the first two ids are unlocked. Achievements already reached are sent again on every call,
	 * not only new ones.
	 */
	private static void checkAchievements(Context context, 
			  							  GoogleApiClient googleClient,
			  							  int achievementsArrayId,
			  							  int playerValue) {
		// Unlock thresholds come from the int array; the achievement ids from the matching "<name>Value" string array
		String nameArray = context.getResources().getResourceName(achievementsArrayId);					
		int[] unlockValue = context.getResources().getIntArray(achievementsArrayId);
		
		int userValueId = context.getResources().getIdentifier(nameArray + "Value", 
				  										  "array", 
				  										   context.getPackageName());							
		String[] achievementsValue = context.getResources().getStringArray(userValueId);
		ArrayList<String> achievements = new ArrayList<String>();
										
		for (int i = 0; i < unlockValue.length && unlockValue[i] <= playerValue; i++) {
			achievements.add(achievementsValue[i]);
		}
		
		if (achievements.size() > 0) {
			// Reaching the last threshold marks the type complete in preferences, then checks
			// whether all five types are complete for the medal.
			if (achievements.size() == unlockValue.length) {
				completeAllAchievementsOfType(context, nameArray);
				checkAchievements(context, googleClient, EXTRA_ACHIEVEMENTS);
			}
			
			unlockAchievements(context, googleClient, achievements);
		}
	}
	
	private static void checkExtraAchievements(Context context, GoogleApiClient googleClient) {
		// The medal needs the completion flag of each of the five types; the flags persist, so
		// types completed in earlier sessions still count.
		boolean hasUnlockAllAchievements = (hasAllAchievements(context, Campaign.TILES_ACHIEVEMENTS) && 
											hasAllAchievements(context, Campaign.LEVEL_ACHIEVEMENTS) &&
											hasAllAchievements(context, Campaign.STAGE_3STARS_ACHIEVEMENTS) &&
											hasAllAchievements(context, Campaign.SCORE_ACHIEVEMENTS) &&
											hasAllAchievements(context, Campaign.STARS_ACHIEVEMENTS));
		
		if (hasUnlockAllAchievements) {
			unlockAchievement(context, googleClient, context.getString(R.string.achievement_lg_memory_medal));
		}
	}
	
	private static boolean hasAllAchievements(Context context, int type) {
		String nameArray = context.getResources().getResourceName(type);
		// The key is "hasAll_" plus the array's full resource name, the same key
		// completeAllAchievementsOfType writes.
		return getSharedPreferences(context).getBoolean("hasAll" + "_" + nameArray, false);
	}
	
	private static void completeAllAchievementsOfType(Context context, String nameArray) {
		getSharedPreferences(context).edit().putBoolean("hasAll" + "_" + nameArray, true).commit();		
	}
	
	private static void unlockAchievements(Context context, GoogleApiClient googleClient, ArrayList<String> achievements) {
		for (int n = 0; n < achievements.size(); n++) {
			unlockAchievement(context, googleClient, achievements.get(n));
		}
	}
	
	/**
	 * With no connection the unlock is dropped and a short toast is shown.
	 */
	private static void unlockAchievement(Context context, GoogleApiClient googleClient, String achievementId) {
		if (googleClient.isConnected()) {
			Games.Achievements.unlock(googleClient, achievementId);
		}
		else {
			Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT).show();
		}
	}
}
