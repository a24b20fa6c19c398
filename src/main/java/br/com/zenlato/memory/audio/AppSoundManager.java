/*
 * Supplies the game's short sound effects through one lazily created instance of the
 * SoundPool-based SoundManager. The first getInstance call builds that instance with four streams,
 * turns on silent-mode checking, sets full-scale volume as the cap and loads seven raw clips.
 * Later calls return the same instance and ignore their context. Each effect method plays one of
 * those clips once, with no looping.
 */
package br.com.zenlato.memory.audio;

import android.content.Context;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.business.Globals;

public class AppSoundManager extends SoundManager {

	private final static int MAX_CHANNELS = 4;
	private final static float MAX_SOUND_VOLUME = 1.0f;

	private static AppSoundManager instance;

	private AppSoundManager(Context context) {
		super(context, MAX_CHANNELS);
	}

	public static AppSoundManager getInstance(Context context) {
		if (instance == null) {
			instance = new AppSoundManager(context);
			instance.setCheckSilentMode(true);

			instance.setMaxVolume(MAX_SOUND_VOLUME);

			// Load in the sound
			instance.loadAudio(R.raw.click);
			instance.loadAudio(R.raw.flip);
			instance.loadAudio(R.raw.hit);
			instance.loadAudio(R.raw.error);
			instance.loadAudio(R.raw.win);
			instance.loadAudio(R.raw.lost);
			instance.loadAudio(R.raw.star);
		}
		return instance;
	}

	public void buttonClick() {
		playResource(R.raw.click);
	}

	public void flipCard() {
		playResource(R.raw.flip);
	}

	public void hitCard() {
		playResource(R.raw.hit);
	}

	public void errorCard() {
		playResource(R.raw.error, 0);
	}

	public void hitAllCards() {
		playResource(R.raw.win);
	}

	public void youLost() {
		playResource(R.raw.lost);
	}
	
	public void showStar(){
		playResource(R.raw.star);
	}

	@Override
	protected boolean userPreferenceSoundEnable() {
		// Sounds count as enabled when this preference was never written.
		return getContext().getSharedPreferences(Globals.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE).getBoolean(
				Globals.SOUND_ON, true);
	}
}
