package br.com.zenlato.memory.view.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs in to the games service for an activity. A connection failure with a resolution starts it
 * for result; its answer comes back through onActivityResult, where RESULT_CANCELED ends the
 * sign-in as a failure with no sign-in error, and any other code but RESULT_OK as a failure with
 * that activity result code.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/** Request code of the sign-in resolution. */
	public static final int RC_RESOLVE = 9001;

	/**
	 * Each sign-in attempt ends in one of these; a cancelled resolution also calls onSignInFailed.
	 */
	public interface GameHelperListener {
		void onSignInSucceeded();

		void onSignInFailed();
	}

	private Activity activity;
	private GameHelperListener listener;
	private GoogleApiClient client;
	private ConnectionResult connectionResult;
	private SignInFailureReason signInFailureReason;

	public GameHelper(Activity activity, GameHelperListener listener) {
		this.activity = activity;
		this.listener = listener;
		client = new GoogleApiClient.Builder(activity, this, this)
				.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	public void onStart() {
		client.connect();
	}

	public void onStop() {
		client.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		// Clears the last failure so hasSignInError is false while the new attempt runs.
		signInFailureReason = null;
		client.connect();
	}

	public boolean hasSignInError() {
		return signInFailureReason != null;
	}

	public SignInFailureReason getSignInError() {
		return signInFailureReason;
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Results of the activity's other requests are not this helper's and are left alone.
		if (requestCode != RC_RESOLVE) {
			return;
		}
		if (responseCode == Activity.RESULT_OK) {
			client.connect();
		} else if (responseCode == Activity.RESULT_CANCELED) {
			// The player backed out: a failure, but no sign-in error.
			signInFailed(null);
		} else {
			// Uses the result kept by onConnectionFailed, since the resolution's answer carries no
			// service error code of its own.
			signInFailed(new SignInFailureReason(connectionResult.getErrorCode(), responseCode));
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		signInFailureReason = null;
		listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once rather than reporting a failure.
		client.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Kept for onActivityResult, which reports this error code when the resolution ends in an
		// unexpected result code.
		connectionResult = result;
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, RC_RESOLVE);
				// The outcome arrives later in onActivityResult, so no failure is reported yet.
				return;
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
		// Reached when there is no resolution or it could not be started. No activity ran, so the
		// activity result code is NO_ACTIVITY_RESULT_CODE.
		signInFailed(new SignInFailureReason(result.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
	}

	private void signInFailed(SignInFailureReason reason) {
		signInFailureReason = reason;
		listener.onSignInFailed();
	}

	/**
	 * Why the sign-in failed: the service error code, and the result code of the sign-in activity
	 * when one ran.
	 */
	public static class SignInFailureReason {
		/**
		 * Kept apart from the Activity result codes RESULT_OK (-1), RESULT_CANCELED (0), and
		 * RESULT_FIRST_USER (1) and up.
		 */
		public static final int NO_ACTIVITY_RESULT_CODE = -100;

		private int serviceErrorCode;
		private int activityResultCode;

		public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
			this.serviceErrorCode = serviceErrorCode;
			this.activityResultCode = activityResultCode;
		}

		public int getServiceErrorCode() {
			return serviceErrorCode;
		}

		public int getActivityResultCode() {
			return activityResultCode;
		}
	}
}
