// Stand-in for the cocos2d-x plug-in framework (the host program that loads UserGoogle): the
// user plug-in interface, with only the calls UserGoogle overrides.
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceUser {
	void configDeveloperInfo(Hashtable<String, String> cpInfo);
	void login();
	void logout();
	boolean isLogined();
	String getSessionID();
	void setDebugMode(boolean debug);
	String getPluginVersion();
	String getSDKVersion();
}
