/*
 * Runs Google sign-in for the plugin layer on Android through a Google Play services
 * GoogleApiClient with the Plus API and profile scope. The constructor registers the instance with
 * GoogleWrapper and PluginWrapper, restores sign-in flags from the saved state and connects at
 * once. login makes sure GET_ACCOUNTS is granted, then sets mSignInClicked and connects.
 * Connection callbacks drive the rest: a failure during a user sign-in opens the resolution
 * activity, whose result comes back in onActivityResult, and onConnected then starts a
 * GetTokenTask. Outcomes reach the caller through UserWrapper.onActionResult: code 0 with the
 * token, code 1 with a JSON error, or code 2 with empty data.
 */
package org.cocos2dx.plugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.plugin.util.GetTokenTask;
import org.json.JSONObject;

public class UserGoogle implements InterfaceUser, PluginListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ServerAuthCodeCallbacks {
	private static final String LOG_TAG = "UserGoogle";
	/**
	 * Static, so it holds the activity of the most recently constructed instance.
	 */
	private static Activity mContext = null;
	/**
	 * Set to the newest instance; every onActionResult call reports against it.
	 */
	private static InterfaceUser mAdapter = null;
	private static boolean bDebug = true;
	/**
	 * Only this code is handled in onActivityResult.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 100001;
	private static final int REQUEST_CODE_ERROR_DIALOG = 100002;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in restoreState.
	 */
	private static final String KEY_SIGN_IN_CLICKED = "signInClicked";
	private static final String KEY_INTENT_IN_PROGRESS = "intentInProgress";
	private static final String KEY_NEW_CODE_REQUIRED = "codeRequired";
	
	private static boolean isLoggedIn = false;
	/**
	 * Filled in onGetToken; it holds the literal text "null" when the profile lookup throws.
	 */
	private static String userIdStr = "";
	/**
	 * True from a user-started login until onConnected consumes it or the resolution activity
	 * returns a non-OK result.
	 */
	private boolean mSignInClicked;
	/**
	 * True while a resolution activity is open, so onConnectionFailed does not launch a second
	 * one.
	 */
	private boolean mIntentInProgress;
	private String SCOPES = Scopes.PROFILE;
	private GoogleApiClient mGoogleApiClient = null;
	
	public String lastAccessToken = null;
	/**
	 * Read by onCheckServerAuthorization and cleared by onUploadServerAuthCode.
	 */
	private AtomicBoolean mServerAuthCodeRequired = new AtomicBoolean(false);
	
	public UserGoogle(Context context) {
		mContext = (Activity)context;		
		mAdapter = this;
		GoogleWrapper.setUserGoogle(this);
		PluginWrapper.addListener(this);
		
		mGoogleApiClient = buildGoogleApiClient(true);
		// Flags are restored before connect() so that callbacks from this first connection see a
		// sign-in or resolution that was under way before the activity was recreated.
		restoreState(GoogleWrapper.savedInstanceState);
		mGoogleApiClient.connect();
	}

