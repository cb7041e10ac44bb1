/*
 * Reports app events to an HTTP tracking endpoint through one shared instance held in _inst, which
 * the static entry points configure and drive. initTracker must run first. It captures the
 * activity, device, network and advertising-ID details and restores any cached source payload, and
 * setters then adjust partner, app info, endpoint region and switches. Each event builds a GET
 * query string from the shared fields plus an MD5 signature, then runs an AsyncTask on the UI
 * thread that fetches the URL and hands the body to onResponseService. Replies update state in the
 * activity's preferences and can start a repeating alive ping after a login.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class GSNTracker 
{
	/**
	 * Region indexes accepted by changeLocalURL; LOCAL_TEST also turns on _testSDK, which
	 * clearCache requires before it removes anything.
	 */
	public static final int 					LOCAL_TEST					= 0;
	public static final int 					LOCAL_VIETNAM				= 1;
	public static final int 					LOCAL_SEA					= 2;
	public static final int 					LOCAL_INDIA					= 3;
	
	/**
	 * Action types for the debug endpoint; each sendLoad/sendLog method stores one in actionType,
	 * where it enters both the signature and the actiontype parameter.
	 */
	public static final String 					LOG_LOAD_START				= "LOAD_START";
	public static final String 					LOG_LOAD_SUCCESS			= "LOAD_SUCCESS";
	public static final String 					LOG_UPDATE_ERROR			= "UPDATE_ERROR";
	public static final String 					LOG_JS_ERROR				= "JS_ERROR";
	public static final String 					LOG_IMAGE_LOADFAIL			= "IMAGE_LOADFAIL";
	public static final String 					LOG_LOGIN_FAIL				= "LOGIN_FAIL";
	
	/**
	 * Sent as the SDKVersion parameter of the alive URL; SDK_VERSION doubles as the tag of every
	 * Log call here.
	 */
	public static final String 					SDK_VERSION_SHORT			= "3.5";
	public static final String 					SDK_VERSION					= "GSNTracker " + SDK_VERSION_SHORT;
	private static final String 				APP_OS						= "Android";
	
	
	/**
	 * Written into the Type field of the source JSON, by installSourceFB and installSource
	 * respectively.
	 */
	public static final String					SOURCE_FACEBOOK				= "FB";
	public static final String					SOURCE_GOOGLE				= "GG";
	
	
	/**
	 * Partner id used until setPartnerID replaces it; it heads the string hashed by initSignature.
	 */
	private static final String 				DEFAULT_PARTNER				= "GSN";
	private static final String 				FILTER_REPLACE				= "";
	/**
	 * filterString replaces every occurrence of each entry with FILTER_REPLACE, in array order:
	 * carriage return, line feed and pipe, then three percent-encoded entries.
	 */
	private static final String[] 				FILTER_STRING				= 
	{
		"\r",     "\n"    ,   "|"    ,  "%5Cr"    ,  "%5Cn"     ,  "%7C"
	};
	
	/**
	 * Event endpoints end in '?' so the generate*URL methods append their query string directly;
	 * setTestSDK and changeLocalURL choose which one urlRequest holds.
	 */
	private static final String					URL_TEST					= "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
	private static final String					URL_PRODUCT					= "https://tracking.example/TrackClickInstall/log_directclient.php?";
	private static final String					URL_SEA						= "https://tracking-sea.example/TrackClickInstall/log_directclient.php?";
	private static final String					URL_INDIA					= "https://tracking-in.example/TrackClickInstall/log_directclient.php?";
	/**
	 * Debug endpoints for the load and error logs, chosen into urlLog together with the matching
	 * event endpoint.
	 */
	private static final String					URL_DEBUG_TEST				= "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
	private static final String					URL_DEBUG_PRODUCT			= "https://tracking.example/TrackClickInstall/log_direct_debug.php?";
	private static final String					URL_DEBUG_SEA				= "https://tracking-sea.example/TrackClickInstall/log_direct_debug.php?";
	private static final String					URL_DEBUG_INDIA				= "https://tracking-in.example/TrackClickInstall/log_direct_debug.php?";
	
	/**
	 * Sent as actiontype and compared case-insensitively in onResponseService to decide what a
	 * reply changes.
	 */
	private static final String 				ACTION_ALIVE				= "ALIVE";
	private static final String 				ACTION_LOGIN				= "LOGIN";
	private static final String 				ACTION_INSTALL				= "INSTALL";
	private static final String 				ACTION_ACTIVE_APP			= "ACTIVE";
	private static final String 				ACTION_SOURCE				= "SOURCE";
	
	/**
	 * Alive ping periods in milliseconds; clear makes the 30-second value the default of
	 * _timeAliveInterval.
	 */
	private static final int					TIME_REPEAT_LOG_ALIVE_LONG	= 120000; // 2 mins
	private static final int					TIME_REPEAT_LOG_ALIVE_SHORT	= 30000; // 30 secs
	/**
	 * Keys in the activity's private preferences: the first-open flag (absent means first open),
	 * the cached URL-encoded source payload, and a flag set once the server confirms a source.
	 */
	private static final String 				KEY_FIRST_OPEN				= "gsn_tracker_first_time_open";
	private static final String 				KEY_SOURCE					= "gsn_tracker_source_download";
	private static final String 				KEY_SOURCE_LOG				= "gsn_tracker_source_send_log";
	/**
	 * Every static entry point dereferences this, so calling one before initTracker finds it null.
	 */
	private static GSNTracker					_inst;
	/**
	 * Set by initApp; every send path and preference helper goes through _activity, and the send
	 * methods skip silently when it is null.
	 */
	protected Activity							_activity;
	protected Context							_context;
	/**
	 * True only after selecting the test endpoint; clearCache does nothing otherwise.
	 */
	protected boolean							_testSDK;
	/**
	 * Gates the debug logs; checked when a debug URL is built and again in sendLogDebug.
	 */
	protected boolean							isEnableLog;
	/**
	 * Created on the UI thread in onResponseService after a login reply; initTracker uses these to
	 * remove the old instance's pending task.
	 */
	protected Handler							_handlerAlive;
	protected Runnable							_runnableAlive;
	/**
	 * _isEnableAliveLog is read on every tick, so disabling skips the ping but keeps the loop
	 * scheduled; _isStartAliveLog keeps a second login reply from starting another loop.
	 */
	protected boolean							_isEnableAliveLog;
	protected boolean							_isStartAliveLog;
	/**
	 * Delay in milliseconds between alive pings, reread at each reschedule.
	 */
	protected int								_timeAliveInterval;
	
	
	
	/**
	 * True when loadCache found a stored source payload, which sendTracking then tries to resend.
	 */
	protected boolean							_isCacheSource;
	
	protected String 							partnerId;
	protected String 							appName;
	protected String 							appOS;
	protected String 							appVersion;
	protected String 							uniqueId;
	protected String 							zName;
	protected String 							zId;
	/**
	 * Shared by all URL builders: each sets actionTime (milliseconds as text) and actionType
	 * before signing, because the signature hashes both.
	 */
	protected String							actionTime;
	protected String 							actionType;
	protected String 							deviceInfo;
	protected String 							sourceInfo;
	protected String 							accountInfo;
	protected String							osVersion;
	protected String							deviceModel;
	protected String							networkOperator;
	protected String							networkName;
	/**
	 * URL-encoded advertising ID, filled in asynchronously by getAAID.
	 */
	protected String 							AAIDorIDFV;
	protected String							packageName;
	/**
	 * Hex MD5 from the latest initSignature, initSignatureLog or generateAliveURL call, read right
	 * after by the builder that triggered it.
	 */
	protected String 							signature;
	protected String 							urlRequest;
	protected String							urlLog;
	
	
	/**
	 * Receives each non-empty referrer id given to install, installSource or installSourceFB,
	 * before the source is stored or sent.
	 */
	private IGSNListener						listener;
	
	/**
	 * Starts from the defaults in clear; initApp and loadCache fill device and cache state
	 * afterwards.
	 */
	public GSNTracker()
	{
		clear();
	}



	/**
	 * Any exception, including one from initApp, is only logged. Because _inst is assigned before
	 * initApp runs, a failure there leaves a partly filled instance in place and loadCache unrun.
	 */
	public static void initTracker(Activity activity)
	{
		try 
		{
			Log.i(SDK_VERSION, "SDK Version " + SDK_VERSION_SHORT);
			// Stops the replaced instance's alive loop; the new instance starts its own on login.
			if(_inst != null && _inst._handlerAlive != null)
			{
				_inst._handlerAlive.removeCallbacks(_inst._runnableAlive);
			}
			_inst = new GSNTracker();
			_inst.initApp(activity);
			_inst.loadCache();
		}
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "initTracker error " + e.getMessage());
		}
	}
	
	/**
	 * Switches only between the test and product endpoints; the regional ones need changeLocalURL.
	 * Without an instance the catch just logs.
	 */
	public static void setTestSDK(boolean isTest)
	{
		try 
		{
			_inst._testSDK 		= isTest;
			_inst.urlRequest	= _inst._testSDK ? URL_TEST : URL_PRODUCT;
			_inst.urlLog		= _inst._testSDK ? URL_DEBUG_TEST : URL_DEBUG_PRODUCT;
			Log.i(SDK_VERSION, "setTestSDK " + _inst.urlRequest);
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "setTestSDK Error");
		}
	}
	
	
	public static void changeLocalURL(int localIdx)
	{
		try 
		{
			// For an index outside the four cases, e.g. 7, _testSDK becomes false while both URLs
			// keep their previous values.
			_inst._testSDK 		= localIdx == LOCAL_TEST;
			switch (localIdx) 
			{
				case LOCAL_TEST:
					_inst.urlRequest	= URL_TEST;
					_inst.urlLog		= URL_DEBUG_TEST;
					break;
				case LOCAL_VIETNAM:
					_inst.urlRequest 	= URL_PRODUCT;
					_inst.urlLog		= URL_DEBUG_PRODUCT;
					break;
				case LOCAL_SEA:
					_inst.urlRequest 	= URL_SEA;
					_inst.urlLog		= URL_DEBUG_SEA;
					break;
				case LOCAL_INDIA:
					_inst.urlRequest 	= URL_INDIA;
					_inst.urlLog		= URL_DEBUG_INDIA;
					break;
			}
			Log.i(SDK_VERSION, "changeLocalURL " + localIdx + " -> " + _inst.urlRequest);
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "changeLocalURL Error");
		}
	}
	
	/**
	 * Takes effect at the next reschedule, since the running alive task reads the field each time
	 * it reposts.
	 */
	public static void setTimeAliveInterval(int time)
	{
		try 
		{
			_inst._timeAliveInterval = time;
			Log.i(SDK_VERSION, "setTimeAliveInterval " + _inst._timeAliveInterval);
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "setTimeAliveInterval Error");
		}
	}
	
	/**
	 * 
	 * @param enable: yes/no
	 */
	public static void setEnableLog(boolean enable)
	{
		// Only the LOAD and ERROR debug logs depend on this; event requests are sent either way.
		try 
		{
			_inst.isEnableLog 	= enable;
			Log.i(SDK_VERSION, "setEnableLog " + _inst.isEnableLog);
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "setEnableLog Error");
		}
	}
	
	/**
	 * 
	 * @param listener: Listener of app develop
	 */
	public static void setListener(IGSNListener listener)
	{
		try 
		{
			_inst.listener 	= listener;
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "setListener Error");
		}
	}
	
	/**
	 * 
	 * @param partnerId: partner id
	 */
	public static void setPartnerID(String partnerId)
	{
		try 
		{
			_inst.partnerId	= partnerId;
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "setPartnerId Error");
		}
	}
	
	/**
	 * 
	 * @param appName: game name
	 * @param appVersion: game version
	 */
	public static void setAppInfo(String appName, String appVersion)
	{
		try 
		{
			_inst.appName 		= appName;
			_inst.appVersion	= appVersion;
			// appOS is set only here, so until setAppInfo or activeGame runs, URLs carry the empty
			// appOS from clear.
			_inst.appOS			= APP_OS;
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "setAppInfo Error");
		}
	}
	
	/**
	 * 
	 * @param enable: yes/no
	 */
	public static void setEnableAlive(boolean enable)
	{
		try 
		{
			_inst._isEnableAliveLog 	= enable;
			Log.i(SDK_VERSION, "setEnableAlive " + _inst._isEnableAliveLog);
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "setEnableAlive Error");
		}
	}
	
	/**
	 * getAAID calls this with the encoded advertising ID, writing to whatever instance _inst holds
	 * when that task finishes.
	 */
	public static void setAAID(String advAndroidID)
	{
		try 
		{
			if (advAndroidID == null) 
			{
				advAndroidID = "";
			}
			_inst.AAIDorIDFV = advAndroidID;
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "setAAID Error");
		}
	}
	
	/**
	 * Call after Init and SetAppInfo
	 */
	public static void sendTracking()
	{
		try 
		{
			// Sends INSTALL on a first open and ACTIVE otherwise, then retries a source restored
			// by loadCache; sendLogSource still skips it once the server has confirmed a source.
			_inst.sendLogOpenApp();
			if(_inst._isCacheSource)
			{
				_inst.sendLogSource();
			}
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "SendTracking Error " + e.getMessage());
		}
	}
	
	/**
	 * 
	 * @param accountID: account ID
	 * @param accountType: account type
	 * @param openID: open account (can be NULL)
	 * @param userName: user name
	 */
	public static void login(String accountID, String accountType, String openID, String userName)
	{
		try 
		{
			// Null arguments become empty strings, so the quoting and encoding below never see
			// null.
			if (accountID == null) 
			{
				accountID 		= "";
			}
			if (accountType == null) 
			{
				accountType 	= "";
			}
			if (openID == null) 
			{
				openID 			= "";
			}
			if (userName == null) 
			{
				userName 		= "";
			}
			// zName is URL-encoded here and zId kept raw; both reach the server only through the
			// alive URL.
			_inst.zName				= URLEncoder.encode(userName, "utf-8");
			_inst.zId				= accountID;
			String accountInfo 		= "";
			// Each value is filtered first, then quoted, so a quote or backslash in it stays inside
			// its JSON string.
			accountInfo 			+= "{";
			accountInfo 			+= "\"AccountID\":" + JSONObject.quote(filterString(accountID)) + ",";
			accountInfo 			+= "\"AccountType\":" + JSONObject.quote(filterString(accountType)) + ",";
			accountInfo 			+= "\"OpenAccount\":" + JSONObject.quote(filterString(openID)) + ",";
			accountInfo 			+= "\"ZingName\":" + JSONObject.quote(filterString(userName));
			accountInfo 			+= "}";
			// The whole JSON is filtered once more, then URL-encoded for the accountinfo
			// parameter; an encoding failure leaves it empty rather than stale.
			accountInfo 			= filterString(accountInfo);
			try 
			{
				_inst.accountInfo 		= URLEncoder.encode(accountInfo, "utf-8");
			} 
			catch (UnsupportedEncodingException ee) 
			{
				_inst.accountInfo 		= "";
			}
			// The login URL is built later on the UI thread and reads accountInfo from the field
			// at that moment.
			_inst.sendLogLogin();
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "Send Login Error " + e.getMessage());
		}
	}
	
	/**
	 * 
	 * @param adID: Referrers ID
	 */
	public static void install(String adID)
	{
		try 
		{
			// A null or empty id does nothing: no listener call, no stored or sent source.
			if (adID != null && !adID.equals("")) 
			{
				_inst.callListener(adID);
				String sourceInfo 		= "";
				sourceInfo 				+= "{";
				// Example: adID abc gives {"Source":"abc"}, which is filtered and then URL-encoded
				// into sourceInfo.
				sourceInfo 				+= "\"Source\":" + "\"" + adID + "\"";
				sourceInfo 				+= "}";
				sourceInfo 				= filterString(sourceInfo);
				try 
				{
					_inst.sourceInfo 		= URLEncoder.encode(sourceInfo, "utf-8");
				} catch (UnsupportedEncodingException ee) 
				{
					_inst.sourceInfo 		= "";
				}
				// Stored and then sent, unless a source has already been confirmed.
				_inst.sendLogSource();
			}
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
		}
	}
	
	/**
	 * 
	 * @param adID: Referrers ID
	 */
	public static void installSource(String adID)
	{
		try 
		{
			if (adID != null && !adID.equals("")) 
			{
				_inst.callListener(adID);
				String sourceInfo 		= "";
				sourceInfo 				+= "{";
				// Same as install but tagged with SOURCE_GOOGLE; adID abc gives
				// {"Type":"GG","Source":"abc"} before encoding.
				sourceInfo 				+= "\"Type\":" + "\"" + SOURCE_GOOGLE + "\"" + ",";
				sourceInfo 				+= "\"Source\":" + "\"" + adID + "\"";
				sourceInfo 				+= "}";
				sourceInfo 				= filterString(sourceInfo);
				try 
				{
					_inst.sourceInfo 		= URLEncoder.encode(sourceInfo, "utf-8");
				} 
				catch (UnsupportedEncodingException ee) 
				{
					_inst.sourceInfo 		= "";
				}
				_inst.sendLogSource();
			}
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
		}
	}
	
	/**
	 * 
	 * @param adID: Referrers ID
	 */
	public static void installSourceFB(String adID)
	{
		try 
		{
			if (adID != null && !adID.equals("")) 
			{
				_inst.callListener(adID);
				String sourceInfo 		= "";
				sourceInfo 				+= "{";
				// Tagged with SOURCE_FACEBOOK; adID abc gives {"Type":"FB","Source":"abc"} before
				// encoding.
				sourceInfo 				+= "\"Type\":" + "\"" + SOURCE_FACEBOOK + "\"" + ",";
				sourceInfo 				+= "\"Source\":" + "\"" + adID + "\"";
				sourceInfo 				+= "}";
				sourceInfo 				= filterString(sourceInfo);
				try 
				{
					_inst.sourceInfo 		= URLEncoder.encode(sourceInfo, "utf-8");
				} 
				catch (UnsupportedEncodingException ee) 
				{
					_inst.sourceInfo 		= "";
				}
				_inst.sendLogSource();
			}
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
		}
	}
	
	/**
	 * 
	 * @param appName: game Allias
	 * @param appVersion: game version
	 */
	public static void activeGame(String appName, String appVersion)
	{
		// No try block wraps this, so without an instance the exception reaches the caller. App
		// info is set first, so the ACTIVE URL carries the new name and version.
		setAppInfo(appName, appVersion);
		_inst.sendLogActiveApp();
	}
	
	/**
	 * 
	 * @param pID: partner id
	 * @param gameID: game id
	 * @param appVersion: game version
	 */
	public static void installGame(String pID, String gameID, String appVersion)
	{
		// No try block here either. The reply is handled as an INSTALL, so a Result of 1 also
		// clears the first-open flag.
		_inst.sendLogInstallGame(pID, gameID, appVersion);
	}
	
	public static void logLoadStart()
	{
		try 
		{
			// A no-op unless setEnableLog(true) was called.
			_inst.sendLoadStart();
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "logLoadStartError");
		}
	}
	
	public static void logLoadSuccess(boolean isSkipUpdate)
	{
		try 
		{
			_inst.sendLoadSuccess(isSkipUpdate);
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	public static void logUpdateError(String errorMessage)
	{
		try 
		{
			_inst.sendUpdateError(errorMessage);
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	public static void logJSError(String fileName, String lineNo, String errorMessage, String jsVersion)
	{
		try 
		{
			_inst.sendLogJSError(fileName, lineNo, errorMessage, jsVersion);
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	public static void logImageLoadFail(String imageFile)
	{
		try 
		{
			_inst.sendLogImageLoadFail(imageFile);
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	public static void logLoginFail(String loginType, String errorType, String accountName, String errorMessage)
	{
		try 
		{
			_inst.sendLogLoginFail(loginType, errorType, accountName, errorMessage);
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}

	/**
	 * Defaults: production endpoints, alive pings enabled but not started, debug logs off,
	 * DEFAULT_PARTNER, and empty URL fields. The network fields, AAIDorIDFV and packageName are
	 * left for initApp and getAAID to set.
	 */
	protected void clear()
	{
		_activity 					= null;
		_context 					= null;
		_testSDK 					= false;
		isEnableLog					= false;
		_isEnableAliveLog			= true;
		_isStartAliveLog			= false;
		urlRequest					= URL_PRODUCT;
		urlLog						= URL_DEBUG_PRODUCT;
		partnerId					= DEFAULT_PARTNER;
		appName 					= "";
		appOS 						= "";
		appVersion 					= "";
		uniqueId 					= "";
		zName 						= "";
		zId 						= "";
		actionTime 					= "";
		actionType 					= "";
		deviceInfo 					= "";
		sourceInfo 					= "";
		accountInfo 				= "";
		signature					= "";
		_timeAliveInterval			= TIME_REPEAT_LOG_ALIVE_SHORT;
	}
	
	/**
	 * Needs _activity, so it must follow initApp. The restored sourceInfo is the URL-encoded form
	 * saveSource wrote, so it goes into the URL unchanged.
	 */
	protected void loadCache()
	{
		SharedPreferences sharedPref 		= _activity.getPreferences(Context.MODE_PRIVATE);
		
		_isCacheSource 						= sharedPref.contains(KEY_SOURCE);
		if(_isCacheSource)
		{
			sourceInfo 						= sharedPref.getString(KEY_SOURCE, "");
		}
	}
	
	protected void initApp(Activity activity)
	{
		_activity = activity;
		_context  = activity.getApplicationContext();
		
		// Starts an asynchronous lookup, so URLs built before it completes carry an empty
		// advertising ID.
		getAAID();
		
		// Get device iD
		String uniqueId = "uniqueId_error";
		// Each lookup keeps a placeholder such as uniqueId_error when it throws, so one failure
		// does not stop the others.
		try {
			uniqueId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		
		// Get device Info
		String model = "model_error";
		try {
			model = Build.MANUFACTURER + "_" + Build.MODEL;
		} catch (Exception e) {
		}
		
		// Never filled, so the MAC field of deviceInfo is sent empty.
		String macAddress = "";
		// Get IP address
		String ip = "ip_error";
		try 
		{
			// The IP comes from the Wi-Fi connection info as dotted text; on failure ip keeps its
			// placeholder.
			WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			ip = Formatter.formatIpAddress(wInfo.getIpAddress());
		} 
		catch (Exception e)
		{
			Log.e("GSNTracker", "Network Error " + e.getMessage());
		}
		
		String versionOS 					= Build.VERSION.RELEASE;
		// Not inside a try, so an exception from the telephony service ends initApp here and
		// reaches initTracker's catch.
		TelephonyManager telephonyManager 	= (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		String sNetworkOperator				= telephonyManager.getNetworkOperator();
		String sNetworkName					= telephonyManager.getNetworkOperatorName();
		String deviceInfo = "";
		deviceInfo	+= "{";
		deviceInfo	+= "\"IP\":" + "\"" + ip + "\"" + ",";
		deviceInfo	+= "\"DeviceModel\":" + "\"" + model + "\"" + ",";
		deviceInfo	+= "\"DeviceID\":" + "\"" + uniqueId + "\"" + ",";
		deviceInfo	+= "\"MAC\":" + "\"" + macAddress + "\"" + ",";
		deviceInfo	+= "\"OSVersion\":" + "\"" + versionOS + "\"";
		deviceInfo	+= "}";
		
		networkOperator 				= sNetworkOperator;
		try
		{
			networkName					= URLEncoder.encode(sNetworkName, "utf-8");
		}
		catch (Exception e) 
		{
			networkName					= "";
		}
		// osVersion and deviceModel go through formatString; deviceInfo is filtered, then
		// URL-encoded for the deviceinfo parameter, and becomes empty if encoding fails.
		osVersion 						= formatString(versionOS);
		deviceModel						= formatString(model);
		deviceInfo						= filterString(deviceInfo);
		try 
		{
			this.deviceInfo = URLEncoder.encode(deviceInfo, "utf-8");
		} 
		catch (Exception ee) 
		{
			this.deviceInfo = "";
		}
		this.uniqueId 					= uniqueId;

		// Get Package Name
		packageName = _context.getPackageName();
	}

	/**
	 * Hashes partnerId, appName, uniqueId, the last six characters of actionTime and actionType.
	 * For actionTime 12345678 the time part is 345678; six or fewer characters are used whole. The
	 * 16 digest bytes become 32 lowercase hex characters: 0xFF & i keeps negative bytes positive,
	 * so byte -1 gives ff, and byte 10 gives a, padded to 0a.
	 */
	protected void initSignature()
	{
		String time 		= actionTime.length() > 6 ? actionTime.substring(actionTime.length() - 6, actionTime.length()) : actionTime;
		String stringForMD5 = partnerId + appName + uniqueId + time + actionType;
		MessageDigest m;
		try 
		{	
			m = MessageDigest.getInstance("MD5");
			m.update(stringForMD5.getBytes());
			byte[] digest = m.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte i : digest) 
			{
				String hex = Integer.toHexString(0xFF & i);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			signature = hexString.toString();
		} 
		catch (Exception e) 
		{
			// A fixed marker replaces the signature instead of aborting the request.
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}
	
	/**
	 * Same scheme as initSignature, but hashes pId and second in place of partnerId and appName
	 * and returns the hash without touching signature. It reads actionTime and actionType, so the
	 * caller must set those first.
	 */
	protected String generateSignature(String pId, String second)
	{
		String time 		= actionTime.length() > 6 ? actionTime.substring(actionTime.length() - 6, actionTime.length()) : actionTime;
		String stringForMD5 = pId + second + uniqueId + time + actionType;
		String sig;
		MessageDigest m;
		try 
		{
			m = MessageDigest.getInstance("MD5");
			m.update(stringForMD5.getBytes());
			byte[] digest = m.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte i : digest) 
			{
				String hex = Integer.toHexString(0xFF & i);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			sig = hexString.toString();
		} 
		catch (Exception e) 
		{
			sig = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
		return sig;
	}
	
	/**
	 * Debug-log variant: hashes appName, uniqueId, the last six characters of actionTime and
	 * actionType, with no partner id.
	 */
	protected void initSignatureLog()
	{
		String time 		= actionTime.length() > 6 ? actionTime.substring(actionTime.length() - 6, actionTime.length()) : actionTime;
		String stringForMD5 = appName + uniqueId + time + actionType;
		MessageDigest m;
		try 
		{	
			m = MessageDigest.getInstance("MD5");
			m.update(stringForMD5.getBytes());
			byte[] digest = m.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte i : digest) 
			{
				String hex = Integer.toHexString(0xFF & i);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			signature = hexString.toString();
		} 
		catch (Exception e) 
		{
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}
	
	/**
	 * Does nothing when no listener was set.
	 */
	protected void callListener(String adID)
	{
		if(listener != null)
		{
			listener.onInstallReferrer(adID);
		}
	}
	
	/**
	 * First-open state flips only when the server answers an INSTALL with Result 1, so an
	 * unconfirmed install is sent as INSTALL again on the next call.
	 */
	protected void sendLogOpenApp()
	{
		if(checkFirstOpenApp())
		{
			sendLogInstall();
		}
		else
		{
			sendLogActiveApp();
		}
	}
	
	/**
	 * Call log install first time user open app
	 */
	protected void sendLogInstall()
	{
		try 
		{
			// Checked again so that direct calls also send INSTALL only on a first open.
			if(checkFirstOpenApp())
			{
				if(_activity != null)
				{
					// The URL is generated inside the runnable, so setting and reading actionTime,
					// actionType and signature happen together on the UI thread.
					_activity.runOnUiThread ( new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								TrackerServices tServices 	= new TrackerServices();
								// TrackerServices reads these two arguments as params[0], the URL,
								// and params[1], the action name.
								tServices.execute(generateInstallURL(), ACTION_INSTALL);
							}
							catch (Exception e) 
							{
								Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
							}
						}
					});
				}
			}
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
		}
	}
	
	protected void sendLogSource()
	{
		try 
		{
			// After the server confirms a source, later sources are neither stored nor sent.
			if(!checkSoureLogged())
			{
				// Stored before sending, so an unconfirmed source survives a restart: loadCache
				// restores it and sendTracking retries.
				saveSource();
				if(_activity != null)
				{
					_activity.runOnUiThread ( new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								TrackerServices tServices = new TrackerServices();
								tServices.execute(generateSourceURL() , ACTION_SOURCE);
							}
							catch (Exception e) 
							{
								Log.i(SDK_VERSION, "SendLogSource Thread Exception " + e.getMessage());
							}
						}
					});
				}
			}
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
		}
	}
	
	protected void sendLogLogin()
	{
		try 
		{
			// No once-only check: every login call sends a LOGIN request.
			if(_activity != null)
			{
				_activity.runOnUiThread ( new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							TrackerServices tServices = new TrackerServices();
							tServices.execute(generateLoginURL(), ACTION_LOGIN);
						}
						catch (Exception e) 
						{
							Log.i(SDK_VERSION, "SendLogLogin Thread Exception " + e.getMessage());
						}
					}
				});
			}
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "SendLogLogin Exception " + e.getMessage());
		}
	}
	
	protected void sendLogActiveApp()
	{
		try 
		{
			if(_activity != null)
			{
				_activity.runOnUiThread ( new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							TrackerServices tServices = new TrackerServices();
							tServices.execute(generateActiveAppURL(), ACTION_ACTIVE_APP);
						}
						catch (Exception e) 
						{
							Log.i(SDK_VERSION, "sendLogActiveApp Thread Exception " + e.getMessage());
						}
					}
				});
			}
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "sendLogActiveApp Exception " + e.getMessage());
		}
	}
	
	protected void sendLogAlive()
	{
		// Called on each alive tick; when disabled the tick sends nothing, but the loop still
		// reschedules.
		if(_isEnableAliveLog)
		{
			try 
			{
				if(_activity != null)
				{
					_activity.runOnUiThread ( new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								TrackerServices tServices = new TrackerServices();
								tServices.execute(generateAliveURL() , ACTION_ALIVE);
							}
							catch (Exception e) 
							{
								Log.i(SDK_VERSION, "sendLogAlive Thread Exception " + e.getMessage());
							}
						}
					});
				}
			} 
			catch (Exception e) 
			{
				Log.i(SDK_VERSION, "sendLogAlive Exception " + e.getMessage());
			}
		}
	}
	
	protected void sendLogInstallGame(final String pID, final String gameID, final String appVersion)
	{
		try 
		{
			if(_activity != null)
			{
				_activity.runOnUiThread ( new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							TrackerServices tServices 	= new TrackerServices();
							tServices.execute(generateInstallGameURL(pID, gameID, appVersion), ACTION_INSTALL);
						}
						catch (Exception e) 
						{
							Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
						}
					}
				});
			}
		} 
		catch (Exception e) 
		{
			Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
		}
	}
	
	protected void sendLoadStart()
	{
		if(isEnableLog)
		{
			try 
			{
				// Debug URLs are built on the calling thread, not inside a UI runnable, and go to
				// urlLog instead of urlRequest.
				actionTime	= String.valueOf(System.currentTimeMillis());
				actionType	= LOG_LOAD_START;
				// Must come after actionTime and actionType are set, since the signature hashes
				// both.
				initSignatureLog();
				String url = urlLog;
				url += "partnerid="		+ partnerId;
				url += "&appname="		+ appName;
				url += "&appOS="		+ appOS;
				url += "&appVersion="	+ appVersion;
				url += "&uniqueid="		+ uniqueId;
				url += "&actiontype="	+ actionType ;
				url += "&actiontime="	+ actionTime;
				url += "&OSVersion="	+ osVersion;
				url += "&DeviceModel="	+ deviceModel;
				url += "&NetworkOperator="	+ networkOperator;
				url += "&NetworkName="	+ networkName;
				url += "&AAIDorIDFV="	+ AAIDorIDFV;
				url += "&PackageName="	+ packageName;
				url += "&sig="			+ signature;
				
				sendLogDebug(actionType, url);
			} 
			catch (Exception e) 
			{
				Log.i(SDK_VERSION, "sendLoadStart Exception " + e.getMessage());
			}
		}
	}
	
	protected void sendLoadSuccess(boolean isSkipUpdate)
	{
		if(isEnableLog)
		{
			try 
			{
				actionTime	= String.valueOf(System.currentTimeMillis());
				actionType	= LOG_LOAD_SUCCESS;
				initSignatureLog();
				String url = urlLog;
				url += "partnerid="		+ partnerId;
				url += "&appname="		+ appName;
				url += "&appOS="		+ appOS;
				url += "&appVersion="	+ appVersion;
				url += "&uniqueid="		+ uniqueId;
				url += "&actiontype="	+ actionType ;
				url += "&actiontime="	+ actionTime;
				url += "&OSVersion="	+ osVersion;
				url += "&DeviceModel="	+ deviceModel;
				url += "&NetworkOperator="	+ networkOperator;
				url += "&NetworkName="	+ networkName;
				url += "&AAIDorIDFV="	+ AAIDorIDFV;
				url += "&PackageName="	+ packageName;
				// Message is SKIP_UPDATE when the update step was skipped, otherwise empty.
				url += "&Message="		+ formatString(isSkipUpdate ? "SKIP_UPDATE" : "");
				url += "&sig="			+ signature;
				sendLogDebug(actionType, url);
			} 
			catch (Exception e) 
			{
				Log.i(SDK_VERSION, "sendLoadSuccess Exception " + e.getMessage());
			}
		}
	}
	
	protected void sendUpdateError(String errorMessage)
	{
		if(isEnableLog)
		{
			try 
			{
				actionTime	= String.valueOf(System.currentTimeMillis());
				actionType	= LOG_UPDATE_ERROR;
				initSignatureLog();
				String url = urlLog;
				url += "partnerid="		+ partnerId;
				url += "&appname="		+ appName;
				url += "&appOS="		+ appOS;
				url += "&appVersion="	+ appVersion;
				url += "&uniqueid="		+ uniqueId;
				url += "&actiontype="	+ actionType ;
				url += "&actiontime="	+ actionTime;
				url += "&OSVersion="	+ osVersion;
				url += "&DeviceModel="	+ deviceModel;
				url += "&NetworkOperator="	+ networkOperator;
				url += "&NetworkName="	+ networkName;
				url += "&AAIDorIDFV="	+ AAIDorIDFV;
				url += "&PackageName="	+ packageName;
				// Free text passes through formatString: null becomes empty, filtered entries are
				// removed, and the rest is URL-encoded.
				url += "&ErrorMessage=" + formatString(errorMessage);
				url += "&sig="			+ signature;
				
				sendLogDebug(actionType, url);
			} 
			catch (Exception e) 
			{
				Log.i(SDK_VERSION, "sendUpdateError Exception " + e.getMessage());
			}
		}
	}
	
	protected void sendLogJSError(String fileName, String lineNo, String errorMessage, String jsVersion)
	{
		if(isEnableLog)
		{
			try 
			{
				actionTime	= String.valueOf(System.currentTimeMillis());
				actionType	= LOG_JS_ERROR;
				initSignatureLog();
				String url = urlLog;
				url += "partnerid="		+ partnerId;
				url += "&appname="		+ appName;
				url += "&appOS="		+ appOS;
				url += "&appVersion="	+ appVersion;
				url += "&uniqueid="		+ uniqueId;
				url += "&actiontype="	+ actionType ;
				url += "&actiontime="	+ actionTime;
				url += "&OSVersion="	+ osVersion;
				url += "&DeviceModel="	+ deviceModel;
				url += "&NetworkOperator="	+ networkOperator;
				url += "&NetworkName="	+ networkName;
				url += "&AAIDorIDFV="	+ AAIDorIDFV;
				url += "&PackageName="	+ packageName;
				// Each caller value is formatted the same way; jsVersion is sent under the name
				// versionCode.
				url += "&FileName="		+ formatString(fileName);
				url += "&LineNo="		+ formatString(lineNo);
				url += "&versionCode="	+ formatString(jsVersion);
				url += "&ErrorMessage=" + formatString(errorMessage);
				url += "&sig="			+ signature;
				
				sendLogDebug(actionType, url);
			} 
			catch (Exception e) 
			{
				Log.i(SDK_VERSION, "sendLogJSError Exception " + e.getMessage());
			}
		}
	}
	
	protected void sendLogImageLoadFail(String fileErrorName)
	{
		if(isEnableLog)
		{
			try 
			{
				actionTime	= String.valueOf(System.currentTimeMillis());
				actionType	= LOG_IMAGE_LOADFAIL;
				initSignatureLog();
				String url = urlLog;
				url += "partnerid="		+ partnerId;
				url += "&appname="		+ appName;
				url += "&appOS="		+ appOS;
				url += "&appVersion="	+ appVersion;
				url += "&uniqueid="		+ uniqueId;
				url += "&actiontype="	+ actionType ;
				url += "&actiontime="	+ actionTime;
				url += "&OSVersion="	+ osVersion;
				url += "&DeviceModel="	+ deviceModel;
				url += "&NetworkOperator="	+ networkOperator;
				url += "&NetworkName="	+ networkName;
				url += "&AAIDorIDFV="	+ AAIDorIDFV;
				url += "&PackageName="	+ packageName;
				// The image file name travels in ErrorMessage, as there is no separate file
				// parameter.
				url += "&ErrorMessage=" + formatString(fileErrorName);
				url += "&sig="			+ signature;
				
				sendLogDebug(actionType, url);
			} 
			catch (Exception e) 
			{
				Log.i(SDK_VERSION, "sendLogLoadFail Exception " + e.getMessage());
			}
		}
	}
	
	protected void sendLogLoginFail(String loginType, String errorType, String accountName, String errorMessage)
	{
		if(isEnableLog)
		{
			try 
			{
				actionTime	= String.valueOf(System.currentTimeMillis());
				actionType	= LOG_LOGIN_FAIL;
				initSignatureLog();
				String url = urlLog;
				url += "partnerid="		+ partnerId;
				url += "&appname="		+ appName;
				url += "&appOS="		+ appOS;
				url += "&appVersion="	+ appVersion;
				url += "&uniqueid="		+ uniqueId;
				url += "&actiontype="	+ actionType ;
				url += "&actiontime="	+ actionTime;
				url += "&OSVersion="	+ osVersion;
				url += "&DeviceModel="	+ deviceModel;
				url += "&NetworkOperator="	+ networkOperator;
				url += "&NetworkName="	+ networkName;
				url += "&AAIDorIDFV="	+ AAIDorIDFV;
				url += "&PackageName="	+ packageName;
				// All four caller values go through formatString, so null or empty arguments are
				// sent as empty parameters.
				url += "&LoginType="	+ formatString(loginType);
				url += "&ErrorType="	+ formatString(errorType);
				url += "&AccountName="	+ formatString(accountName);
				url += "&ErrorMessage=" + formatString(errorMessage);
				url += "&sig="			+ signature;
				
				sendLogDebug(actionType, url);
			} 
			catch (Exception e) 
			{
				Log.i(SDK_VERSION, "sendLogLoginFail Exception " + e.getMessage());
			}
		}
	}
	
	/**
	 * Runs the finished URL as a TrackerServices task on the UI thread. The debug action name tags
	 * the reply, and onResponseService acts on none of these names.
	 */
	protected void sendLogDebug(final String actionType, final String url)
	{
		if (isEnableLog)
		{
			try 
			{
				if(_activity != null)
				{
					_activity.runOnUiThread ( new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								TrackerServices tServices = new TrackerServices();
								tServices.execute(url, actionType);
							}
							catch (Exception e) 
							{
								Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + e.getMessage());
							}
						}
					});
				}
			} 
			catch (Exception e) 
			{
				Log.i(SDK_VERSION, "sendLogDebug Exception " + e.getMessage());
			}
		}
	}
	
	/**
	 * Unlike the install URL it has no deviceinfo; sourceinfo is the stored URL-encoded JSON,
	 * either new or restored by loadCache.
	 */
	protected String generateSourceURL()
	{
		actionTime	= String.valueOf(System.currentTimeMillis());
		actionType	= ACTION_SOURCE;
		initSignature();
		String url = "";
		url += "partnerid="		+ partnerId;
		url += "&appname="		+ appName;
		url += "&appOS="		+ appOS;
		url += "&appVersion="	+ appVersion;
		url += "&uniqueid="		+ uniqueId;
		url += "&NetworkOperator="	+ networkOperator;
		url += "&NetworkName="	+ networkName;
		url += "&AAIDorIDFV="	+ AAIDorIDFV;
		url += "&PackageName="	+ packageName;
		url += "&actiontype="	+ actionType;
		url += "&actiontime="	+ actionTime;
		url += "&sourceinfo="	+ sourceInfo;
		url += "&sig="			+ signature;
		return urlRequest + url;
	}
	
	/**
	 * Used for the first-open INSTALL; sig is read from the field right after initSignature sets
	 * it.
	 */
	protected String generateInstallURL()
	{
		actionTime	= String.valueOf(System.currentTimeMillis());
		actionType	= ACTION_INSTALL;
		initSignature();
		String url = "";
		url += "partnerid="		+ partnerId;
		url += "&appname="		+ appName;
		url += "&appOS="		+ appOS;
		url += "&appVersion="	+ appVersion;
		url += "&uniqueid="		+ uniqueId;
		url += "&actiontype="	+ actionType;
		url += "&actiontime="	+ actionTime;
		url += "&deviceinfo="	+ deviceInfo;
		url += "&NetworkOperator="	+ networkOperator;
		url += "&NetworkName="	+ networkName;
		url += "&AAIDorIDFV="	+ AAIDorIDFV;
		url += "&PackageName="	+ packageName;
		url += "&sig="			+ signature;
		return urlRequest + url;
	}
	
	/**
	 * Does not call initSignature, so the signature field keeps its previous value. sig is
	 * computed from pID and gameID after actionTime and actionType are set.
	 */
	protected String generateInstallGameURL(String pID, String gameID, String gameVersion)
	{
		actionTime	= String.valueOf(System.currentTimeMillis());
		actionType	= ACTION_INSTALL;
		String url = "";
		url += "partnerid="		+ pID;
		url += "&appname="		+ gameID;
		url += "&appOS="		+ appOS;
		url += "&appVersion="	+ gameVersion;
		url += "&uniqueid="		+ uniqueId;
		url += "&actiontype="	+ actionType;
		url += "&actiontime="	+ actionTime;
		url += "&deviceinfo="	+ deviceInfo;
		url += "&NetworkOperator="	+ networkOperator;
		url += "&NetworkName="	+ networkName;
		url += "&AAIDorIDFV="	+ AAIDorIDFV;
		url += "&PackageName="	+ packageName;
		url += "&sig="			+ generateSignature(pID, gameID);
		return urlRequest + url;
	}
	
	/**
	 * Same parameters as the install URL, differing only in the ACTIVE action type and its
	 * signature.
	 */
	protected String generateActiveAppURL()
	{
		actionTime	= String.valueOf(System.currentTimeMillis());
		actionType	= ACTION_ACTIVE_APP;
		initSignature();
		String url = "";
		url += "partnerid="		+ partnerId;
		url += "&appname="		+ appName;
		url += "&appOS="		+ appOS;
		url += "&appVersion="	+ appVersion;
		url += "&uniqueid="		+ uniqueId;
		url += "&actiontype="	+ actionType;
		url += "&actiontime="	+ actionTime;
		url += "&deviceinfo="	+ deviceInfo;
		url += "&NetworkOperator="	+ networkOperator;
		url += "&NetworkName="	+ networkName;
		url += "&AAIDorIDFV="	+ AAIDorIDFV;
		url += "&PackageName="	+ packageName;
		url += "&sig="			+ signature;
		return urlRequest + url;
	}
	
	/**
	 * Hashes partnerId, appName, the last six characters of actionTime and actionType, without
	 * uniqueId, and stores the result in signature. It is also the only URL with ZingName, ZingID,
	 * SDKVersion and a fixed fps of 60.
	 */
	protected String generateAliveURL()
	{
		actionTime	= String.valueOf(System.currentTimeMillis());
		actionType	= ACTION_ALIVE;
		String time 		= actionTime.length() > 6 ? actionTime.substring(actionTime.length() - 6, actionTime.length()) : actionTime;
		String stringForMD5 = partnerId + appName + time + actionType;
		MessageDigest m;
		try 
		{	
			m = MessageDigest.getInstance("MD5");
			m.update(stringForMD5.getBytes());
			byte[] digest = m.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte i : digest) 
			{
				String hex = Integer.toHexString(0xFF & i);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			signature 			= hexString.toString();
		} 
		catch (Exception e) 
		{
			signature 			= "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
		
		
		String url = "";
		url += "partnerid="		+ partnerId;
		url += "&appname="		+ appName;
		url += "&appOS="		+ appOS;
		url += "&appVersion="	+ appVersion;
		url += "&uniqueid="		+ uniqueId;
		url += "&NetworkOperator="	+ networkOperator;
		url += "&NetworkName="	+ networkName;
		url += "&AAIDorIDFV="	+ AAIDorIDFV;
		url += "&PackageName="	+ packageName;
		url += "&actiontype="	+ actionType;
		url += "&actiontime="	+ actionTime;
		url += "&ZingName="		+ zName;
		url += "&ZingID="		+ zId;
		url += "&SDKVersion="	+ SDK_VERSION_SHORT;
		url += "&fps="			+ 60;
		url += "&sig="			+ signature;
		return urlRequest + url;
	}
	
	/**
	 * The only event URL with accountinfo; it reads the value login stored just before posting.
	 */
	protected String generateLoginURL()
	{
		actionTime	= String.valueOf(System.currentTimeMillis());
		actionType	= ACTION_LOGIN;
		initSignature();
		String url = "";
		url += "partnerid="		+ partnerId;
		url += "&appname="		+ appName;
		url += "&appOS="		+ appOS;
		url += "&appVersion="	+ appVersion;
		url += "&uniqueid="		+ uniqueId;
		url += "&actiontype="	+ actionType;
		url += "&actiontime="	+ actionTime;
		url += "&deviceinfo="	+ deviceInfo;
		url += "&accountinfo="	+ accountInfo;
		url += "&NetworkOperator="	+ networkOperator;
		url += "&NetworkName="	+ networkName;
		url += "&AAIDorIDFV="	+ AAIDorIDFV;
		url += "&PackageName="	+ packageName;
		url += "&sig="			+ signature;
		return urlRequest + url;
	}
	
	/**
	 * Removes every occurrence of each FILTER_STRING entry in array order; null returns null. For
	 * a|b followed by CR, LF and c, the result is abc. An exception midway is logged, and the text
	 * filtered so far is returned.
	 */
	protected static String filterString(String originalString)
	{
		String resultString = originalString;

		if (originalString != null) 
		{
			try 
			{
				for (int i = 0; i < FILTER_STRING.length; i++) 
				{
					String sFilter = FILTER_STRING[i];

					while (true) 
					{
						// originalString follows resultString after each replace, so indexOf
						// checks already filtered text. Since replace removes all matches at once,
						// the loop normally replaces once and breaks on the next check.
						int index = originalString.indexOf(sFilter);
						if (index > -1) 
						{
							resultString 		= resultString.replace(sFilter, FILTER_REPLACE);
							originalString 	= resultString;
						}
						else 
						{
							break;
						}
					}
				}
			} 
			catch (Exception e) 
			{
				Log.i(SDK_VERSION, "FilterString error !");
			}
			originalString = resultString;
		}
		return originalString;
	}
	
	/**
	 * Turns any caller value into a query value: null becomes empty, the text is filtered, then
	 * URL-encoded as UTF-8, e.g. a b|c becomes a+bc. If a step throws, a filter_ or exception_
	 * prefix marks the value instead.
	 */
	protected static String formatString(String msg)
	{
		String newMsg = msg;
		if (msg == null) 
		{
			newMsg = "";
		}
		try 
		{
			newMsg = filterString(newMsg);
		} 
		catch (Exception e) 
		{
			newMsg = "filter_" + newMsg;
		}
		try 
		{
			newMsg = URLEncoder.encode(newMsg, "utf-8");
		} catch (Exception e) 
		{
			newMsg = "exception_" + newMsg;
		}
		return newMsg;
	}
	
	/**
	 * commit writes synchronously, so the payload is on disk before the send task starts.
	 */
	protected void saveSource()
	{
		SharedPreferences sharedPref 		= _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor 	= sharedPref.edit();
		editor.putString(KEY_SOURCE, sourceInfo);
		editor.commit();
	}
	
	/**
	 * Called once the server confirms a source: drops the cached payload and sets the logged flag
	 * that checkSoureLogged reads.
	 */
	protected void removeSource()
	{
		SharedPreferences sharedPref 		= _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor 	= sharedPref.edit();
		editor.remove(KEY_SOURCE);
		editor.putBoolean(KEY_SOURCE_LOG, true);
		editor.commit();
	}

	/**
	 * A missing key means no source has been confirmed yet.
	 */
	protected boolean checkSoureLogged()
	{
		SharedPreferences sharedPref 	= _activity.getPreferences(Context.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_SOURCE_LOG, false);
	}
	
	/**
	 * A missing key counts as a first open; only firstOpenSuccess writes false.
	 */
	protected boolean checkFirstOpenApp()
	{
		SharedPreferences sharedPref 	= _activity.getPreferences(Context.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_FIRST_OPEN, true);
	}
	
	protected void firstOpenSuccess()
	{
		SharedPreferences sharedPref 		= _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor 	= sharedPref.edit();
		editor.putBoolean(KEY_FIRST_OPEN, false);
		editor.commit();
	}
	
	
	/**
	 * 999 marks a reply without a usable Result. An empty or non-JSON body throws JSONException,
	 * which is swallowed, so the reply changes nothing. Result is read as a string and parsed,
	 * e.g. {"Result":"1"} gives 1.
	 */
	protected void onResponseService(String actionType, String response)
	{
		Log.i(SDK_VERSION, "onResponseService with action " + actionType + " : " + response);
		JSONObject jObj 			= null;
		int result					= 999;
		try
		{
			jObj 					= new JSONObject(response);
			result					= Integer.valueOf(jObj.getString("Result"));
		}
		catch (JSONException ee)
		{
		}
		if(jObj != null && result != 999)
		{
			if(actionType.equalsIgnoreCase(ACTION_INSTALL))
			{
				if(result == 1)
				{
					firstOpenSuccess();
				}
			}
			else if(actionType.equalsIgnoreCase(ACTION_LOGIN))
			{
				// Any parsed Result starts the loop, not only 1. The Handler is created inside the
				// UI runnable, so it binds to the main looper.
				_activity.runOnUiThread ( new Runnable()
				{
					@Override
					public void run()
					{
						// Guards against starting a second alive loop when login succeeds more
						// than once. Nothing in this class sets the flag back to false after
						// construction, so one loop runs until initTracker replaces the instance.
						if(!_isStartAliveLog)
						{
							Log.i(SDK_VERSION, "start log alive");
							_runnableAlive = new Runnable()
							{
								@Override
								public void run()
								{
									sendLogAlive();
									// Reposts itself after each tick with a freshly read interval,
									// so the loop runs until its callbacks are removed.
									_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
								}
							};
							_handlerAlive = new Handler();
							
							_isStartAliveLog = true;
							// The first ping waits one full interval.
							_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
						}
					}
				});
			}
			else if(actionType.equalsIgnoreCase(ACTION_SOURCE))
			{
				if(result == 1)
				{
					removeSource();
				}
			}
		}
	}
	
	/**
	 * Returns the parsed Result, or 0 when the body is not JSON or has no Result key.
	 */
	protected int resultCodeResponse(String response)
	{
		try
		{
			JSONObject jObj = new JSONObject(response);
			if(jObj.has("Result"))
			{
				return Integer.valueOf(jObj.getString("Result"));
			}
		}
		catch (JSONException ee)
		{
			return 0;
		}
		return 0;
	}
	
	/**
	 * One-shot task: doInBackground fetches the URL with a GET, and onPostExecute passes the body
	 * and action name to onResponseService on the UI thread.
	 */
	private class TrackerServices extends AsyncTask<String, Void, String>
	{
		private String actionType = "";
		@Override
		protected String doInBackground(String ... params)
		{
			String result 	= "";
			String url 		= "";
			try
			{
				// Missing params fall back to an empty URL and action; an empty URL makes new URL
				// throw, which is caught, so the task returns an empty body.
				url 		= params[0];
			}
			catch (Exception e) 
			{
			}
			try
			{
				actionType 	= params[1];
			}
			catch (Exception e) 
			{
				actionType	= "";
			}
			Log.i(SDK_VERSION, "TrackerService URL : " + url);
			try
			{
				URL myUrl = new URL(url);
				HttpURLConnection connection = (HttpURLConnection)myUrl.openConnection();
				connection.setRequestMethod("GET");
				// Ten-second connect and read timeouts. Any exception, including the one
				// getInputStream throws on an error status, leaves the result empty.
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(10000);
				connection.connect();
				InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
				BufferedReader reader = new BufferedReader(streamReader);
				StringBuilder stringBuilder = new StringBuilder();
				String inputLine = "";
				// Lines are joined without separators, so a multi-line JSON body still parses.
				while ((inputLine = reader.readLine()) != null)
				{
					stringBuilder.append(inputLine);
				}
				//Close our InputStream and Buffered reader
				reader.close();
				streamReader.close();
				result = stringBuilder.toString();

			}catch(Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String response)
		{
			super.onPostExecute(response);
			// Goes through _inst, the current shared instance, not necessarily the one that
			// started the task.
			_inst.onResponseService(actionType, response);
		}
	}
	
	// Get AAID
	private void getAAID()
	{
		// Cleared first, so URLs built before the lookup finishes send an empty value.
		AAIDorIDFV = "";
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				AdvertisingIdClient.Info idInfo = null;
				try
				{
					// A blocking Play services call, hence the background thread. On a caught
					// failure idInfo stays null, the NullPointerException below is caught too, and
					// the result is empty.
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					e.printStackTrace();
				}
				catch (GooglePlayServicesRepairableException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				String advertId = "";
				try{
					advertId = idInfo.getId();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				
				return advertId;
			}
			
			@Override
			protected void onPostExecute(String advertId)
			{
				Log.i(SDK_VERSION, "AAID : " + advertId);
				String sAA 		= "";
				try
				{
					// If encoding throws, sAA stays empty.
					sAA = URLEncoder.encode(advertId, "utf-8");
				}
				catch (Exception e)
				{
				}
				setAAID(sAA);
			}
		};
		task.execute();
	}
	
	/**
	 * Test mode only: removes the source payload, the first-open flag and the logged flag, so the
	 * next sendTracking sends INSTALL again and new sources are accepted. No try block, so without
	 * an instance the exception reaches the caller.
	 */
	public static void clearCache()
	{
		if(_inst._testSDK)
		{
			SharedPreferences sharedPref 		= _inst._activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor 	= sharedPref.edit();
			editor.remove(KEY_SOURCE);
			editor.remove(KEY_FIRST_OPEN);
			editor.remove(KEY_SOURCE_LOG);
			editor.commit();
		}
	}
}
