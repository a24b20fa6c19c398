/*
 * Hosts the Bluetooth multiplayer screens as fragments placed in the activity's content view,
 * starting with the bluetooth MainMenu fragment tagged "mainMenu". While the activity is resumed,
 * it asks for Bluetooth to be enabled and listens for adapter state changes. If the adapter turns
 * off, any visible join or create fragment stops its search or connection, and enabling is
 * requested again. Enable and discoverable results come back through onActivityResult, which
 * finishes the activity on a refused enable and otherwise lets the visible create or join fragment
 * continue. The back key goes to the visible fragment, found by the tags "mainMenu", "joinGame",
 * "createGame" and "gamePlay".
 */
package br.com.zenlato.memory.view.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.business.Bluetooth;
import br.com.zenlato.memory.view.fragment.bluetooth.CreateGame;
import br.com.zenlato.memory.view.fragment.bluetooth.GamePlay;
import br.com.zenlato.memory.view.fragment.bluetooth.JoinGame;

public class BluetoothActivity extends FragmentActivity {
	// Display Metrics
	private int height, width;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Insert your own wallpaper here to replace the activity content */
		findViewById(android.R.id.content).setBackgroundResource(R.drawable.main_menu_back);
		
		// Screen size in pixels is read once here and later returned by getHeight and getWidth; it
		// is not refreshed afterwards.
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
		
		br.com.zenlato.memory.view.fragment.bluetooth.MainMenu fragment = new br.com.zenlato.memory.view.fragment.bluetooth.MainMenu();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The tag "mainMenu" must match the lookup in onBackPressed, or the back key would skip
        // this fragment.
        ft.replace(android.R.id.content, fragment, "mainMenu").commit();
	}
	
	// Disable rotation saveInstance
	@Override
    public void onSaveInstanceState(Bundle icicle) {
		// DONT CALL super.onSaveInstanceState(bundle);
    }
	
	/** Returns the display height */
	public int getHeight() {
		return height;
	}

	/** Returns the display width */
	public int getWidth() {
		return width;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back with Bluetooth off prompts again; the answer
		// arrives in onActivityResult with the request code Bluetooth.ACTION_REQUEST_ENABLE.
		Bluetooth.requestBluetoothEnable(BluetoothActivity.this);
		
		// Paired with the unregisterReceiver call in onPause, so the monitor only reacts while
		// this screen is in the foreground; removing either call breaks the pairing.
		registerReceiver(bluetoothMonitor, 
			new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		
		AppSoundManager.getInstance(getApplicationContext()).enableSounds();
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(bluetoothMonitor);
		AppSoundManager.getInstance(getApplicationContext()).disableSounds();
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// A refused enable finishes the activity, but the method does not return, so the fragment
		// checks below and the super call still run for the same result.
		if(requestCode == Bluetooth.ACTION_REQUEST_ENABLE){
			// Bluetooth not enabled, close the activity
			if(resultCode != Activity.RESULT_OK){
				finish();
			}
		}
		
		Fragment fragment;

		// A discoverable result goes to whichever of the create or join fragment is visible. Any
		// result code other than RESULT_CANCELED counts as accepted, so a positive code that is
		// not RESULT_OK also starts creating or joining.
		fragment = getSupportFragmentManager().findFragmentByTag("createGame");
		if(fragment != null && fragment.isVisible() && fragment instanceof CreateGame){
			if(requestCode == Bluetooth.ACTION_REQUEST_DISCOVERABLE){
				if(resultCode != Activity.RESULT_CANCELED){
					((CreateGame)fragment).createGame();
				}
			}
		}

		fragment = getSupportFragmentManager().findFragmentByTag("joinGame");
		if(fragment != null && fragment.isVisible() && fragment instanceof JoinGame){
			if(requestCode == Bluetooth.ACTION_REQUEST_DISCOVERABLE){
				if(resultCode != Activity.RESULT_CANCELED){
					((JoinGame)fragment).joinGame();
				}
			}
		}
		
		// Passing the result to super lets the fragment manager route results for requests started
		// from fragments.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Only registered between onResume and onPause; it reacts to
	 * BluetoothAdapter.ACTION_STATE_CHANGED broadcasts.
	 */
	private BroadcastReceiver bluetoothMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
        	// The state is read from the default adapter, not from the broadcast extras. Both
        	// STATE_OFF and STATE_TURNING_OFF count as Bluetooth being lost.
        	int state = BluetoothAdapter.getDefaultAdapter().getState();
        	if(state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF){
        		Fragment fragment;

        		/* Close and stop any ongoing connection 
        			[JOIN] */
        		fragment = getSupportFragmentManager().findFragmentByTag("joinGame");
                // The search is stopped before the join attempt, so neither keeps running once the
                // adapter goes down.
                if(fragment != null && fragment.isVisible() && fragment instanceof JoinGame){
                	((JoinGame)fragment).stopSearch();
                	((JoinGame)fragment).stopJoin();
                }
                
                /* Close and stop any ongoing connection 
                	[CREATE] */
                fragment = getSupportFragmentManager().findFragmentByTag("createGame");
                if(fragment != null && fragment.isVisible() && fragment instanceof CreateGame){
                	((CreateGame)fragment).stopCreate();
                }
                
				// Prompts again straight away, so the user either turns Bluetooth back on or
				// refuses and the activity finishes through onActivityResult.
				Bluetooth.requestBluetoothEnable(BluetoothActivity.this);
        	}
        }
	};
	
	/** Call back from the Hardware Back button 
		Forwards the back press to the visible fragment */
	@Override
	public void onBackPressed() {
		/* Try main menu */
		Fragment fragment;
		// Each tagged fragment is checked in turn, and only a visible one receives the press; the
		// checks are independent, not else-if.
		fragment = getSupportFragmentManager().findFragmentByTag("mainMenu");
		if(fragment != null && fragment.isVisible() && 
				fragment instanceof br.com.zenlato.memory.view.fragment.bluetooth.MainMenu){
			br.com.zenlato.memory.view.fragment.bluetooth.MainMenu mainMenu = (br.com.zenlato.memory.view.fragment.bluetooth.MainMenu)fragment;
			mainMenu.onBackPressed();
		}
		
		/* Try join game */
		fragment = getSupportFragmentManager().findFragmentByTag("joinGame");
		if(fragment != null && fragment.isVisible() && 
				fragment instanceof JoinGame){
			JoinGame joinGame = (JoinGame)fragment;
			joinGame.onBackPressed();
		}
		
		/* Try create game */
		fragment = getSupportFragmentManager().findFragmentByTag("createGame");
		if(fragment != null && fragment.isVisible() && 
				fragment instanceof CreateGame){
			CreateGame createGame = (CreateGame)fragment;
			createGame.onBackPressed();
		}
		
		/* Try game play */
		fragment = getSupportFragmentManager().findFragmentByTag("gamePlay");
		// Only the game play check has an else branch, so the default back handling also runs
		// after the main menu, join or create fragment has handled the press.
		if(fragment != null && fragment.isVisible() && 
				fragment instanceof GamePlay){
			GamePlay gamePlay = (GamePlay)fragment;
			gamePlay.onBackPressed();
		}else{
			super.onBackPressed();
		}
	}
}