	public static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	public static void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}
	
	public String getUserID() {
		return UserGoogle.userIdStr;
	}

	public Activity getActivity() {
		return mContext;
	}

	/**
	 * With no bundle, only the server-code flag is reset; the two sign-in flags keep their field
	 * defaults of false.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			mServerAuthCodeRequired.set(false);
		} else {
			mServerAuthCodeRequired.set(savedInstanceState.getBoolean(KEY_NEW_CODE_REQUIRED, false));
            mSignInClicked = savedInstanceState.getBoolean(KEY_SIGN_IN_CLICKED, false);
            mIntentInProgress = savedInstanceState.getBoolean(KEY_INTENT_IN_PROGRESS, false);
		}
	}

	/**
	 * When useProfileScope is false, the client has no Plus API or scope; the constructor always
	 * passes true.
	 */
	private GoogleApiClient buildGoogleApiClient(boolean useProfileScope) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        if (useProfileScope) {
            builder.addApi(Plus.API)
                   .addScope(new Scope(SCOPES));
        }
        return builder.build();
    }
	
	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("unused")
	@Override
	public void login() {
		// First we check if the user has granted permission to contacts. If not we cannot
		// retrieve their information.
		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			
			// Android returns true here when the user has denied the permission before, which
			// selects the explanatory dialog instead of the bare system prompt.
			boolean shouldShowRequestPermissionRationale =
					ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
							Manifest.permission.GET_ACCOUNTS);
			
			if (shouldShowRequestPermissionRationale) {
				// The user has already denied contacts permission before. Show a
				// dialog that explains the need and lets the user request the
				// permission again or cancel the login.
				final String mess = Locale.getDefault().getLanguage().compareTo("vi") == 0 ? 
						"Cấp quyền cho phép Bida truy cập vào danh bạ của bạn để đăng nhập Google thành công!" : "Allow application to access your contacts.This allows it to login Google Acount!";
						
				final String title = Locale.getDefault().getLanguage().compareTo("vi") == 0 ?
						"Tài khoản Google" : "Login Google";
				final String yes = Locale.getDefault().getLanguage().compareTo("vi") == 0 ?
						"Đồng ý" : "YES";
				final String no = Locale.getDefault().getLanguage().compareTo("vi") == 0 ?
						"Bỏ qua" : "NO";
				PluginWrapper.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// The dialog is built inside the main-thread runnable because it needs the
						// UI thread.
						AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
						dialog.setTitle(title);
						dialog.setMessage(mess)
							   .setCancelable(false)
							   .setNegativeButton(no, new DialogInterface.OnClickListener() {
								   @Override
								   public void onClick(DialogInterface dialog, int which) {
									   dialog.cancel();
									   // Cancelling ends the login with code 1 and a JSON error,
									   // and no permission request is made.
									   UserWrapper.onActionResult(mAdapter, 1, getErrorMessage("User click cancelled permission!"));
								   }
							   })
							   .setPositiveButton(yes, new DialogInterface.OnClickListener() {
								   @Override
								   public void onClick(DialogInterface dialog, int which) {
									   // Uses the same request code 1302 that
									   // onRequestPermissionsResult matches, so the grant resumes
									   // the login there.
									   ActivityCompat.requestPermissions(
												getActivity(),
												new String[] {Manifest.permission.GET_ACCOUNTS},
												1302);
								   }
							   });
						
						AlertDialog aDialog = dialog.create();
						aDialog.show();
					}
				});
				
			} else {
				// Ask Android to show the system permission dialog. The result is
				// delivered to onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
						getActivity(),
						new String[] {Manifest.permission.GET_ACCOUNTS},
						1302);
			}
		} else {
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					LogD("Start login google!");
					// The flag is set before connect() so that onConnected fetches a token, or
					// onConnectionFailed starts a resolution, instead of treating this as a
					// background connection.
					mSignInClicked = true;
					mGoogleApiClient.connect();
				}
			});
		}
	}

	@Override
	public void logout() {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleApiClient.isConnected()) {
					LogD("Logout!");
					isLoggedIn = false;
					// Clears the selected account and reconnects; it runs only while connected.
					mGoogleApiClient.clearDefaultAccountAndReconnect();
				}
			}
		});
	}

	@Override
	public boolean isLogined() {
		// The login state is the client's connection state, not the static isLoggedIn field.
		return mGoogleApiClient.isConnected();
	}
	
	public boolean isLoggedIn() {
		return mGoogleApiClient.isConnected();
	}

	@Override
	public String getSessionID() {
		return null;
	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	@Override
	public String getPluginVersion() {
		return "0.2.0";
	}

	@Override
	public String getSDKVersion() {
		return "";
	}
	
	public void setSDKVersion(String version) {
		
	}
	
	public String getAccessToken() {
		return "";
	}
	
	public String getPermissionList() {
		return "";
	}
	
	public void request(JSONObject info) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public void activateApp() {
	}

	@Override
	public void onResume() {
		// Every resume reconnects; with mSignInClicked false, a success is silent and a failure
		// reports code 2.
		mGoogleApiClient.reconnect();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
		mGoogleApiClient.disconnect();
	}
	
	private void requestGetToken() {
		try {
			// The token is requested for the signed-in account name with the profile OAuth scope,
			// and this instance is passed to the task.
			new GetTokenTask(this, Plus.AccountApi.getAccountName(mGoogleApiClient),
			        "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1302:
				try {
					boolean bSuccess = false;
					// An empty grantResults array counts as a denial and reports code 1.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						bSuccess = true;
					}
					
					if (bSuccess) {
						PluginWrapper.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								LogD("Start login google!");
								// Mirrors the granted branch of login, so the connection continues
								// as a user sign-in.
								mSignInClicked = true;
								mGoogleApiClient.connect();
							}
						});
					} else {
						UserWrapper.onActionResult(mAdapter, 1, getErrorMessage("User canceled permission!"));
					}
				} catch (Exception e) {
					// Any exception while handling the result becomes a code 1 error that carries
					// the exception message.
					UserWrapper.onActionResult(mAdapter, 1, getErrorMessage("Error when request permission: " + e.getMessage()));
				}
				break;
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		 if (outState != null) {
		    // Since the new code may be requested during the sign in flow
		    // keep the status of the new code requirement server side.
		    outState.putBoolean(KEY_NEW_CODE_REQUIRED, mServerAuthCodeRequired.get());
		    outState.putBoolean(KEY_SIGN_IN_CLICKED, mSignInClicked);
		    outState.putBoolean(KEY_INTENT_IN_PROGRESS, mIntentInProgress);
		 }
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Clearing the flag first lets a later failure start a new resolution.
		if (requestCode == REQUEST_CODE_SIGN_IN) {
            // If the error resolution was not successful we should not resolve further.
			mIntentInProgress = false;
            if (responseCode != Activity.RESULT_OK) {
                // A non-OK result ends the user sign-in, so later connection failures report code
                // 2 instead of opening another resolution.
                mSignInClicked = false;
                if (responseCode == Activity.RESULT_CANCELED) {
					UserWrapper.onActionResult(mAdapter, 1, getErrorMessage("User cancelled!"));
				} else {
					UserWrapper.onActionResult(mAdapter, 1, getErrorMessage("Login failed: " + responseCode));
				}
            } else {
            	 // If the error resolution was successful we should continue
                 // processing errors.
                if (!mGoogleApiClient.isConnected()) {
                    LogD("Previous resolution completed successfully, try connecting again");
                    // After a successful resolution, reconnecting lets onConnected run with
                    // mSignInClicked still true and fetch the token.
                    mGoogleApiClient.reconnect();
                }
            }
		}
		
		// Returns true for every request code, including codes this method does not handle, such
		// as the error-dialog code.
		return true;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// A successful connection means any resolution has finished; the token is fetched only for
		// a user-started sign-in, so connects from the constructor or onResume stay silent.
		mIntentInProgress = false;
		if (mSignInClicked) {
			requestGetToken();
			mSignInClicked = false;
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		UserWrapper.onActionResult(mAdapter, 1, getErrorMessage("on Connection Suspended: " + cause));
	}

	@Override
	public void onConnectionFailed(final ConnectionResult connectionResult) {
		// Only resolve failures of a sign in started by the user; otherwise
		// report the login as cancelled.
		if (!mIntentInProgress && mSignInClicked) {
			// A resolvable failure opens the resolution activity; its result comes back to
			// onActivityResult with REQUEST_CODE_SIGN_IN.
			if (connectionResult.hasResolution()) {
				try {
					connectionResult.startResolutionForResult(mContext, REQUEST_CODE_SIGN_IN);
					// Set only after the launch succeeds, so further failures wait for that
					// activity instead of opening another.
					mIntentInProgress = true;
                } catch (IntentSender.SendIntentException e) {
                    // The intent was canceled before it was sent.  Attempt to
                    // connect to get an up to date connection state.
                   mIntentInProgress = false;
                    Log.w(LOG_TAG, "Error sending the resolution Intent, connect() again.");
                    mGoogleApiClient.connect();
                }
			} else {
				// An unresolvable failure reports code 1 with the library's message, then shows
				// the Play services error dialog on the main thread.
				UserWrapper.onActionResult(mAdapter, 1, getErrorMessage("onConnectionFailed: " + connectionResult.getErrorMessage()));
				// Let Google Play services show a dialog for the unresolvable error.
				PluginWrapper.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						GoogleApiAvailability.getInstance().showErrorDialogFragment(mContext, connectionResult.getErrorCode(), REQUEST_CODE_ERROR_DIALOG);
					}
				});
			}
		} else {
			// Failures from background connects, or while a resolution is already open, report
			// code 2 with empty data.
			UserWrapper.onActionResult(mAdapter, 2, "");
		}
	}
	
	@Override
	public GoogleApiClient.ServerAuthCodeCallbacks.CheckResult onCheckServerAuthorization(String idToken,
			Set<Scope> scopeSet) {
		GoogleApiClient.ServerAuthCodeCallbacks.CheckResult result;
		// When the flag is set, the server must be authorized for the profile scope; otherwise no
		// new auth code is requested.
		if (mServerAuthCodeRequired.get()) {
			Set<Scope> required = new HashSet<>();
			required.add(new Scope(SCOPES));
			result = GoogleApiClient.ServerAuthCodeCallbacks.CheckResult.newAuthRequiredResult(required);
		} else {
			result = GoogleApiClient.ServerAuthCodeCallbacks.CheckResult.newAuthNotRequiredResult();
		}
		return result;
	}

	@Override
	public boolean onUploadServerAuthCode(String idToken, String serverAuthCode) {
		// After we return the server auth code we no longer need to be flagged.
		mServerAuthCodeRequired.set(false);
		// The auth code is not uploaded to a server.
		return false;
	}

	/**
	 * The token is stored even when it is null, so lastAccessToken holds the result of the last
	 * attempt.
	 */
	public void onGetToken(String token){
		LogD("onGetToken: " + token);
		lastAccessToken = token;
		if (token != null) {
			try {
				// A failed profile lookup still reports success with the token, and the user ID
				// becomes "null".
				Person plusPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
				UserGoogle.userIdStr = plusPerson.getId();
			} catch (Exception e) {
				UserGoogle.userIdStr = "null";
			}
			UserWrapper.onActionResult(mAdapter, 0, token);
		} else {
			UserWrapper.onActionResult(mAdapter, 1, getErrorMessage("Get token error!"));
		}
		
	}

	
	/**
	 * Wraps the text as a one-field JSON object; for example, "User cancelled!" becomes
	 * {"error":"User cancelled!"}.
	 */
	private String getErrorMessage(String message) {
		StringBuffer errorMessage = new StringBuffer();
		errorMessage.append("{\"error\":\"").append(message).append("\"}");
		return errorMessage.toString();
	}
	
	private native void nativeRequestCallback(int requestCode, String data, int requestSuccess);

}
