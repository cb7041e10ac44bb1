// Stand-in for the cocos2d-x plug-in framework: hands a user plug-in's result to the game. Here
// the game's side is the log, so that a run shows each result.
package org.cocos2dx.plugin;

import android.util.Log;

public class UserWrapper {
	public static void onActionResult(InterfaceUser adapter, int code, String msg) {
		Log.i("UserWrapper", adapter.getClass().getSimpleName() + " code " + code + ": " + msg);
	}
}
