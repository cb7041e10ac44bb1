// Stand-in for Google Play services' GoogleApiClient (the device's sign-in service, not rebuilt).
// It signs in with the Google account of this device (AccountManager type com.google) that the
// person picked in the account chooser, and answers connect() on the main looper.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
	public static final String ACCOUNT_TYPE = "com.google";
	private static final String KEY_ACCOUNT = "defaultAccount";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public interface ServerAuthCodeCallbacks {
		CheckResult onCheckServerAuthorization(String idToken, Set<Scope> scopeSet);
		boolean onUploadServerAuthCode(String idToken, String serverAuthCode);

		class CheckResult {
			private final Set<Scope> mRequiredScopes;

			private CheckResult(Set<Scope> requiredScopes) {
				mRequiredScopes = requiredScopes;
			}

			public static CheckResult newAuthRequiredResult(Set<Scope> requiredScopes) {
				return new CheckResult(requiredScopes);
			}

			public static CheckResult newAuthNotRequiredResult() {
				return new CheckResult(null);
			}

			public boolean isAuthRequired() {
				return mRequiredScopes != null;
			}

			public Set<Scope> getRequiredScopes() {
				return mRequiredScopes;
			}
		}
	}

	public static class Builder {
		private final GoogleApiClient mClient;

		public Builder(Context context) {
			mClient = new GoogleApiClient(context);
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			// This setter and addOnConnectionFailedListener keep only the last one given, where
			// Play services' builder registers every one added.
			mClient.mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mClient.mFailedListener = listener;
			return this;
		}

		public Builder addApi(Object api) {
			mClient.mApis.add(api);
			return this;
		}

		/** Every scope asked for is granted with the sign-in. */
		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return mClient;
		}
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Set<Object> mApis = new HashSet<Object>();
	private ConnectionCallbacks mCallbacks;
	private OnConnectionFailedListener mFailedListener;
	private Runnable mPendingConnect;
	private String mAccountName;

	private GoogleApiClient(Context context) {
		mContext = context;
	}

	private static SharedPreferences signInPrefs(Context context) {
		return context.getSharedPreferences("gms_signin", Context.MODE_PRIVATE);
	}

	private static boolean onDevice(Context context, String accountName) {
		for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Device side: the person picks accountName, one of the device's Google accounts, in the
	 * account chooser. Returns the data the chooser hands back with RESULT_OK.
	 */
	public static Intent pickAccount(Context context, String accountName) {
		if (!onDevice(context, accountName)) {
			throw new IllegalArgumentException(accountName + " is not a Google account of this device");
		}
		signInPrefs(context).edit().putString(KEY_ACCOUNT, accountName).commit();
		return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
				.putExtra(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
	}

	public void connect() {
		if (isConnected() || mPendingConnect != null) {
			return;
		}
		mPendingConnect = new Runnable() {
			@Override
			public void run() {
				mPendingConnect = null;
				String picked = signInPrefs(mContext).getString(KEY_ACCOUNT, null);
				if (picked != null && onDevice(mContext, picked)) {
					mAccountName = picked;
					// No check for callbacks that were never added, unlike Play services, which
					// simply has none to notify.
					mCallbacks.onConnected(null);
				} else if (AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE).length == 0) {
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_FAILED,
							null, "No Google account on this device"));
				} else {
					Intent chooser = AccountManager.newChooseAccountIntent(null, null,
							new String[] {ACCOUNT_TYPE}, null, null, null, null);
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
							chooser, "Sign in required"));
				}
			}
		};
		mHandler.post(mPendingConnect);
	}

	public void disconnect() {
		if (mPendingConnect != null) {
			mHandler.removeCallbacks(mPendingConnect);
			mPendingConnect = null;
		}
		mAccountName = null;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return mAccountName != null;
	}

	/**
	 * Returns nothing here, unlike Play services, where this gives a PendingResult of the status.
	 */
	public void clearDefaultAccountAndReconnect() {
		signInPrefs(mContext).edit().remove(KEY_ACCOUNT).commit();
		reconnect();
	}

	public boolean hasConnectedApi(Object api) {
		return isConnected() && mApis.contains(api);
	}

	/** The signed-in account's name; null while not connected. */
	public String getAccountName() {
		return mAccountName;
	}
}
