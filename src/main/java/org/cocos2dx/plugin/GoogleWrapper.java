/*
 * Static holder shared by the Activity and the plug-in: one restored Bundle and one registered
 * UserGoogle, to which save-state calls are passed.
 */
package org.cocos2dx.plugin;

import android.os.Bundle;

/**
 * Joins the game's Activity to UserGoogle: the Activity puts the Bundle it got in onCreate in
 * savedInstanceState before the plug-in is created, and hands its onSaveInstanceState on here.
 */
public class GoogleWrapper {
	public static Bundle savedInstanceState = null;
	private static UserGoogle sUserGoogle = null;

	public static void setUserGoogle(UserGoogle userGoogle) {
		sUserGoogle = userGoogle;
	}

	public static void onSaveInstanceState(Bundle outState) {
		// Before setUserGoogle runs, outState is left as it is.
		if (sUserGoogle != null) {
			sUserGoogle.onSaveInstanceState(outState);
		}
	}
}
