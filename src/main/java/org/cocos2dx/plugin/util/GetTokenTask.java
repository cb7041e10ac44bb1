/*
 * One token fetch per execute: doInBackground blocks in GoogleAuthUtil.getToken with the plug-in's
 * Activity, and onPostExecute, on the main thread, hands the string back to the same plug-in.
 */
package org.cocos2dx.plugin.util;

import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.cocos2dx.plugin.UserGoogle;

/**
 * Gets the OAuth2 access token of an account off the main thread and hands it to
 * UserGoogle.onGetToken on the main thread; null when the token call fails.
 */
public class GetTokenTask extends AsyncTask<Void, Void, String> {
	private UserGoogle mPlugin;
	private String mAccountName;
	private String mScope;

	public GetTokenTask(UserGoogle plugin, String accountName, String scope) {
		mPlugin = plugin;
		mAccountName = accountName;
		mScope = scope;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			return GoogleAuthUtil.getToken(mPlugin.getActivity(), mAccountName, mScope);
		} catch (Exception e) {
			UserGoogle.LogE("getToken error", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String token) {
		mPlugin.onGetToken(token);
	}
}
