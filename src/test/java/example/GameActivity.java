/*
 * Plays the game's side of both libraries: onCreate configures and starts the tracker and then
 * builds UserGoogle, and each lifecycle, result and save-state callback reaches the plug-in only
 * through the static PluginWrapper and GoogleWrapper calls.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zaltatia.tracker.GSNTracker;
import com.zaltatia.tracker.IGSNListener;

import org.cocos2dx.plugin.GoogleWrapper;
import org.cocos2dx.plugin.PluginWrapper;
import org.cocos2dx.plugin.UserGoogle;

/**
 * The example game's Activity: it starts the tracker, and does the plug-in framework's part for
 * UserGoogle (creates it and forwards the Activity's events).
 */
public class GameActivity extends Activity {
	public UserGoogle userGoogle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GSNTracker.initTracker(this);
		// Every setter runs between initTracker and sendTracking, so the first request already
		// uses the test host, this partner id and app info, and the listener is in place.
		GSNTracker.setTestSDK(true);
		GSNTracker.setPartnerID("partner1");
		GSNTracker.setAppInfo("examplegame", "1.0");
		GSNTracker.setListener(new IGSNListener() {
			@Override
			public void onInstallReferrer(String adID) {
				Log.i("GameActivity", "onInstallReferrer " + adID);
			}
		});
		GSNTracker.setEnableLog(true);
		GSNTracker.sendTracking();

		// Must come before new UserGoogle, which reads the restored Bundle from GoogleWrapper; on
		// a fresh start null is stored here.
		GoogleWrapper.savedInstanceState = savedInstanceState;
		PluginWrapper.init(this);
		userGoogle = new UserGoogle(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginWrapper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PluginWrapper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PluginWrapper.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginWrapper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		GoogleWrapper.onSaveInstanceState(outState);
	}
}
