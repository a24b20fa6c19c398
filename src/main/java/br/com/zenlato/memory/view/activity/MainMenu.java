/*
 * Shows the app's main menu: campaign, Bluetooth multiplayer, music and sound toggles, rate and
 * share. Every button goes through the synchronized onClick, which sets buttonIsClicked so further
 * presses are ignored. The toggles clear the flag at once; the delayed actions leave it to
 * onResume, or clear it themselves when no new screen opens. Screen-changing actions play a click
 * animation and sound, then run after twice the animation duration through a Handler. Music and
 * sound choices are read from shared preferences on each resume and saved on each toggle, and
 * pauseMusic keeps menu music playing while the campaign or Bluetooth activity is open.
 */
package br.com.zenlato.memory.view.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.audio.MenuMusicManager;
import br.com.zenlato.memory.business.Bluetooth;
import br.com.zenlato.memory.business.Globals;
import br.com.zenlato.memory.util.CheckForUpdate;
import br.com.zenlato.memory.view.animation.Utils;
import br.com.zenlato.memory.view.dialog.MemoryDialog;

import java.io.IOException;

public class MainMenu extends Activity implements View.OnClickListener{
	/**
	 * Created on the UI thread in onCreate, so the delayed runnables run on the UI thread.
	 */
	private Handler handler;
	/**
	 * Guards against double taps: true from the first accepted click until the action completes or
	 * the screen resumes.
	 */
	private boolean buttonIsClicked = false;
	private Animation animationButtonClick;
	
	private Button btCampaign, btMultiplayer;
	private ImageButton btMusic, btSound;
	private ImageButton btRate, btShare;
	private boolean isMusicOn, isSoundOn;
	/**
	 * Holds the music and sound flags; it is opened once in onCreate and reused for every read and
	 * write.
	 */
	private SharedPreferences preferences;
	
	// Don't pause the music on Context switches
	private boolean pauseMusic; 
	
