// Stand-in for Google Play services' GoogleApiAvailability: shows a plain dialog naming the error.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return sInstance;
	}

	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
		String name = errorCode == ConnectionResult.SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED"
				: errorCode == ConnectionResult.SIGN_IN_FAILED ? "SIGN_IN_FAILED" : "UNKNOWN_ERROR_CODE";
		new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google sign-in error " + errorCode + ": " + name)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		// Always true here; Play services returns false, showing nothing, for codes it cannot
		// resolve.
		return true;
	}
}
