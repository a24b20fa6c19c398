/*
 * Plays the looping menu background track through one static MusicManager instance whose volume is
 * capped at 0.7. start and pause do nothing until prepare runs. stop releases the player and drops
 * the instance so it is rebuilt on the next prepare. It reads the same music preference key as the
 * in-game track, so one setting controls both.
 */
package br.com.zenlato.memory.audio;

import android.content.Context;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.business.Globals;

public class MenuMusicManager extends MusicManager {

	private final static float MAX_BGM_VOLUME = 0.7f;

	private static MenuMusicManager instance;

	private MenuMusicManager(Context context) {
		super(context);
	}

	public static MenuMusicManager prepare(Context context) {
		if (instance == null) {
			instance = new MenuMusicManager(context);
			instance.setMaxVolume(MAX_BGM_VOLUME);
		}
		return instance;
	}

	public static void start() {
		if (instance != null) {
			instance.startMusic();
		}
	}

	public static void pause() {
		if (instance != null) {
			instance.pauseMusic();
		}
	}

	public static void stop() {
		if (instance != null) {
			instance.stopMusic();
			instance = null;
		}
	}

	@Override
	protected int getResource() {
		return R.raw.menu_music;
	}

	@Override
	protected boolean userPreferenceMusicEnable() {
		return getContext().getSharedPreferences(Globals.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE).getBoolean(
				Globals.MUSIC_ON, true);
	}
}
