/*
 * Checks how GCMIntentService turns the extras of a push message into a notification or a pending
 * in-app alert. Messages arrive either through the broadcast path, where the receiver starts the
 * service and Harness runs it, or straight through onMessage. The notification's tap intent shows
 * where it leads: MainActivity by default, a market or web address when one is given, and
 * MainActivity again when run is set. An alert message sets static fields for the engine and posts
 * no notification, and a message without text posts nothing.
 */
package com.landevel.AnomalyWarzoneEarthHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.Game11Bits.Harness;
import com.android.Game11Bits.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built once per test and passed as its own Context to onMessage.
	 */
	private final GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();

	/**
	 * Takes the extras as name, value pairs, so the count must be even.
	 */
	private static Intent push(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** What a tap on the notification opens. */
	private static Intent tap(Notification notification) {
		// A PendingIntent may hold several intents; the last one is the screen the tap shows.
		Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
		return intents[intents.length - 1];
	}

	@Test
	public void aPushMessageBecomesANotificationThatRunsTheApp() throws Exception {
		app.sendBroadcast(push("text", "Hello").setPackage(app.getPackageName()).addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Harness.runService(shadowOf(app).getNextStartedService());

		Notification notification = notifications().get(0);
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(), tap(notification).getComponent().getClassName());
		// Auto-cancel removes the notification when it is tapped.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public void marketAndUrlOpenTheirAddressWithItsScheme() {
		service.onMessage(service, push("text", "a", "bar", "1", "market", "details?id=game", "url", "example.org"));
		// market takes precedence over url and gets the market: scheme.
		assertEquals("market://details?id=game", tap(notifications().get(0)).getDataString());

		service.onMessage(service, push("text", "b", "url", "example.org"));
		assertEquals("http://example.org", tap(notifications().get(0)).getDataString());

		service.onMessage(service, push("text", "c", "url", "https://example.org/x"));
		assertEquals("https://example.org/x", tap(notifications().get(0)).getDataString());

		service.onMessage(service, push("text", "d", "run", "1", "url", "example.org"));
		// With run set the tap opens the app, even when a url is given.
		assertEquals(MainActivity.class.getName(), tap(notifications().get(0)).getComponent().getClassName());
	}

	@Test
	public void anAlertIsKeptForTheEngineWithoutANotification() {
		service.onMessage(service, push("text", "Sale", "alert", "1", "url", "example.org"));

		assertTrue(GCMIntentService.alertPending);
		assertEquals("Sale", GCMIntentService.alertText);
		assertEquals("http://example.org", GCMIntentService.alertUrl);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void noTextMeansNothing() {
		service.onMessage(service, push("text", "Sale", "alert", "1"));
		// The first message sets the alert pending; this one, with empty text, leaves it false.
		service.onMessage(service, push("text", "", "alert", "1"));
		assertFalse(GCMIntentService.alertPending);
		// No text extra at all: neither an alert nor a notification.
		service.onMessage(service, push("bar", "1"));

		assertTrue(notifications().isEmpty());
	}
}
