/*
 * Checks LoaderActivity, the stage that makes sure the OBB is there before the video. With a
 * full-size file it moves on at once; otherwise, once Google Play has refused, it offers a
 * download from the local server on port 8000 and shows progress. It then either moves the stage
 * to Video or asks whether to retry, cancel or quit. Each test starts from Harness.reset with the
 * stage at Loading, and latches hold a reply back so the dialogs can be worked while the download
 * hangs. Stopping the server in finally frees port 8000 for the next test.
 */
package com.android.Game11Bits;

import static com.android.Game11Bits.Harness.OBB_SIZE;
import static com.android.Game11Bits.Harness.message;
import static com.android.Game11Bits.Harness.no;
import static com.android.Game11Bits.Harness.obbFile;
import static com.android.Game11Bits.Harness.quitRequested;
import static com.android.Game11Bits.Harness.serve;
import static com.android.Game11Bits.Harness.stage;
import static com.android.Game11Bits.Harness.waitFor;
import static com.android.Game11Bits.Harness.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LoaderActivityTest {

	/**
	 * 3MB is OBB_SIZE, 3145728 bytes, as the prompt words it.
	 */
	static final String PROMPT = "The game requires to download 3MB of assets from game server. Would you like to download it now?";

	@Before
	public void setUp() {
		Harness.reset();
		Harness.stage(MainActivity.State.Loading);
	}

	/** Starts the loader with no data and answers for Google Play, which refuses. */
	private LoaderActivity promptForDownload() {
		LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		assertEquals("The game is retrieving data from Google Play... Please wait...", message());
		// One second of looper time lets the Google Play attempt give up and the prompt replace
		// the waiting message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(PROMPT, message());
		return loader;
	}

	/** A server's wait until the test lets its reply go. */
	private static void await(CountDownLatch release) {
		try {
			release.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void anObbOfExactlyObbSizeMeansTheNextStage() throws Exception {
		obbFile().getParentFile().mkdirs();
		try (RandomAccessFile obb = new RandomAccessFile(obbFile(), "rw")) {
			// One byte short counts as missing: the loader stays and prompts.
			obb.setLength(OBB_SIZE - 1);
			assertFalse(promptForDownload().isFinishing());

			// At exactly OBB_SIZE a new loader finishes during setup and moves the stage to Video,
			// with no prompt.
			obb.setLength(OBB_SIZE);
			LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
			assertTrue(loader.isFinishing());
			assertEquals(MainActivity.State.Video, stage());
		}
	}

	@Test
	public void theDownloadLandsInTheObbFolderAndMovesOn() throws Exception {
		List<String> requests = new ArrayList<>();
		HttpServer server = serve(8000, exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			// The declared length matches the body, so the whole file is sent.
			exchange.sendResponseHeaders(200, OBB_SIZE);
			exchange.getResponseBody().write(new byte[OBB_SIZE]);
			exchange.close();
		});
		try {
			LoaderActivity loader = promptForDownload();
			yes();
			waitFor(loader::isFinishing);

			// A single request, whose path is the OBB's file name under the server URL.
			assertEquals(List.of("/" + obbFile().getName()), requests);
			assertEquals(OBB_SIZE, obbFile().length());
			assertEquals(MainActivity.State.Video, stage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aLoaderMadeAgainDuringTheDownloadIsTheOneThatMovesOn() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = serve(8000, exchange -> {
			// Holds the reply back until the test has recreated the loader.
			await(release);
			exchange.sendResponseHeaders(200, OBB_SIZE);
			exchange.getResponseBody().write(new byte[OBB_SIZE]);
			exchange.close();
		});
		try {
			ActivityController<LoaderActivity> loader = Robolectric.buildActivity(LoaderActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			yes();
			// Recreated while the download hangs; the download task sits in a static field, and
			// the new activity is the one that finishes.
			loader.recreate();
			release.countDown();
			waitFor(loader.get()::isFinishing);
			assertEquals(MainActivity.State.Video, stage());
		} finally {
			// A second countDown on a zero latch does nothing, and it frees a handler that is
			// still waiting if the test failed early.
			release.countDown();
			server.stop(0);
		}
	}

	@Test
	public void aFailedDownloadOffersARetryWithItsCause() throws Exception {
		List<String> requests = new ArrayList<>();
		HttpServer server = serve(8000, exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			// 404 with length -1, so no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		try {
			LoaderActivity loader = promptForDownload();
			yes();
			waitFor(() -> message().startsWith("There was a problem"));
			// The message names the full URL that failed.
			assertEquals("There was a problem downloading files. (http://localhost:8000/" + obbFile().getName()
					+ ") Would you like to retry the download process?", message());

			yes();
			// The retry makes a second request, which fails the same way.
			waitFor(() -> requests.size() == 2 && message().startsWith("There was a problem"));
			no();
			// Declining the retry finishes the loader and sets the quit request.
			assertTrue(loader.isFinishing());
			assertTrue(quitRequested());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void noAtTheDownloadPromptQuits() {
		LoaderActivity loader = promptForDownload();
		no();
		assertTrue(loader.isFinishing());
		assertTrue(quitRequested());
	}

	@Test
	public void cancellingTheProgressAsksFirst() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = serve(8000, exchange -> {
			// Never replies before the test ends, so the progress dialog stays up.
			await(release);
			exchange.close();
		});
		try {
			LoaderActivity loader = promptForDownload();
			yes();
			// Cancelling the progress asks before it stops anything.
			Harness.dialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Would you like to cancel the download process?", message());

			no();
			// No brings back the progress dialog, and the download goes on.
			assertTrue(Harness.dialog() instanceof ProgressDialog);
			Harness.dialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			yes();
			assertTrue(loader.isFinishing());
			assertTrue(quitRequested());
		} finally {
			release.countDown();
			server.stop(0);
		}
	}

	@Test
	public void noRoomSaysSoAndQuits() {
		// Removes the stats registered by reset, so the free-space check finds no room.
		ShadowStatFs.reset();
		LoaderActivity loader = promptForDownload();
		yes();
		// The answer yes to the prompt leads to the no-room message, and the next yes quits.
		assertEquals(LoaderActivity.noMemMessage, message());
		yes();
		assertTrue(loader.isFinishing());
		assertTrue(quitRequested());
	}
}
