/*
 * Stand-in for Google Play services' availability check (not served on Maven Central): the local
 * sign-in service of stubs/ is always there, so every check answers SUCCESS.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/**
	 * Always SUCCESS here, unlike Play services, which checks the device.
	 */
	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** Missing, outdated, disabled or invalid services are the ones a user can mend. */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED
				|| errorCode == ConnectionResult.SERVICE_INVALID;
	}

	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
		if (dialog == null) {
			return false;
		}
		dialog.show();
		return true;
	}

	/**
	 * Play services gives the code's constant name, such as SERVICE_MISSING; this stub gives a
	 * fixed text.
	 */
	public String getErrorString(int errorCode) {
		return "Google Play services error " + errorCode;
	}
}
