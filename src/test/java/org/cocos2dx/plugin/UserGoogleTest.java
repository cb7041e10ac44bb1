/*
 * Robolectric tests of UserGoogle's sign-in as the game sees it, each starting GameActivity, which
 * also starts the tracker against a local TrackingServer. Results are read from the last
 * UserWrapper log line, UserGoogle code N: payload, where 0 carries the token, 1 a JSON error and
 * 2 an empty signed-out report. The GoogleApiClient in use answers connect on the main looper from
 * the account recorded by GoogleApiClient.pickAccount, so tests idle the looper after each step
 * and pick an account before answering the chooser.
 */
package org.cocos2dx.plugin;

import static example.ExampleRun.ACCOUNT;
import static example.ExampleRun.addGoogleAccount;
import static example.ExampleRun.pumpUntil;
import static example.ExampleRun.trackerResponses;
import static example.ExampleRun.userResults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import example.GameActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class UserGoogleTest {
	private static final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS};
	private TrackingServer server;
	/**
	 * Saved in setUp and restored in tearDown, because one test switches the default locale to
	 * Vietnamese to check the dialog text.
	 */
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		// The example Activity starts the tracker too.
		server = TrackingServer.start();
		locale = Locale.getDefault();
	}

	@After
	public void tearDown() throws Exception {
		Locale.setDefault(locale);
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
	}

	/**
	 * Needs at least one UserWrapper line; with none, get(-1) throws.
	 */
	private static String lastResult() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UserWrapper");
		return logs.get(logs.size() - 1).msg;
	}

	/** The game starts and the plug-in's silent connect has answered. */
	private static GameActivity startGame() throws Exception {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		idle();
		return game;
	}

	/** The account chooser the plug-in started, answered with resultCode. */
	private static void answerChooser(GameActivity game, int resultCode, Intent data) {
		ShadowActivity.IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
		// 100001 is the request code UserGoogle started the chooser with; the result goes back
		// under it through the Activity's onActivityResult.
		assertEquals(100001, chooser.requestCode);
		shadowOf(game).receiveResult(chooser.intent, resultCode, data);
	}

	private static void signIn(GameActivity game) throws Exception {
		// Counting from the results so far makes the wait stop at this sign-in's own result,
		// whatever the start reported.
		int before = userResults();
		game.userGoogle.login();
		idle();
		answerChooser(game, Activity.RESULT_OK, GoogleApiClient.pickAccount(game, ACCOUNT));
		pumpUntil(() -> userResults() == before + 1);
	}

	@Test
	public void creationWithNoPickedAccountReportsCode2() throws Exception {
		addGoogleAccount();
		startGame();
		// An account exists but none was picked, so the silent connect fails; a failure the person
		// did not start is reported as code 2 with no payload.
		assertEquals(1, userResults());
		assertEquals("UserGoogle code 2: ", lastResult());
	}

	@Test
	public void loginWithPermissionGivesToken() throws Exception {
		String token = addGoogleAccount();
		grant();
		GameActivity game = startGame();
		signIn(game);
		// The code 0 payload is the token stored for TOKEN_SCOPE, fetched off the main thread,
		// hence pumpUntil rather than idle.
		assertEquals("UserGoogle code 0: " + token, lastResult());
		assertNotEquals("", game.userGoogle.getUserID());
		assertNotEquals("null", game.userGoogle.getUserID());
		assertTrue(game.userGoogle.isLogined());
	}

	@Test
	public void loginAsksForPermission() throws Exception {
		addGoogleAccount();
		GameActivity game = startGame();
		game.userGoogle.login();
		// Without the permission, login requests GET_ACCOUNTS under 1302 instead of connecting; a
		// denial reports code 1, and a grant goes on to the chooser.
		assertEquals(1302, shadowOf(game).getLastRequestedPermission().requestCode);
		game.onRequestPermissionsResult(1302, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("UserGoogle code 1: {\"error\":\"User canceled permission!\"}", lastResult());
		grant();
		game.onRequestPermissionsResult(1302, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
		idle();
		answerChooser(game, Activity.RESULT_OK, GoogleApiClient.pickAccount(game, ACCOUNT));
		pumpUntil(() -> lastResult().startsWith("UserGoogle code 0: "));
	}

	@Test
	public void rationaleDialogAfterDenial() throws Exception {
		addGoogleAccount();
		GameActivity game = startGame();
		// When the rationale should be shown, login opens a dialog before any request, and its
		// negative button reports code 1.
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
		game.userGoogle.login();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Allow application to access your contacts.This allows it to login Google Acount!",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("UserGoogle code 1: {\"error\":\"User click cancelled permission!\"}", lastResult());

		// The dialog's texts follow the default locale; under vi they are Vietnamese, and the
		// permission is requested only once the positive button is clicked.
		Locale.setDefault(new Locale("vi"));
		game.userGoogle.login();
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tài khoản Google", shadowOf(dialog).getTitle().toString());
		assertEquals("Đồng ý", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertNull(shadowOf(game).getLastRequestedPermission());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1302, shadowOf(game).getLastRequestedPermission().requestCode);
	}

	@Test
	public void resolutionCancelledOrFailed() throws Exception {
		addGoogleAccount();
		grant();
		GameActivity game = startGame();
		game.userGoogle.login();
		idle();
		// A cancelled chooser reports User cancelled!, any other result code other than OK is put
		// into the error text, and nothing is signed in.
		answerChooser(game, Activity.RESULT_CANCELED, null);
		assertEquals("UserGoogle code 1: {\"error\":\"User cancelled!\"}", lastResult());
		game.userGoogle.login();
		idle();
		answerChooser(game, 5, null);
		assertEquals("UserGoogle code 1: {\"error\":\"Login failed: 5\"}", lastResult());
		assertFalse(game.userGoogle.isLogined());
	}

	@Test
	public void failureWithoutResolutionShowsErrorDialog() throws Exception {
		grant();
		GameActivity game = startGame();
		game.userGoogle.login();
		idle();
		// With no Google account on the device the failure has no resolution: login reports code 1
		// with the failure's message and shows the error dialog for code 17.
		assertEquals("UserGoogle code 1: {\"error\":\"onConnectionFailed: No Google account on this device\"}", lastResult());
		assertEquals("Google sign-in error 17: SIGN_IN_FAILED",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void logoutWhenConnected() throws Exception {
		addGoogleAccount();
		grant();
		GameActivity game = startGame();
		signIn(game);
		// logout signs out and reports code 2 with an empty payload, the same shape as a silent
		// failure.
		game.userGoogle.logout();
		idle();
		assertFalse(game.userGoogle.isLogined());
		assertEquals("UserGoogle code 2: ", lastResult());
	}

	@Test
	public void activityEventsReachThePlugin() throws Exception {
		addGoogleAccount();
		// Picking before the start lets the silent connect succeed, so the game begins signed in.
		GoogleApiClient.pickAccount(RuntimeEnvironment.getApplication(), ACCOUNT);
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		idle();
		GameActivity game = controller.get();
		assertTrue(game.userGoogle.isLogined());
		// Removing the account changes nothing until a pause and resume; the connect that follows
		// then fails for lack of an account, and this is reported as code 2 because the person did
		// not start it.
		AccountManager.get(game).removeAccountExplicitly(new Account(ACCOUNT, GoogleApiClient.ACCOUNT_TYPE));
		assertTrue(game.userGoogle.isLogined());
		controller.pause().resume();
		idle();
		assertFalse(game.userGoogle.isLogined());
		assertEquals("UserGoogle code 2: ", lastResult());

		// With the account back and the pick still recorded, the next pause and resume sign in
		// again; destroy signs out at once, with no idling.
		addGoogleAccount();
		controller.pause().resume();
		idle();
		assertTrue(game.userGoogle.isLogined());
		controller.pause().stop().destroy();
		assertFalse(game.userGoogle.isLogined());
		// onConnectionSuspended reports code 1 with the cause number in the error.
		game.userGoogle.onConnectionSuspended(1);
		assertEquals("UserGoogle code 1: {\"error\":\"on Connection Suspended: 1\"}", lastResult());
	}

	@Test
	public void savedStateBringsSignInBack() throws Exception {
		String token = addGoogleAccount();
		grant();
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		pumpUntil(() -> trackerResponses() == 1);
		controller.get().userGoogle.login();
		// runOneTask runs only the connect that login posted, so the sign-in is still waiting for
		// its chooser when the state is saved.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Bundle saved = new Bundle();
		controller.pause().stop().saveInstanceState(saved).destroy();

		// Created from the saved Bundle, the new plug-in carries on the sign-in: its connect leads
		// to the chooser, and a pick gives code 0 with the token.
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup(saved).get();
		idle();
		answerChooser(game, Activity.RESULT_OK, GoogleApiClient.pickAccount(game, ACCOUNT));
		pumpUntil(() -> lastResult().equals("UserGoogle code 0: " + token));
	}

	@Test
	public void serverAuthCodeRequiredOnlyAfterRestore() throws Exception {
		Bundle saved = new Bundle();
		// codeRequired is the saved-state key UserGoogle restores. When it is set, the first check
		// asks for the profile scope, an upload is refused, and a later check asks for nothing.
		saved.putBoolean("codeRequired", true);
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup(saved).get();
		GoogleApiClient.ServerAuthCodeCallbacks.CheckResult result =
				game.userGoogle.onCheckServerAuthorization("id", Collections.<Scope>emptySet());
		assertTrue(result.isAuthRequired());
		assertEquals(Collections.singleton(new Scope(Scopes.PROFILE)), result.getRequiredScopes());
		assertFalse(game.userGoogle.onUploadServerAuthCode("id", "code"));
		assertFalse(game.userGoogle.onCheckServerAuthorization("id", Collections.<Scope>emptySet()).isAuthRequired());
	}
}
