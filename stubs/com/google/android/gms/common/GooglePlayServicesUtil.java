/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (not served on Maven Central): answers
 * through the GoogleApiAvailability stand-in; an error dialog exists only for errors a user can mend.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		if (!api.isUserResolvableError(errorCode)) {
			return null;
		}
		// Message only; the Play services dialog offers a button to install, update or enable.
		return new AlertDialog.Builder(activity).setMessage(api.getErrorString(errorCode)).create();
	}
}