	// CheckForUpdate class
	private CheckForUpdate mCheckForUpdate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.activity_main_menu);
	    
	    // Created once here, but checkUpdate runs on every onStart.
	    mCheckForUpdate = new CheckForUpdate(MainMenu.this);
	    
	    btCampaign = (Button) findViewById(R.id.btCampaign);
	    btCampaign.setOnClickListener(this);
	    btMultiplayer = (Button) findViewById(R.id.btMultiplayer);
	    btMultiplayer.setOnClickListener(this);
	    
	    btMusic = (ImageButton) findViewById(R.id.btMusic);
	    btMusic.setOnClickListener(this);
	    btSound = (ImageButton) findViewById(R.id.btSound);
	    btSound.setOnClickListener(this);
	    
	    btRate = (ImageButton) findViewById(R.id.btRate);
	    btRate.setOnClickListener(this);
	    btShare = (ImageButton) findViewById(R.id.btShare);
	    btShare.setOnClickListener(this);
	    
	    preferences = getSharedPreferences(Globals.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

	    handler = new Handler();
	    
	    animationButtonClick = Utils.getAnimatinButtonClick(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(Globals.LOG_TAG, "MainMenu - onResume");
		
		// Check Preferences
		isMusicOn = preferences.getBoolean(Globals.MUSIC_ON, true);
		// A missing key defaults to true, so music and sound start on when nothing has been stored
		// yet.
		isSoundOn = preferences.getBoolean(Globals.SOUND_ON, true);
		
		refreshMusicButtonState();
		refreshSoundButtonState();
		
		AppSoundManager.getInstance(getApplicationContext()).enableSounds();
		
		// Prepared and started on every resume, since onPause may have paused the music and
		// onDestroy stops it.
		MenuMusicManager.prepare(this);
		MenuMusicManager.start();
		
		// Reset on every resume, so leaving for any screen other than the campaign or multiplayer
		// activity pauses the music in onPause.
		pauseMusic = true;
		
		// Set "buttonIsClicked" flag to false.
		// Allows handling the button click again.
		buttonIsClicked = false;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		Log.d(Globals.LOG_TAG, "MainMenu - onPause");
		AppSoundManager.getInstance(getApplicationContext()).disableSounds();
		// Skipped when a campaign or multiplayer launch set pauseMusic to false, so the menu music
		// continues into that screen.
		if(pauseMusic) MenuMusicManager.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(Globals.LOG_TAG, "MainMenu - onDestroy");
		// The music is stopped only when the menu itself is destroyed; pausing it is handled in
		// onPause.
		MenuMusicManager.stop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs each time the menu becomes visible, including after returning from other
		// activities.
		mCheckForUpdate.checkUpdate();
	}
	
	/**
	 * Called only from onClick, which has already set buttonIsClicked; the flag stays set until
	 * onResume runs after the campaign returns.
	 */
	public void onClickCampaign(View v) {
		v.startAnimation(animationButtonClick);
		// Sound
		AppSoundManager.getInstance(getApplicationContext()).buttonClick();
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MainMenu.this, CampaignActivity.class);
				MainMenu.this.startActivity(intent);
				// Set right after startActivity, before this activity's onPause runs, so onPause
				// sees false and leaves the music playing.
				MainMenu.this.pauseMusic = false;
			}
		};
		// The delay is twice the click animation's duration; for example, a 150 ms animation
		// delays the launch by 300 ms, so the animation can play first.
		handler.postDelayed(r, animationButtonClick.getDuration() * 2);
	}
	
	public void onClickMultiplayer(View v) {
		v.startAnimation(animationButtonClick);
		// Sound
		AppSoundManager.getInstance(getApplicationContext()).buttonClick();
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Without Bluetooth support, no activity opens; the dialog explains why, and the
				// guard is cleared here.
				if(!Bluetooth.isSupported()){
					Resources res = getResources();
					
					MemoryDialog dialog = new MemoryDialog(
							MainMenu.this, 
							res.getString(R.string.bt_unsupported_title), 
							res.getString(R.string.bt_unsupported_message), 
							true, 
							false);
					
					dialog.show();

					// A dialog does not pause this screen, so onResume won't clear the guard.
					buttonIsClicked = false;
					return;
				}
				
				Intent intent = new Intent(MainMenu.this, BluetoothActivity.class);
				MainMenu.this.startActivity(intent);
				MainMenu.this.pauseMusic = false;
			}
		};
		handler.postDelayed(r, animationButtonClick.getDuration() * 2);
	}
	
	public void onClickMusic(View v) {
		v.startAnimation(animationButtonClick);
		// Sound
		AppSoundManager.getInstance(getApplicationContext()).buttonClick();
		
		// The new state is saved at once, so the next onResume reads the same value back.
		isMusicOn = !isMusicOn;
		refreshMusicButtonState();
		storePreferences();
		
		if(isMusicOn){
			MenuMusicManager.start();
		}else{
			MenuMusicManager.pause();
		}
	}
	
	public void onClickSound(View v) {
		v.startAnimation(animationButtonClick);
		// Sound
		AppSoundManager.getInstance(getApplicationContext()).buttonClick();
		
		// Only the stored preference and the button image change here; sounds stay enabled until
		// the next pause and resume.
		isSoundOn = !isSoundOn;
		refreshSoundButtonState();
		storePreferences();
	}
	
	public void onClickRate(View v) {
		v.startAnimation(animationButtonClick);
		// Sound
		AppSoundManager.getInstance(getApplicationContext()).buttonClick();
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// If no installed app handles the store URI, startActivity throws
				// ActivityNotFoundException, which is caught below.
				Intent intent = createRateIntent();
				try {
					MainMenu.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					// No app opens the store link, so no new screen will trigger onResume.
					buttonIsClicked = false;
				}
			}
		};
		handler.postDelayed(r, animationButtonClick.getDuration() * 2);
	}
	
	public void onClickShare(View v) {
		v.startAnimation(animationButtonClick);
		// Sound
		AppSoundManager.getInstance(getApplicationContext()).buttonClick();
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Intent intent;
				try {
					intent = createShareIntent();
					MainMenu.this.startActivity(intent);
				} catch (IOException e) {
					e.printStackTrace();
					// Without a new screen opening, onResume would not run, so the guard is
					// cleared here to keep the buttons usable.
					buttonIsClicked = false;
				}
			}
		};
		handler.postDelayed(r, animationButtonClick.getDuration() * 2);
	}
	
	private Intent createRateIntent(){
		// Uses this app's own package name, so the store page always matches the installed
		// package.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		return goToMarket;
	}
	
	private Intent createShareIntent() throws IOException {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Marks the share activity to be cleared if the task is reset, for example when the app is
		// relaunched from the launcher.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setType("text/plain");
		
		String subject = getResources().getString(R.string.app_name);

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Unlike createRateIntent, the shared text uses a fixed package id instead of
		// getPackageName().
		intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=br.com.zenlato.memory");
		
		return intent;
	}
	
	private void refreshMusicButtonState(){
		if(isMusicOn){
			btMusic.setImageResource(R.drawable.bt_music_on);
		}else{
			btMusic.setImageResource(R.drawable.bt_music_off);
		}
	}

	private void refreshSoundButtonState(){
		if(isSoundOn){
			btSound.setImageResource(R.drawable.bt_sound_on);
		}else{
			btSound.setImageResource(R.drawable.bt_sound_off);
		}
	}
	
	private void storePreferences(){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(Globals.MUSIC_ON, isMusicOn);
		editor.putBoolean(Globals.SOUND_ON, isSoundOn);
		// Both flags are written together on every toggle; commit writes synchronously on the UI
		// thread.
		editor.commit();
	}

	@Override
	public synchronized void onClick(View v){
		if(!buttonIsClicked){
			// Set "buttonIsClicked" flag to true.
			// Do not handle multiple button clicks.
			buttonIsClicked = true;
			
			switch (v.getId()) {
			case R.id.btCampaign:
				onClickCampaign(v);
				break;
			case R.id.btMultiplayer:
				onClickMultiplayer(v);
				break;
			case R.id.btMusic:
				onClickMusic(v);
				// The toggle work finishes inside onClickMusic, so the guard is released at once,
				// and rapid toggling still works.
				buttonIsClicked = false;
				break;
			case R.id.btSound:
				onClickSound(v);
				buttonIsClicked = false;
				break;
			case R.id.btRate:
				onClickRate(v);
				break;
			case R.id.btShare:
				onClickShare(v);
				break;
			default:
				break;
			}
		}
	}
}
