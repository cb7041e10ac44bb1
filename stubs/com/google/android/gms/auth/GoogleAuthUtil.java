// Stand-in for Google Play services' GoogleAuthUtil: hands the token call on to the device's
// AccountManager, so the token is the one the device holds for that account and scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public final class GoogleAuthUtil {
	/** Blocks: call it off the main thread. */
	public static String getToken(Context context, String accountName, String scope) throws IOException {
		String token;
		try {
			token = AccountManager.get(context).blockingGetAuthToken(
					new Account(accountName, GoogleApiClient.ACCOUNT_TYPE), scope, true);
		} catch (Exception e) {
			// Every failure becomes IOException here; Play services throws GoogleAuthException
			// subtypes for auth failures.
			throw new IOException(e);
		}
		if (token == null) {
			throw new IOException("No " + scope + " token for " + accountName);
		}
		return token;
	}
}
