/*
 * Tests push handling. For registration, the app starts NCSGcmRegistrationIntentService once
 * content is shown, and the test runs its onHandleIntent directly, then reads the results from the
 * ncsGCM preferences and the server's token list. It registers again only after three weeks or a
 * version change, and a refused registration is not marked done. For messages,
 * NCSGcmListenerService posts notifications with cycling ids, wakes the screen and sets the
 * force-refresh flag, which makes the latest list reload on resume.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Push registration after the first content display, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {
	private Intent registrationStarted() {
		// getNextStartedService removes the recorded intent, so each call checks a further start.
		Intent intent = shadowOf(NCSApp.getInstance()).getNextStartedService();
		assertEquals(NCSGcmRegistrationIntentService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private SharedPreferences register(Intent intent) {
		// onHandleIntent runs on the calling thread, so registration has finished when this
		// returns.
		Robolectric.buildService(NCSGcmRegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
		return NCSApp.getInstance().getSharedPreferences("ncsGCM", Context.MODE_PRIVATE);
	}

	@Test
	public void tokenIsRegisteredAfterTheFirstContentDisplay() throws Exception {
		startAppToMenu();
		SharedPreferences gcm = register(registrationStarted());
		assertEquals(1, server.tokens.size());
		// The token the server received is the one stored.
		assertEquals(server.tokens.get(0), gcm.getString("gcmToken", ""));
		assertTrue(gcm.getBoolean("GCMRegDone", false));
		assertEquals("1.0", gcm.getString("appVer", ""));
		String sent = server.requests.get(server.requests.size() - 1);
		// The logged request is host and path with the token as t, followed by the user agent and
		// the referer.
		assertTrue(sent, sent.startsWith("gcm.motorgallery.example/gcm64472.xml?t=" + server.tokens.get(0) + " | NCS/1.0 | http://www.autogallery.example/"));
	}

	@Test
	public void registersAgainAfterThreeWeeksOrAVersionChangeOnly() throws Exception {
		startAppToMenu();
		Intent intent = registrationStarted();
		SharedPreferences gcm = register(intent);
		// Registering again with up-to-date state sends nothing.
		register(intent);
		assertEquals(1, server.tokens.size());

		// ln is set back 22 days, past the three-week limit, so the next run registers again and
		// gets a new token.
		gcm.edit().putLong("ln", System.currentTimeMillis() - 22L * 24 * 3600 * 1000).commit();
		register(intent);
		assertEquals(2, server.tokens.size());
		assertNotEquals(server.tokens.get(0), server.tokens.get(1));

		// A stored version that differs from the app's also triggers registration, and the new
		// token replaces the old one.
		gcm.edit().putString("appVer", "0.9").commit();
		register(intent);
		assertEquals(3, server.tokens.size());
		assertEquals(server.tokens.get(2), gcm.getString("gcmToken", ""));
	}

	@Test
	public void refusedRegistrationIsNotDoneAndIsTriedAgain() throws Exception {
		startAppToMenu();
		Intent intent = registrationStarted();
		server.refuseRegistrations = true;
		SharedPreferences gcm = register(intent);
		// The default of true would make this assertion fail if the key were missing, so it checks
		// that GCMRegDone was stored as false.
		assertFalse(gcm.getBoolean("GCMRegDone", true));
		server.refuseRegistrations = false;
		register(intent);
		assertTrue(gcm.getBoolean("GCMRegDone", false));
		assertEquals(gcm.getString("gcmToken", ""), server.tokens.get(0));
	}

	@Test
	public void tokenRefreshStartsRegistration() throws Exception {
		// A token refresh reaching NCSInstanceIDListenerService must start the registration
		// service.
		Robolectric.buildService(NCSInstanceIDListenerService.class).create().startCommand(0, 1);
		registrationStarted();
	}

	private void push(String message) {
		// Every push carries the same from extra, and message is left out when null.
		Intent intent = new Intent().putExtra("from", "640472000001");
		if (message != null) {
			intent.putExtra("message", message);
		}
		Robolectric.buildService(NCSGcmListenerService.class, intent).create().startCommand(0, 1);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) NCSApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void messagesPostNotificationsWithCyclingIdsAndWakeTheScreen() throws Exception {
		// Four messages give three notifications: they use ids 1, 2 and 3, and the fourth reuses
		// id 1 and replaces its text.
		for (int i = 1; i <= 4; i++) {
			push("New cars " + i);
		}
		assertEquals(3, notifications().size());
		assertEquals("New cars 4", shadowOf(notifications().getNotification(1)).getContentText().toString());
		assertEquals("New cars 2", shadowOf(notifications().getNotification(2)).getContentText().toString());
		assertEquals("New cars 3", shadowOf(notifications().getNotification(3)).getContentText().toString());
		// Posting a notification takes the screen-wake lock from WakeLockHelper.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(NCSApp.isForceRefresh());

		// A tap on one notification leaves the others able to open the app.
		notifications().getNotification(2).contentIntent.send();
		// The two activity starts are read back in order from the application's recorded starts.
		notifications().getNotification(3).contentIntent.send();
		assertEquals(NCSMainActivity.class.getName(), shadowOf(NCSApp.getInstance()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(NCSMainActivity.class.getName(), shadowOf(NCSApp.getInstance()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void messageWithoutTextPostsNothingButForcesRefresh() throws Exception {
		push(null);
		// A message without text posts no notification and takes no wake lock, but still sets the
		// refresh flag.
		assertEquals(0, notifications().size());
		assertNull(ShadowPowerManager.getLatestWakeLock());
		assertTrue(NCSApp.isForceRefresh());
	}

	@Test
	public void latestReloadsPastItsCacheOnResumeAfterAMessage() throws Exception {
		startAppToMenu();
		openMenu(0);
		waitFor("the latest models", () -> screenText().contains("BMW, 2017"));
		// The message arrives while the activity is paused.
		controller.pause();
		push("New cars");
		assertEquals(1, notifications().size());
		controller.resume();
		// The flag is cleared once the forced reload has run.
		waitFor("the refresh", () -> !NCSApp.isForceRefresh());
		// Two requests for the latest list, the first load and the forced one, even though a
		// cached copy exists.
		assertEquals(2, server.requests.stream().filter(r -> r.startsWith("core.autogallery.example/latest64472.xml")).count());
		// Resuming also removes the posted notification.
		assertEquals(0, notifications().size());
	}
}
