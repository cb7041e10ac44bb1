// Stand-in for the cocos2d-x plug-in framework: keeps the plug-ins that listen to the game
// Activity, forwards the Activity's events to each of them and runs work on the main looper.
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {
	private static final List<PluginListener> sListeners = new ArrayList<PluginListener>();

	/** Called by the game Activity's onCreate before its plug-ins are created. */
	public static void init(Activity activity) {
		// The activity argument is ignored here, while the cocos2d-x wrapper keeps it as the
		// context that its plug-ins get.
		sListeners.clear();
	}

	public static void addListener(PluginListener listener) {
		sListeners.add(listener);
	}

	public static void runOnMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void onResume() {
		for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
			listener.onResume();
		}
	}

	public static void onPause() {
		for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
			listener.onPause();
		}
	}

	public static void onDestroy() {
		for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
			listener.onDestroy();
		}
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
			handled |= listener.onActivityResult(requestCode, resultCode, data);
		}
		return handled;
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
			listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
