/*
 * Checks MainActivity, which runs the Loader, Video and Game stages in turn and registers for push
 * messages. A stage reports its end through the static OnChildActivityFinished, and MainActivity
 * starts the next stage on its next resume; an end reported as false finishes it instead. With the
 * Google services package installed, creating it starts the REGISTER service. The registration
 * reply is handled by a service that sends the token to a local push server on port 8080, and a
 * later start sends the stored id again without registering.
 */
package com.android.Game11Bits;

import static com.android.Game11Bits.Harness.quitRequested;
import static com.android.Game11Bits.Harness.runService;
import static com.android.Game11Bits.Harness.serve;
import static com.android.Game11Bits.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Harness.reset();
	}

	/**
	 * Class name of the next activity this one started, taken off the shadow's list.
	 */
	private String nextStage(MainActivity main) {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void launchStartsTheLoader() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(LoaderActivity.class.getName(), nextStage(main));
	}

	@Test
	public void aPhoneWithoutGooglesServicesStartsWithoutPushMessages() {
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(LoaderActivity.class.getName(), nextStage(main));
		// Without the package no REGISTER service is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void sequencedEndsRunLoadingVideoGameAndResumeClearsThePush() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(LoaderActivity.class.getName(), nextStage(main.get()));
		// true marks an end in sequence; the next stage starts on the following resume, hence
		// pause and then resume.
		MainActivity.OnChildActivityFinished(true);
		main.pause().resume();
		assertEquals(VideoActivity.class.getName(), nextStage(main.get()));
		MainActivity.OnChildActivityFinished(true);
		main.pause().resume();
		assertEquals(GameActivity.class.getName(), nextStage(main.get()));

		// Drops the REGISTER start, so the next started service is the push handler.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("text", "Hello"));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver only starts the service; running that service posts the notification.
		runService(shadowOf(app).getNextStartedService());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		MainActivity.OnChildActivityFinished(true);
		main.pause().resume();
		// After Game ends, Game is started again, and the same resume clears the notification.
		assertEquals(GameActivity.class.getName(), nextStage(main.get()));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void anUnsequencedEndQuits() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Takes the loader start off the list, so the check below sees only what the unsequenced
		// end starts.
		shadowOf(main.get()).getNextStartedActivity();
		MainActivity.OnChildActivityFinished(false);
		main.pause().resume();

		assertTrue(main.get().isFinishing());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		// Finishing here is not a quit request.
		assertEquals(false, quitRequested());
	}

	@Test
	public void theTokenReachesThePushServerAndAStoredIdIsSentAgain() throws Exception {
		// Thread-safe list, because the handler adds to it on the server's thread while the test
		// reads it.
		List<String> queries = new CopyOnWriteArrayList<>();
		HttpServer server = serve(8080, exchange -> {
			queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			Intent register = shadowOf(app).getNextStartedService();
			assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());

			// Google's service answers
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
					.addCategory(app.getPackageName()).putExtra("registration_id", "abc"));
			shadowOf(Looper.getMainLooper()).idle();
			runService(shadowOf(app).getNextStartedService());
			// token2 is the MD5 of this text in uppercase hex, padded to 32 digits by %032X; the
			// sign 1 makes BigInteger read the digest as positive.
			byte[] md5 = MessageDigest.getInstance("MD5").digest("ABCTOKEN_SUFFIX_PLACEHOLDER".getBytes("US-ASCII"));
			String expected = "/xray/DeviceHandlerServlet?token1=abc&token2=" + String.format("%032X", new BigInteger(1, md5))
					+ "&x=3&gtag=awe&gver=0";
			assertEquals(List.of(expected), queries);

			// A second start finds the stored id: no REGISTER this time, but the same query is
			// sent again in the background, hence the wait.
			Robolectric.buildActivity(MainActivity.class).setup();
			assertNull(shadowOf(app).getNextStartedService());
			waitFor(() -> queries.size() == 2);
			assertEquals(expected, queries.get(1));
		} finally {
			server.stop(0);
		}
	}
}
