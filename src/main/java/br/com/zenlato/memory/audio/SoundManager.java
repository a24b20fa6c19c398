/*
 * Plays short effects from a SoundPool, mapping each raw resource id to the sample id returned by
 * load. Playback happens only when four things hold: enableSounds has been called, the subclass
 * preference allows sound, no call is active and the screen is not flagged as locked. Volume
 * follows the music stream level, capped by maxSoundVolume and set to zero in silent mode when
 * checking is on. enableSounds registers a screen broadcast receiver and a call-state listener
 * that keep the locked and inCall flags current, and disableSounds removes them.
 */
package br.com.zenlato.memory.audio;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

public abstract class SoundManager {
	private SoundPool soundPool;
	private SparseIntArray soundPoolMap;
	private AudioManager audioManager;
	private Context context;

	private KeyguardManager keyguardManager;
	private BroadcastReceiver screenStateReceiver;
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;

	private boolean enable;
	private boolean checkSilentMode;
	private float maxSoundVolume;
	private float soundVolume;
	private boolean inCall;
	private boolean locked;
	/**
	 * Stream id of the most recent play, which stopResource uses; only that one stream can be
	 * stopped.
	 */
	private int lastPlayedSound;

	protected SoundManager(Context c) {
		// Uses four simultaneous streams by default.
		this(c, 4);
	}

	protected SoundManager(Context c, int maxStreams) {
		context = c;
		soundPoolMap = new SparseIntArray();
		audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		screenStateReceiver = new ScreenStateReceiver();
		phoneStateListener = new PhoneStateReceiver();
		createSoundPool(maxStreams);
	}

	@SuppressWarnings("deprecation")
	private void createSoundPool(int maxStreams) {
		int iTry = 0;
		final int iNumberOfRetries = 2;
		// Tries the constructor up to three times, with iTry at 0, 1 and 2 passing the check,
		// while the pool is null. If every attempt fails, soundPool stays null and all later load
		// and play calls are skipped.
		while (soundPool == null && iTry <= iNumberOfRetries) {
			iTry++;
        	soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		};
	}

	protected void loadAudio(int resource) {
		if (soundPool != null) {
			// Keyed by resource id so playResource can look up the pool's sample id.
			soundPoolMap.put(resource, soundPool.load(context, resource, 1));
		}
	}

	protected void playResource(int resource) {
		playResource(resource, 0);
	}

	protected void playResource(int resource, int loop) {
		// All four conditions must hold, and enable stays false until enableSounds runs, so a new
		// manager plays nothing.
		if (enable && userPreferenceSoundEnable() && !inCall && !locked) {
			updateSoundVolume();
			if (soundPool != null) {
				// soundPoolMap.get returns 0 for a resource that was never passed to loadAudio.
				lastPlayedSound = soundPool.play(soundPoolMap.get(resource),
						soundVolume, soundVolume, 1, loop, 1.0f);
			}
		}
	}

	protected void stopResource() {
		if (soundPool != null) {
			soundPool.stop(lastPlayedSound);
		}
	}

	protected void updateSoundVolume() {
		// Example: a stream at 9 of 15 gives 0.6, which stays under a cap of 1.0; at 15 of 15 a
		// cap of 0.7 clips 1.0 down to 0.7.
		if (checkSilentMode && isSilentMode()) {
			soundVolume = 0;
		} else {
			float streamVolumeCurrent = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			soundVolume = streamVolumeCurrent / streamVolumeMax;
			if (soundVolume > maxSoundVolume) {
				soundVolume = maxSoundVolume;
			}
		}
	}

	protected boolean isSilentMode() {
		return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
	}

	private boolean isScreenUnlocked() {
		if (keyguardManager == null) {
			keyguardManager = (KeyguardManager) context
					.getSystemService(Context.KEYGUARD_SERVICE);
		}
		return !keyguardManager.inKeyguardRestrictedInputMode();
	}

	public void enableSounds() {
		enable = true;
		registerListeners();
	}

	public void disableSounds() {
		enable = false;
		unregisterListeners();
	}

	private void registerListeners() {
		IntentFilter soundFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		soundFilter.addAction(Intent.ACTION_SCREEN_ON);
		soundFilter.addAction(Intent.ACTION_CALL);
		soundFilter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(screenStateReceiver, soundFilter);

		// phone state listener to put the music mute when in a call
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		treatCallState(telephonyManager.getCallState());
	}

	private void unregisterListeners() {
		try {
			context.unregisterReceiver(screenStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Volume is recomputed here, and playResource also refreshes it before every play.
	 */
	private void treatCallState(int stateCall) {
		switch (stateCall) {
		case TelephonyManager.CALL_STATE_IDLE:
			inCall = false;
			updateSoundVolume();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			inCall = true;
			updateSoundVolume();
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			inCall = true;
			updateSoundVolume();
			break;
		}
	}

	protected abstract boolean userPreferenceSoundEnable();

	public Context getContext() {
		return context;
	}

	public void setMaxVolume(float volume) {
		maxSoundVolume = volume;
	}

	public void setCheckSilentMode(boolean checkSilentMode) {
		this.checkSilentMode = checkSilentMode;
	}

	private class PhoneStateReceiver extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			treatCallState(state);
		}

	}

	private class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-off or a call broadcast sets locked. Screen-on clears it only if the keyguard
			// is not showing, so a locked screen stays muted until the user-present broadcast that
			// follows an unlock.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) // tela
																	// bloqueada
					|| intent.getAction().equals(Intent.ACTION_CALL)) {
				locked = true;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				if (isScreenUnlocked()) locked = false;
			} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                if (isScreenUnlocked()) locked = false;
            }
		}
	}
}
