/*
 * Sets up the phone that the Game11Bits tests expect and gives them shared steps. reset, called
 * from each test's setUp, puts the app's static stage fields back to their start. It also mounts
 * external storage with room on it, makes every media file last VIDEO_MS and installs the Google
 * services package, so a test changes only what it needs. The other helpers read and set the stage
 * by reflection, write an OBB, start local HTTP servers, run the main looper until a condition
 * holds, and read or press the front dialog through Phone.
 */
package com.android.Game11Bits;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.Phone;

/** What the tests share: a phone's storage, media player and Google's services, a fresh stage, servers, dialogs. */
public class Harness {

	/**
	 * 3 * 1024 * 1024 bytes; tests compare it with the OBB's length and the obb_size resource, and
	 * the loader's prompt shows it as 3MB.
	 */
	public static final int OBB_SIZE = 3145728;
	/**
	 * Length every ShadowMediaPlayer source reports, so idling the looper this long reaches the
	 * end of a video.
	 */
	public static final int VIDEO_MS = 5000;

	/** The app keeps its stage in static fields, which outlive a test: start each one afresh. */
	public static void reset() {
		ReflectionHelpers.setStaticField(MainActivity.class, "state", MainActivity.State.None);
		ReflectionHelpers.setStaticField(MainActivity.class, "QuitRequest", false);
		ReflectionHelpers.setStaticField(LoaderActivity.class, "downloadTask", null);
		ReflectionHelpers.setStaticField(LoaderActivity.class, "cachePath", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers stats for / with 1 << 24 blocks, 1 << 22 of them free and available, which
		// leaves room for the OBB download; LoaderActivityTest resets these stats to leave none.
		ShadowStatFs.registerStats("/", 1 << 24, 1 << 22, 1 << 22);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
		// With this package present MainActivity registers for push messages; MainActivityTest
		// removes it to test the other path.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.google.android.gsf");
	}

	public static Object stage() {
		return ReflectionHelpers.getStaticField(MainActivity.class, "state");
	}

	public static void stage(MainActivity.State state) {
		ReflectionHelpers.setStaticField(MainActivity.class, "state", state);
	}

	public static boolean quitRequested() {
		return ReflectionHelpers.getStaticField(MainActivity.class, "QuitRequest");
	}

	public static File obbFile() {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		// Android/obb/<package>/main.1.<package>.obb under external storage, the file the loader
		// checks and downloads to.
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName + "/main.1." + packageName + ".obb");
	}

	/** Runs the main looper, as background work posts to it, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds, before the test fails.
		for (int i = 0; i < 500; i++) {
			// Idles before the first check, so work that is already posted counts at once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs a started service as a phone would, to the end of its work. */
	public static void runService(Intent intent) throws ClassNotFoundException {
		Phone.runService(intent, 1);
	}

	/** An OBB: a zip of stored entries, here start.mp4 alone. */
	public static void writeObb(byte[] video) throws IOException {
		obbFile().getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obbFile()))) {
			ZipEntry entry = new ZipEntry("start.mp4");
			CRC32 crc = new CRC32();
			crc.update(video);
			// A STORED entry needs its size and CRC set before putNextEntry, since ZipOutputStream
			// doesn't work them out for unpacked data.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(video.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(video);
		}
	}

	public static HttpServer serve(int port, HttpHandler handler) throws IOException {
		// Loopback only, with backlog 0 for the system default; callers stop the server
		// themselves, as the tests do in finally.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** The dialog in front, or null. */
	public static Dialog dialog() {
		return Phone.frontDialog();
	}

	public static String message() {
		Dialog dialog = dialog();
		// The front dialog is taken to be an AlertDialog; a null message becomes the text "null".
		return dialog == null ? null : String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
	}

	public static void click(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		// Idling lets the work the click posts, such as the next dialog, happen before the caller
		// looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void yes() {
		click(DialogInterface.BUTTON_POSITIVE);
	}

	public static void no() {
		click(DialogInterface.BUTTON_NEGATIVE);
	}
}
