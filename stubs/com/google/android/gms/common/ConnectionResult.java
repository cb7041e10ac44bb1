// Stand-in for Google Play services' ConnectionResult: why a connect() failed, and the account
// chooser that resolves it where there is one.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int SIGN_IN_FAILED = 17;

	private final int mErrorCode;
	private final Intent mResolution;
	private final String mErrorMessage;

	public ConnectionResult(int errorCode, Intent resolution, String errorMessage) {
		mErrorCode = errorCode;
		mResolution = resolution;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	/** Starts the account chooser; its result comes back to activity's onActivityResult. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			// Starts the Intent directly; Play services holds a PendingIntent and uses
			// startIntentSenderForResult.
			activity.startActivityForResult(mResolution, requestCode);
		}
	}
}
