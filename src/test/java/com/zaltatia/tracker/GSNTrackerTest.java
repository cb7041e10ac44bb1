/*
 * Robolectric tests that drive GSNTracker through GameActivity.onCreate and direct static calls,
 * against a local TrackingServer that records each request's action, host, path, form fields and
 * the body it answered. await(n) pumps the main looper until the tracker has logged its n-th
 * answer, then returns the n-th recorded request, so each test reads requests in send order. A
 * call that sends nothing shows up as the next answered request being a later one. Tracker state
 * set by one start(), such as a confirmed INSTALL, carries into the next start() within a test.
 */
package com.zaltatia.tracker;

import static example.ExampleRun.pumpUntil;
import static example.ExampleRun.trackerResponses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import example.GameActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TrackingServer;
import standin.TrackingServer.Request;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest {
	/**
	 * Body of an answer the tracker counts as confirmed; the last test shows that Result 0 answers
	 * leave INSTALL and SOURCE to be sent again.
	 */
	private static final String RESULT_1 = "{\"Result\":\"1\"}";
	private TrackingServer server;

	@Before
	public void setUp() throws Exception {
		server = TrackingServer.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** A game start: the example Activity's onCreate inits the tracker and calls sendTracking. */
	private void start() {
		Robolectric.buildActivity(GameActivity.class).setup();
	}

	/** Waits until the tracker has handled n answers in all; returns the n-th request the server got. */
	private Request await(int n) throws InterruptedException {
		// Failed answers count too, so n also covers requests the server never got; index n-1 only
		// lines up while every request reached this server.
		pumpUntil(() -> trackerResponses() >= n);
		return server.requests.get(n - 1);
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Request r : server.requests) {
			actions.add(r.action);
		}
		return actions;
	}

	@Test
	public void firstOpenSendsInstallThenActive() throws Exception {
		start();
		Request install = await(1);
		assertEquals("INSTALL", install.action);
		assertTrue(install.fields.get("deviceinfo").contains("\"DeviceModel\":\"robolectric_robolectric\""));
		assertEquals(RESULT_1, install.body);
		// A second start on the same device sends ACTIVE, not INSTALL, because the first INSTALL
		// was answered with Result 1.
		start();
		assertEquals("ACTIVE", await(2).action);
	}

	@Test
	public void regionChoosesHostAndDebugPath() throws Exception {
		start();
		// GameActivity turns test mode on, so the first request goes to the test host.
		assertEquals("203.0.113.28", await(1).host);
		// Each changeLocalURL applies to the requests after it, and the later setTestSDK(true)
		// brings the test host back, so whichever of the two came last picks the host.
		GSNTracker.changeLocalURL(GSNTracker.LOCAL_SEA);
		GSNTracker.activeGame("examplegame", "1.0");
		GSNTracker.changeLocalURL(GSNTracker.LOCAL_INDIA);
		GSNTracker.logLoadStart();
		GSNTracker.changeLocalURL(GSNTracker.LOCAL_VIETNAM);
		GSNTracker.activeGame("examplegame", "1.0");
		GSNTracker.setTestSDK(true);
		GSNTracker.logLoadStart();
		await(5);
		// Client calls such as activeGame use PATH_CLIENT and log calls use PATH_DEBUG, on
		// whichever host is current; index i+1 skips the INSTALL.
		String[][] expected = {{"tracking-sea.example", TrackingServer.PATH_CLIENT},
				{"tracking-in.example", TrackingServer.PATH_DEBUG}, {"tracking.example", TrackingServer.PATH_CLIENT},
				{"203.0.113.28", TrackingServer.PATH_DEBUG}};
		for (int i = 0; i < expected.length; i++) {
			Request r = server.requests.get(i + 1);
			assertEquals(expected[i][0], r.host);
			assertEquals(expected[i][1], r.path);
			assertEquals(RESULT_1, r.body);
		}
	}

	@Test
	public void loginStartsAliveLoop() throws Exception {
		start();
		await(1);
		// The interval is in milliseconds: each idleFor of 5000 below yields exactly one ALIVE, or
		// the fifth answer would not be the ACTIVE.
		GSNTracker.setTimeAliveInterval(5000);
		GSNTracker.login("42", "google", null, "Zing Player");
		Request login = await(2);
		assertEquals("LOGIN", login.action);
		// A null open account is sent as an empty OpenAccount string.
		assertEquals("{\"AccountID\":\"42\",\"AccountType\":\"google\",\"OpenAccount\":\"\",\"ZingName\":\"Zing Player\"}",
				login.fields.get("accountinfo"));
		for (int n = 3; n <= 4; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
			Request alive = await(n);
			assertEquals("ALIVE", alive.action);
			assertEquals("Zing Player", alive.fields.get("ZingName"));
			assertEquals("42", alive.fields.get("ZingID"));
			assertEquals(RESULT_1, alive.body);
		}
		// With alive off, another 5000 ms sends nothing, so the fifth answered request is the
		// ACTIVE.
		GSNTracker.setEnableAlive(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		GSNTracker.activeGame("examplegame", "1.0");
		assertEquals("ACTIVE", await(5).action);
	}

	@Test
	public void initAgainStopsTheOldAliveLoop() throws Exception {
		start();
		GSNTracker.login("42", "google", null, "Zing Player");
		await(2);
		// The second init and login must replace the first loop: 30 s later only one ALIVE is
		// answered before the ACTIVE, where two loops would make the sixth answer an ALIVE.
		start();
		GSNTracker.login("42", "google", null, "Zing Player");
		await(4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
		assertEquals("ALIVE", await(5).action);
		GSNTracker.activeGame("examplegame", "1.0");
		assertEquals("ACTIVE", await(6).action);
	}

	@Test
	public void installSourcesCarryReferrerOnce() throws Exception {
		start();
		List<String> referrers = new ArrayList<String>();
		// Replaces the Activity's listener; it is called for every non-empty referrer, even when
		// no SOURCE goes out.
		GSNTracker.setListener(referrers::add);
		await(1);
		// An empty referrer sends nothing and never reaches the listener; ref0 then sends a
		// sourceinfo with no Type.
		GSNTracker.install("");
		GSNTracker.install("ref0");
		assertEquals("{\"Source\":\"ref0\"}", await(2).fields.get("sourceinfo"));
		// The source is already confirmed, so this FB referrer reaches the listener but sends
		// nothing: the next answer is the ACTIVE.
		GSNTracker.installSourceFB("again");
		GSNTracker.activeGame("examplegame", "1.0");
		assertEquals("ACTIVE", await(3).action);
		// clearCache works here because GameActivity set test mode; it forgets the sent source, so
		// installSource goes out again typed GG, and after the next clear installSourceFB goes out
		// typed FB.
		GSNTracker.clearCache();
		GSNTracker.installSource("ref1");
		assertEquals("{\"Type\":\"GG\",\"Source\":\"ref1\"}", await(4).fields.get("sourceinfo"));
		GSNTracker.clearCache();
		GSNTracker.installSourceFB("ref2");
		Request fb = await(5);
		assertEquals("{\"Type\":\"FB\",\"Source\":\"ref2\"}", fb.fields.get("sourceinfo"));
		assertEquals(RESULT_1, fb.body);
		assertEquals(Arrays.asList("ref0", "again", "ref1", "ref2"), referrers);
	}

	@Test
	public void activeGameAndInstallGame() throws Exception {
		start();
		await(1);
		// appname and appVersion come from the arguments, not from setAppInfo; installGame sends
		// an INSTALL even though this device's INSTALL is already confirmed.
		GSNTracker.activeGame("othergame", "2.0");
		GSNTracker.installGame("partner9", "game9", "3.0");
		Request active = await(2);
		assertEquals("othergame", active.fields.get("appname"));
		assertEquals("2.0", active.fields.get("appVersion"));
		assertEquals(RESULT_1, active.body);
		Request install = await(3);
		assertEquals("INSTALL", install.action);
		assertEquals("partner9", install.fields.get("partnerid"));
		assertEquals("game9", install.fields.get("appname"));
		assertEquals(RESULT_1, install.body);
	}

	@Test
	public void debugLogsOnlyWhileEnabledFilteredAndEncoded() throws Exception {
		start();
		await(1);
		// With logging off, logLoadStart sends nothing, so the second answer is the ACTIVE.
		GSNTracker.setEnableLog(false);
		GSNTracker.logLoadStart();
		GSNTracker.activeGame("examplegame", "1.0");
		assertEquals("ACTIVE", await(2).action);
		GSNTracker.setEnableLog(true);
		GSNTracker.logLoadStart();
		GSNTracker.logLoadSuccess(true);
		GSNTracker.logUpdateError("no\r\nspace | left");
		GSNTracker.logJSError("main.js", "7", "bad|line\n", "1.2");
		GSNTracker.logImageLoadFail("a b.png");
		GSNTracker.logLoginFail("google", "E1", "player\r", "x & y");
		await(8);
		assertEquals(Arrays.asList("INSTALL", "ACTIVE", "LOAD_START", "LOAD_SUCCESS", "UPDATE_ERROR", "JS_ERROR",
				"IMAGE_LOADFAIL", "LOGIN_FAIL"), actions());
		for (Request r : server.requests.subList(2, 8)) {
			assertEquals(TrackingServer.PATH_DEBUG, r.path);
			assertEquals(RESULT_1, r.body);
		}
		// logLoadSuccess(true) reports the Message SKIP_UPDATE.
		assertEquals("SKIP_UPDATE", server.requests.get(3).fields.get("Message"));
		// Log text loses CR, LF and the pipe sign while spaces stay, which leaves two spaces in
		// nospace  left; an ampersand survives the form encoding.
		assertEquals("nospace  left", server.requests.get(4).fields.get("ErrorMessage"));
		assertEquals("badline", server.requests.get(5).fields.get("ErrorMessage"));
		assertEquals("a b.png", server.requests.get(6).fields.get("ErrorMessage"));
		assertEquals("player", server.requests.get(7).fields.get("AccountName"));
		assertEquals("x & y", server.requests.get(7).fields.get("ErrorMessage"));
	}

	@Test
	public void clearCacheOnlyInTestMode() throws Exception {
		start();
		await(1);
		// With test mode off, clearCache keeps the cache, so the next start sends ACTIVE; that
		// start turns test mode back on, so the second clearCache empties the cache and INSTALL is
		// sent again.
		GSNTracker.setTestSDK(false);
		GSNTracker.clearCache();
		start();
		assertEquals("ACTIVE", await(2).action);
		GSNTracker.clearCache();
		start();
		assertEquals("INSTALL", await(3).action);
	}

	@Test
	public void unconfirmedInstallAndSourceAreSentAgain() throws Exception {
		// With no server, the first INSTALL and SOURCE fail; they still count as answers, hence
		// the wait for two.
		server.stop();
		start();
		GSNTracker.installSource("ref");
		pumpUntil(() -> trackerResponses() == 2);
		server = TrackingServer.start();
		// On the restarted server the next two answers carry Result 0, so INSTALL and SOURCE stay
		// unconfirmed: the next start sends both again, and the start after that sends only
		// ACTIVE.
		GSNTracker.setPartnerID("partner&1");
		GSNTracker.sendTracking();
		GSNTracker.installSource("ref");
		pumpUntil(() -> trackerResponses() == 4);
		assertEquals("{\"Result\":\"0\"}", server.requests.get(0).body);
		assertEquals("{\"Result\":\"0\"}", server.requests.get(1).body);
		start();
		pumpUntil(() -> trackerResponses() == 6);
		start();
		pumpUntil(() -> trackerResponses() == 7);
		assertEquals(Arrays.asList("INSTALL", "SOURCE", "INSTALL", "SOURCE", "ACTIVE"), actions());
		assertEquals("{\"Type\":\"GG\",\"Source\":\"ref\"}", server.requests.get(3).fields.get("sourceinfo"));
		assertEquals(RESULT_1, server.requests.get(3).body);
	}
}
