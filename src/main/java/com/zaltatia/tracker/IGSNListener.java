package com.zaltatia.tracker;

/**
 * Implemented by the game and handed in through GSNTracker.setListener.
 */
public interface IGSNListener 
{
	/**
	 * Called with the referrer of install, installSource or installSourceFB before its SOURCE
	 * request is sent.
	 */
	void onInstallReferrer(String adID);
}
