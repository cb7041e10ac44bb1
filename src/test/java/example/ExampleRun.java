/*
 * A runnable walk-through, plus the helpers the other tests share. It gives the device a Google
 * account and starts GameActivity against a local TrackingServer. It then sends each tracker call,
 * lets looper time pass for an ALIVE, signs in through the permission request and account chooser,
 * and signs out. Progress is read from Robolectric's log: trackerResponses counts the tracker's
 * answer lines, userResults counts every line UserGoogle reports under the UserWrapper tag, and
 * pumpUntil runs the main looper until a count is reached.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.zaltatia.tracker.GSNTracker;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.TrackingServer;

/**
 * The example: a game start, the tracker's jobs, and a Google sign-in played as the person would,
 * against the stand-ins. Run it with: mvn test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	public static final String ACCOUNT = "player@example.com";
	/**
	 * The scope the plug-in asks GoogleAuthUtil for; the token stored under it is what a
	 * successful sign-in reports.
	 */
	public static final String TOKEN_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	/** Gives the device a Google account holding a token for the profile scope; returns the token. */
	public static String addGoogleAccount() {
		Context app = RuntimeEnvironment.getApplication();
		Account account = new Account(ACCOUNT, GoogleApiClient.ACCOUNT_TYPE);
		// A fresh random token on every call, so a test can recognise its own token in the result.
		String token = UUID.randomUUID().toString();
		shadowOf(AccountManager.get(app)).addAccount(account);
		AccountManager.get(app).setAuthToken(account, TOKEN_SCOPE, token);
		return token;
	}

	/** Runs the main looper, as the device would, until done holds (at most 10 s). */
	public static void pumpUntil(BooleanSupplier done) throws InterruptedException {
		// 1000 rounds of idle plus a 10 ms sleep give the background token and network threads
		// real time to finish; a condition still false after that fails the test.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** How many log lines of tag start with prefix. */
	public static int logged(String tag, String prefix) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			n += item.msg.startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	public static int trackerResponses() {
		// The tracker logs under its SDK_VERSION as tag, one onResponseService line per answer,
		// failed ones included.
		return logged(GSNTracker.SDK_VERSION, "onResponseService");
	}

	public static int userResults() {
		return logged("UserWrapper", "");
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		TrackingServer server = TrackingServer.start();
		try {
			addGoogleAccount();
			GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
			// One answer for the INSTALL, and one result from the plug-in's silent connect, which
			// reports code 2 because no account is picked yet.
			pumpUntil(() -> trackerResponses() == 1 && userResults() == 1);

			GSNTracker.login("1001", "google", null, "Player One");
			GSNTracker.installSource("utm_source=example");
			GSNTracker.activeGame("examplegame", "1.0");
			GSNTracker.installGame("partner2", "othergame", "2.0");
			GSNTracker.logLoadStart();
			// The five calls above add one answer each, six in all.
			pumpUntil(() -> trackerResponses() == 6);
			// Moving the looper clock on 30 s lets the alive loop started by login send one ALIVE.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			pumpUntil(() -> trackerResponses() == 7);

			game.userGoogle.login();
			// The permission is granted before its result is delivered under 1302, the request
			// code UserGoogle asked with.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
			game.onRequestPermissionsResult(1302, new String[] {Manifest.permission.GET_ACCOUNTS},
					new int[] {PackageManager.PERMISSION_GRANTED});
			shadowOf(Looper.getMainLooper()).idle();
			Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
			// pickAccount records the choice where the plug-in's next connect finds it, and it
			// returns the chooser's RESULT_OK data.
			shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, GoogleApiClient.pickAccount(game, ACCOUNT));
			pumpUntil(() -> userResults() == 2);
			System.out.println("user id: " + game.userGoogle.getUserID());

			game.userGoogle.logout();
			pumpUntil(() -> userResults() == 3);
		} finally {
			server.stop();
		}
	}
}
