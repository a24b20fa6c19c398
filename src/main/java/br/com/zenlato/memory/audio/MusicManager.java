/*
 * Wraps one looping MediaPlayer for background music and keeps it in step with the ringer mode,
 * phone calls and the lock screen. startMusic creates the player if needed and sets its volume. It
 * starts playback only when the subclass preference allows it, the ringer is normal and the
 * keyguard is not showing, and then it registers a screen broadcast receiver and a call-state
 * listener. pauseMusic and stopMusic unregister both of these. Call states drive inCall, which
 * mutes the player. Screen-off and call broadcasts pause the music, and screen-on or unlock
 * broadcasts try to start it again. Subclasses supply the raw resource and the preference.
 */
package br.com.zenlato.memory.audio;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public abstract class MusicManager {
	private AudioManager audioManager;
	private MediaPlayer mediaPlayer;
	private Context context;

	private KeyguardManager keyguardManager;
	private BroadcastReceiver screenStateReceiver;
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;

	private boolean checkSilentMode;
	private float maxVolume;
	/**
	 * True while the phone is ringing or off-hook, and in that case setVolume forces both channels
	 * to zero.
	 */
	private boolean inCall;

	public MusicManager(Context c) {
		context = c;
		audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		screenStateReceiver = new ScreenStateReceiver();
		phoneStateListener = new PhoneStateReceiver();
	}

	protected void startMusic() {
		if (mediaPlayer == null) {
			instatiateMediaPlayer();
		}

		setVolume();

		// A silent or vibrate ringer blocks starting here whatever checkSilentMode says; that flag
		// only affects the muting done in setVolume.
		if (userPreferenceMusicEnable() && mediaPlayer != null
				&& !mediaPlayer.isPlaying() && !this.isSilentMode()
				&& isScreenUnlocked()) {
			mediaPlayer.start();
		}

		// Runs even when playback was refused, so later screen or call changes can still start the
		// music.
		registerListeners();
	}

	protected void pauseMusic() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		unregisterListeners();
	}

	protected void stopMusic() {
		// Serialises concurrent stops so that releasing the player and clearing the field happen
		// together.
		synchronized (this) {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			unregisterListeners();
		}
	}

	private void instatiateMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(context, getResource());

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(true);
		}
	}

	private void setVolume() {
		if (mediaPlayer != null) {
			// Example: with maxVolume 0.7, a normal ringer and no call, both channels get 0.7;
			// during a call both get 0.
			if ((checkSilentMode && isSilentMode()) || inCall) {
				mediaPlayer.setVolume(0, 0);
			} else {
				mediaPlayer.setVolume(maxVolume, maxVolume);
			}
		}
	}

	private boolean isSilentMode() {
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

	private void registerListeners() {
		IntentFilter soundFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		soundFilter.addAction(Intent.ACTION_SCREEN_ON);
		soundFilter.addAction(Intent.ACTION_CALL);
		soundFilter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(screenStateReceiver, soundFilter);

		// phone state listener to put the music mute when in a call
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager
				.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Reads the current call state right away, so inCall is correct before any change is
		// reported.
		treatCallState(telephonyManager.getCallState());
	}

	private void unregisterListeners() {
		try {
			context.unregisterReceiver(screenStateReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Ringing and off-hook both count as a call; any other value leaves inCall unchanged.
	 */
	private void treatCallState(int stateCall) {
		switch (stateCall) {
		case TelephonyManager.CALL_STATE_IDLE:
			inCall = false;
			setVolume();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			inCall = true;
			setVolume();
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			inCall = true;
			setVolume();
			break;
		}
	}

	protected abstract int getResource();

	protected abstract boolean userPreferenceMusicEnable();

	public Context getContext() {
		return context;
	}

	public void setMaxVolume(float volume) {
		maxVolume = volume;
	}

	public void setCheckSilentMode(boolean checkSilentMode) {
		this.checkSilentMode = checkSilentMode;
	}

	@Override
	protected void finalize() throws Throwable {
		stopMusic();
		super.finalize();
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
			// Screen-on and user-present both call startMusic, which still refuses to play while
			// the keyguard is up.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) // tela
																	// bloqueada
					|| intent.getAction().equals(Intent.ACTION_CALL)) {
				pauseMusic();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				startMusic();
			} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				startMusic();
			}
		}
	}
}
