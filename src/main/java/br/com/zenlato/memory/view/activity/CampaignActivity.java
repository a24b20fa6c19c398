/*
 * Runs the single-player campaign behind a Google Play Games sign-in. On creation it checks that
 * Google Play Services is available, shows a cancellable progress dialog and starts sign-in
 * through the BaseGameActivity helper. A successful sign-in sets Campaign.PREFS_NAME to the
 * current player id and shows the MajorLevel fragment once, handing it the games client. A failed
 * sign-in becomes a message dialog or a Play Services install/update dialog, and then either
 * closes the activity or retries sign-in once the services are available. The back key goes to
 * whichever level or game fragment is visible.
 */
package br.com.zenlato.memory.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import br.com.zenlato.memory.R;
import br.com.zenlato.memory.audio.AppSoundManager;
import br.com.zenlato.memory.business.Campaign;
import br.com.zenlato.memory.view.basegameutils.BaseGameActivity;
import br.com.zenlato.memory.view.dialog.MemoProgressDialog;
import br.com.zenlato.memory.view.dialog.MemoryDialog;
import br.com.zenlato.memory.view.fragment.campaign.GamePlay;
import br.com.zenlato.memory.view.fragment.campaign.MajorLevel;
import br.com.zenlato.memory.view.fragment.campaign.MinorLevel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

public class CampaignActivity extends BaseGameActivity {
	// Used to start and check the registration service
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1972;
	
    // Display Metrics
	private int height, width;
	
	/**
	 * Set on the first successful sign-in and never cleared here, so later sign-in callbacks do
	 * not add a second level fragment.
	 */
	private MajorLevel majorLevel;
	/**
	 * Shown from onStart and from the sign-in retry, and dismissed by both sign-in callbacks.
	 */
	public ProgressDialog progressDialog;
	
	// Error dialog for connection problems
	private Dialog errorDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// Screen size in pixels is taken once here and returned unchanged by getHeight and
		// getWidth.
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        /* Insert your own wallpaper here to replace the activity content */
		findViewById(android.R.id.content).setBackgroundResource(R.drawable.main_menu_back);
		
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        
        progressDialog = new MemoProgressDialog(this, 
        		getResources().getString(R.string.signing_play));
        
