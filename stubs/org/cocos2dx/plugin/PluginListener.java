// Stand-in for the cocos2d-x plug-in framework: the game Activity's events that PluginWrapper
// forwards to a plug-in.
package org.cocos2dx.plugin;

import android.content.Intent;

public interface PluginListener {
	void onResume();
	void onPause();
	void onDestroy();
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
