/*
 * Drives the updater's version check against a local HTTPS server and checks the offer dialog it
 * shows, the choice it writes to the UPDATE file in the app's files folder, and the query it
 * sends. setUp makes a key pair once per process with keytool and points the default trust store
 * at it. It then starts a fresh server on port 443 whose single handler records the raw query,
 * sends back the current reply field and raises the request counter last. check sets that reply,
 * starts a check, and waits first for the counter to move and then for a dialog.
 */
package com.alralor.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.android.Game11Bits.Harness;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

/** The update server answers on this machine (stubs/hosts), over HTTPS with a certificate made here. */
@RunWith(HttpClientTestRunner.class)
public class AlraLorUpdaterTest {

	private static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * Raised after the reply has gone out, so a count above the one taken before a check means the
	 * server has answered that check; one test also compares it with the number of checks that
	 * reached the network.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Body for the next request; volatile because the server's handler thread reads it while the
	 * test thread sets it.
	 */
	private volatile String reply;
	/**
	 * Raw, still URL-encoded query of the last request, written on the server thread.
	 */
	private volatile String query;
	private HttpsServer server;
	private Activity activity;

	/** The server's key and certificate, made once: the client's trust store is read once. */
	private static File keys;

	@Before
	public void setUp() throws Exception {
		// keys is static and the trust store properties are set only once, so the key store is
		// made for the first test and reused by the rest.
		if (keys == null) {
			keys = File.createTempFile("updates", ".p12");
			// createTempFile leaves an empty file behind; deleting it lets keytool write a new key
			// store at that path.
			keys.delete();
			// Runs keytool from the running JDK and waits for it to end; the certificate names one
			// host both as subject and as DNS alternative name, so a client that checks host names
			// can match it.
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
					"-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "updates", "-keyalg", "RSA",
					"-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example", "-validity", "2").inheritIO().start().waitFor();
			// Makes the certificate made here the default trust anchor of this JVM, so clients
			// that use the default trust settings trust the server.
			System.setProperty("javax.net.ssl.trustStore", keys.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, PASSWORD);
		// Null trust managers and a null random source take the defaults; the server needs only
		// its own key.
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		// Loopback only, on 443, the default HTTPS port, so a URL without a port reaches it;
		// backlog 0 takes the system default.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Only the version-check path is served; any other path gets the server's own 404.
		server.createContext("/androidapp/v1/version_check", exchange -> {
			query = exchange.getRequestURI().getRawQuery();
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			// Counted after close, so the wait in check ends only once the reply has been sent.
			requests.incrementAndGet();
		});
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Checks for an update with the server's reply, and returns the offer, or null when none came. */
	private AlertDialog check(String serverReply) throws InterruptedException {
		reply = serverReply;
		int before = requests.get();
		new AlraLorUpdater(activity).checkForUpdate();
		// Waits until the server has seen this check before looking for a dialog; if no request
		// comes, waitFor fails the test.
		Harness.waitFor(() -> requests.get() > before);
		// Up to 25 rounds of 20 ms, about half a second, idling the main looper so the dialog
		// posted from the background gets shown; a reply that gives no dialog ends in null.
		for (int i = 0; i < 25 && Harness.dialog() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (AlertDialog) Harness.dialog();
	}

	private String updateFile() throws Exception {
		File file = new File(activity.getFilesDir(), "UPDATE");
		// Null means no choice has been stored yet.
		return file.exists() ? Files.readString(file.toPath()) : null;
	}

	private static final String VERSION_2 = "{\"latest_version_name\": \"2.0\", \"url\": \"https://example.org/game\"}";

	@Test
	public void installNowOpensTheUpdateAndTheSameVersionIsNotOfferedAgain() throws Exception {
		AlertDialog offer = check(VERSION_2);
		assertArrayEquals(new CharSequence[] {"Install now", "Ask me later", "Skip this update", "Never ask again"},
				shadowOf(offer).getItems());
		shadowOf(offer).clickOnItem(0);

		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.org/game", opened.getDataString());
		assertEquals("2.0", updateFile());
		assertFalse(offer.isShowing());
		// With 2.0 now stored, the same reply shows no offer.
		assertNull(check(VERSION_2));
	}

	@Test
	public void laterSkipAndNeverAreRemembered() throws Exception {
		// Ask me later stores nothing, so the same version can be offered again.
		shadowOf(check(VERSION_2)).clickOnItem(1);
		assertNull(updateFile());

		// Skip this update stores the version, as Install now does, but opens nothing.
		shadowOf(check(VERSION_2)).clickOnItem(2);
		assertEquals("2.0", updateFile());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Never ask again stores OPT_OUT in place of a version.
		shadowOf(check("{\"latest_version_name\": \"3.0\", \"url\": \"https://example.org/game\"}")).clickOnItem(3);
		assertEquals("OPT_OUT", updateFile());
		// After opting out the check sends no request: the count stays at the three made through
		// check.
		new AlraLorUpdater(activity).checkForUpdate();
		Thread.sleep(300);
		assertEquals(3, requests.get());
	}

	@Test
	public void theServerGetsEachParameterByName() throws Exception {
		ShadowBuild.setModel("Nexus 5");
		check(VERSION_2);
		// The parameters come in this order, with the space encoded as a plus; the os value is not
		// checked.
		assertTrue(query, query.startsWith("model=Nexus+5&app=com.landevel.AnomalyWarzoneEarthHD&app_version=1.0&app_version_code=1&os="));
	}

	@Test
	public void aReplyThatIsNotJsonShowsNothing() throws Exception {
		assertNull(check("<html>busy</html>"));
	}
}