        // Cancelling the wait for sign-in leaves the campaign entirely instead of staying on an
        // empty screen.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				CampaignActivity.this.finish();
			}
		});
        
        // The services check runs before sign-in begins. When the services are present, it passes
        // a synthetic OK result through onActivityResult.
        startRegistrationService();
		beginUserInitiatedSignIn();
	}
	
	// Disable rotation saveInstance
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		// DONT CALL super.onSaveInstanceState(bundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sounds are enabled only while the activity is in the foreground; onPause disables them
		// again.
		AppSoundManager.getInstance(getApplicationContext()).enableSounds();
	}
	
	@Override
	protected void onPause() {
		AppSoundManager.getInstance(getApplicationContext()).disableSounds();
		super.onPause();
	}
	
	/** Returns the display height */
	public int getHeight() {
		return height;
	}

	/** Returns the display width */
	public int getWidth() {
		return width;
	}
	
	/** 
     * Show a loading ProgressDialog. Use showProgressDialog() method.
     */	
    public void showProgressDialog() {
        // The isShowing check keeps a second call, such as the retry after a failed sign-in, from
        // showing the dialog twice.
        if(progressDialog != null && !progressDialog.isShowing()){
        	progressDialog.show();
        }
    }
    
    @Override
    protected void onStart() {
        // Runs every time the activity becomes visible, so each return to this screen shows the
        // sign-in wait until a sign-in callback dismisses it.
        showProgressDialog();
        super.onStart();
    }
	
	/** Call back from the Hardware Back button 
		Backs to Level Selection or Minor Level */
	@Override
	public void onBackPressed() {
		/* Try major level */
		Fragment fragment;
		// Each tagged fragment is checked separately, and only the visible one handles the press.
		fragment = getSupportFragmentManager().findFragmentByTag("majorLevel");
		if(fragment != null && fragment.isVisible() && 
				fragment instanceof MajorLevel){
			MajorLevel majorLevel = (MajorLevel)fragment;
			majorLevel.onBackPressed();
		}
		
		/* Try minor level */
		fragment = getSupportFragmentManager().findFragmentByTag("minorLevel");
		if(fragment != null && fragment.isVisible() && 
				fragment instanceof MinorLevel){
			MinorLevel minorLevel = (MinorLevel)fragment;
			minorLevel.onBackPressed();
		}
		
		/* Try game play */
		fragment = getSupportFragmentManager().findFragmentByTag("gamePlay");
		// Only the game play check has an else branch, so the default back handling also runs
		// after a level fragment has handled the press.
		if(fragment != null && fragment.isVisible() && 
				fragment instanceof GamePlay){
			GamePlay gamePlay = (GamePlay)fragment;
			gamePlay.onBackPressed();
		}else{
			super.onBackPressed();
		}
	}
	
	/** Try to see if Google Play Services is installed and updated */
	private void startRegistrationService(){
		// Check if the Google Play Services is installed and updated
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		// Returns ConnectionResult.SUCCESS when the services are installed and current; any other
		// value is an error code.
		int code = api.isGooglePlayServicesAvailable(this);

		// On success, the same path used for a returned services result runs at once through
		// onActivityResult.
		if(code == ConnectionResult.SUCCESS){
			// Continue
			onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_OK, null);
		}else{
			boolean isUserResolvable = api.isUserResolvableError(code);
			// The short-circuit means showErrorDialogFragment is only tried for user-resolvable
			// errors. If the error cannot be resolved, or the dialog cannot be shown, the error
			// string appears as a long toast instead.
			if(!isUserResolvable || !api.showErrorDialogFragment(this, code, REQUEST_GOOGLE_PLAY_SERVICES)){
				String message = GoogleApiAvailability.getInstance().getErrorString(code);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent){
        // While the services are still missing, errorDialog is cleared so the next sign-in failure
        // builds a new install/update dialog instead of taking the retry branch. When the services
        // are present and the leaderboard or achievements screen reports that a reconnect is
        // required, the games client is disconnected to force an account change.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
        	// Update service was pressed
        	errorDialog = null;
        }else if(responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED && 
        		(requestCode == MajorLevel.REQUEST_CODE_RANKING || requestCode == MajorLevel.REQUEST_CODE_ACHIEVEMENTS) ){
        	// To force an account change, disconnect then reconnect the client
        	getGamesClient().disconnect();
        }
		// The base game activity receives every result after the handling above, including the
		// synthetic one from startRegistrationService.
		super.onActivityResult(requestCode, responseCode, intent);
	}
	
	@Override
	public void onSignInSucceeded() {
		// The level screen is built only on the first success and not while the activity is
		// finishing. commitAllowingStateLoss avoids the exception a plain commit throws when this
		// callback arrives after state has been saved.
		if(majorLevel == null && !isFinishing()){
			// The preferences name depends on the signed-in player, so each player's campaign data
			// is stored under a different name.
			Campaign.PREFS_NAME = Games.Players.getCurrentPlayerId(getGamesClient());
			majorLevel = new MajorLevel();
			majorLevel.setGamesClient(getGamesClient());
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			
			/*Loading Major Level by Default*/
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(android.R.id.content, majorLevel, "majorLevel").commitAllowingStateLoss();
		}
		// Dismissed after the fragment is committed; if the activity is finishing, only the
		// dismissal happens.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onSignInFailed() {
		// The wait dialog is closed before any error or install dialog appears.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
		// Without a recorded sign-in error, the failure is treated as the user backing out, and
		// the activity finishes.
		if(mHelper.hasSignInError()){
			// Check if has Google Play Service error
			int ggsErrorCode = mHelper.getSignInError().getServiceErrorCode();
			
			// Check if has Google Game Helper Activity error
			int gghActivityCode = mHelper.getSignInError().getActivityResultCode();
			
			// Stays null unless a message dialog is needed; the Play Services dialog and the retry
			// paths leave it null.
			String defaultError = null;
			
			// Three activity result codes from the Games helper get their own message. Any other
			// code falls to the services error code, for example a missing or outdated Play
			// Services install.
			switch (gghActivityCode) {
			
				case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
					defaultError = getString(R.string.gamehelper_app_misconfigured);
					break;
					
				case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
					defaultError = getString(R.string.gamehelper_sign_in_failed);
					break;
	
				case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
					defaultError = getString(R.string.gamehelper_license_failed);
					break;
					
				default:
					// errorDialog also works as a flag. Null means no Play Services dialog has
					// been tried yet, or onActivityResult cleared it while the services were still
					// missing. Non-null means one was already handled, so the code below retries
					// instead.
					if (errorDialog == null) {
						errorDialog = GooglePlayServicesUtil.getErrorDialog(ggsErrorCode ,this, 0);
						
						// getErrorDialog returns null when the error code has no resolution
						// dialog, which leads to the generic unknown error message.
						if(errorDialog == null) { 
							defaultError = getString(R.string.gamehelper_unknown_error);
							break;
						}
						
						// An invalid service closes the activity however its dialog goes away. For
						// other errors, cancelling closes the activity only if the services are
						// still unavailable.
						if (ggsErrorCode == ConnectionResult.SERVICE_INVALID){
							// Close activity on user cancel
							errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									CampaignActivity.this.finish();
								}
							});
						}else{
							errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// If still not installed, close the Activity
									if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(CampaignActivity.this) != ConnectionResult.SUCCESS){
										CampaignActivity.this.finish();
									}
								}
							});
						}
						
						// Show google play service dialog for installation or update
						if(!errorDialog.isShowing()){
							errorDialog.show();
						}
						break;
					}
					
					// Error dialog was already handled, retry once the services are available
					if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS){ 
						beginUserInitiatedSignIn();
						showProgressDialog();
					}
					
					break;
			}
			
			// The message dialog is the only way out for the three named result codes and for an
			// error with no resolution dialog; its button also closes the activity.
			if(defaultError != null){
				final MemoryDialog dialog = new MemoryDialog(this, 
						getString(R.string.gamehelper_error_title), 
						defaultError,
						true,
						false);
				dialog.setPositiveButton(null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						CampaignActivity.this.finish();
					}
				});
				dialog.show();
			}
		}else{
			// Close the activity and go back to the main menu
			finish();
		}
	}
}
