/*
 * The phone stand-in: runs the app under Robolectric as a phone would, from its launcher icon, and
 * plays Google's GCM service. It reads the user's actions from standard input, one a line, and
 * after each step prints what the screen shows, the notifications that appear or go and the app's
 * log lines. Start it with stubs/phone (README.md). Actions (a push value may hold spaces):
 *   a dialog button's label | back | tap X Y | home | open | wait SECONDS | push KEY=VALUE ... | quit
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.Game11Bits.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app under Robolectric from lines of standard input. After each action, step advances
 * the shadow clock, and settle drains the main looper, starts queued activities and services, and
 * finishes activities that are closing. Meanwhile show prints new log lines, notifications and
 * screen changes. The task deque and the foreground flag play the launcher's task. Every surface
 * reports 800x480, and a GCM REGISTER request is answered at once with a random id rather than by
 * Google.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	static final int WIDTH = 800;
	static final int HEIGHT = 480;
	static final int VIDEO_MS = 5000;
	/** The phone's storage, kept between runs. */
	static final Path STORAGE = Paths.get("target", "phone", "sdcard").toAbsolutePath();
	static final String GCM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/** The task's activities, the front one first. */
	private final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<>();
	private boolean foreground;
	private int logsShown;
	private final List<Notification> notificationsShown = new ArrayList<>();
	private int startId;
	private String lastScreen = "";
	private boolean screenShown;

	@Test
	public void run() throws Exception {
		STORAGE.toFile().mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(STORAGE.getRoot().toString(), 1 << 24, 1 << 22, 1 << 22);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
		// Google's service framework, which this phone plays and GCM asks for
		shadowOf(app.getPackageManager()).addPackage("com.google.android.gsf");
		System.out.println("phone: storage " + STORAGE + "; actions: BUTTON, back, tap X Y, home, open, wait SECONDS, push KEY=VALUE ..., quit");

		open();
		step(0);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			String[] words = line.split("\\s+");
			if (words[0].equals("quit")) {
				break;
			}
			step(act(words));
		}
		System.out.println("phone: off");
	}

	/** Carries out one action; returns the seconds that it lets pass. */
	private double act(String[] words) {
		switch (words[0]) {
		case "back":
			Dialog dialog = frontDialog();
			if (dialog != null) {
				dialog.onBackPressed();
			} else if (foreground && !task.isEmpty()) {
				task.peek().get().onBackPressed();
			}
			return 0;
		case "tap":
			tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
			return 0;
		case "home":
			// Home pauses and stops the front activity but never destroys it, and open later
			// restarts that same controller.
			if (foreground && !task.isEmpty()) {
				background(task.peek());
			}
			foreground = false;
			return 0;
		case "open":
			open();
			return 0;
		case "wait":
			return Double.parseDouble(words[1]);
		case "push":
			Intent message = new Intent(GCM_RECEIVE).setPackage(app.getPackageName()).addCategory(app.getPackageName());
			String key = null;
			for (int i = 1; i < words.length; i++) {
				String[] pair = words[i].split("=", 2);
				if (pair.length == 1 && key != null) {
					// a word without '=' belongs to the value before it
					message.putExtra(key, message.getStringExtra(key) + " " + words[i]);
					continue;
				}
				key = pair[0];
				message.putExtra(key, pair.length > 1 ? pair[1] : "");
			}
			app.sendBroadcast(message);
			return 0;
		default:
			String label = String.join(" ", words);
			if (!clickButton(label)) {
				System.out.println("phone: no button \"" + label + "\" on the screen");
			}
			return 0;
		}
	}

	/** Lets the given time pass (at least a moment for background work), then shows the screen. */
	private void step(double seconds) throws InterruptedException {
		// time passes in slices of 50 ms, each as long for background work as on the app's clock
		for (long slice = 0; slice < Math.max(6, Math.round(seconds * 20)) || !shadowOf(Looper.getMainLooper()).isIdle(); slice++) {
			Thread.sleep(50);
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			settle();
		}
		if (!screenShown) {
			System.out.println(lastScreen);
		}
		screenShown = false;
	}

	/** Does the phone's part, a task at a time, until nothing is left to do at this moment. */
	private void settle() {
		boolean changed = true;
		while (changed) {
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				show();
			}
			changed = false;
			Intent started;
			while ((started = shadowOf(app).getNextStartedActivity()) != null) {
				startActivity(started);
				changed = true;
			}
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				startService(started);
				changed = true;
			}
			for (ActivityController<? extends Activity> controller : new ArrayList<>(task)) {
				if (controller.get().isFinishing()) {
					finish(controller);
					changed = true;
				}
			}
			show();
		}
	}

	private void open() {
		if (task.isEmpty()) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
			foreground = true;
			front(Robolectric.buildActivity(MainActivity.class, launcher).create().start().postCreate(null));
		} else if (!foreground) {
			foreground = true;
			front(task.peek().restart());
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		// Unlike a phone, an intent for another package, or one without a component, opens nothing
		// here: only its data is printed.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			System.out.println("phone: opens " + intent.getData());
			return;
		}
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> behind = task.peek();
			if (behind != null && foreground) {
				background(behind);
			}
			foreground = true;
			front(Robolectric.buildActivity(type, intent).create().start().postCreate(null));
		} catch (ClassNotFoundException e) {
			System.out.println("phone: no activity " + intent.getComponent());
		}
	}

	/** Resumes an activity that was created or restarted, puts it in front, gives focus and surfaces. */
	private void front(ActivityController<? extends Activity> controller) {
		task.remove(controller);
		task.push(controller);
		controller.resume().visible().windowFocusChanged(true);
		for (SurfaceView view : surfaceViews(controller.get())) {
			for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(view.getHolder());
				callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
			}
		}
	}

	private void background(ActivityController<? extends Activity> controller) {
		controller.windowFocusChanged(false).pause();
		for (SurfaceView view : surfaceViews(controller.get())) {
			for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceDestroyed(view.getHolder());
			}
		}
		controller.stop();
	}

	private void finish(ActivityController<? extends Activity> controller) {
		boolean wasFront = controller == task.peek() && foreground;
		boolean movedBack = shadowOf(controller.get()).isTaskMovedToBack();
		if (wasFront) {
			background(controller);
		}
		controller.destroy();
		task.remove(controller);
		if (wasFront && !movedBack && !task.isEmpty()) {
			// When the front activity finishes, the one behind it is restarted and brought to the
			// front, unless the finished one had moved the task back. In that case, or when none
			// is left, the phone shows home.
			front(task.peek().restart());
		} else if (wasFront) {
			foreground = false;
		}
	}

	private void startService(Intent intent) {
		if (GCM_REGISTER.equals(intent.getAction())) {
			// Google's service answers with a registration id of its own making.
			String registrationId = "phone-" + UUID.randomUUID();
			app.sendBroadcast(new Intent(GCM_REGISTRATION).setPackage(intent.getStringExtra("app"))
					.addCategory(intent.getStringExtra("app")).putExtra("registration_id", registrationId));
			return;
		}
		try {
			runService(intent, ++startId);
		} catch (ClassNotFoundException | RuntimeException e) {
			System.out.println("phone: service " + intent + " failed: " + e);
		}
	}

	/** Runs a started service of the app to the end of its work, as a phone does. */
	public static void runService(Intent intent, int startId) throws ClassNotFoundException {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// Unlike a phone, the service is created and started, its worker looper is run until idle,
		// and the service is destroyed, all within this call. The looper is read from
		// IntentService's private mServiceLooper field. As a result, its work is done before
		// settle goes on.
		ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, startId);
		Object looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		if (looper != null) {
			shadowOf((Looper) looper).idle();
		}
		controller.destroy();
	}

	private void tap(float x, float y) {
		if (!foreground || task.isEmpty() || surfaceViews(task.peek().get()).isEmpty()) {
			System.out.println("phone: nothing to tap");
			return;
		}
		View view = surfaceViews(task.peek().get()).get(0);
		long now = SystemClock.uptimeMillis();
		// A tap is only a down and an up at the same point, 50 ms apart, sent to the first surface
		// view found. It reaches that view even when a dialog is in front, unlike on a phone.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static List<SurfaceView> surfaceViews(Activity activity) {
		List<SurfaceView> found = new ArrayList<>();
		Deque<View> views = new ArrayDeque<>();
		views.add(activity.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View view = views.pop();
			if (view instanceof SurfaceView) {
				found.add((SurfaceView) view);
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					views.add(((ViewGroup) view).getChildAt(i));
				}
			}
		}
		return found;
	}

	/** The dialog in front, or null. */
	public static Dialog frontDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	private boolean clickButton(String label) {
		for (Button button : buttons(frontDialog())) {
			if (button.getText().toString().equalsIgnoreCase(label)) {
				button.performClick();
				return true;
			}
		}
		return false;
	}

	private static List<Button> buttons(Dialog dialog) {
		List<Button> buttons = new ArrayList<>();
		if (dialog instanceof AlertDialog) {
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					buttons.add(button);
				}
			}
		}
		return buttons;
	}

	/** Prints new log lines and notifications, and the screen where it changed. */
	private void show() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
			logsShown++;
			if (!item.tag.equals("LifecycleMonitor")) {
				System.out.println("  log " + "VDIWEA".charAt(Math.max(0, item.type - 2)) + "/" + item.tag + ": " + item.msg);
			}
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		for (Notification notification : new ArrayList<>(notificationsShown)) {
			if (!posted.contains(notification)) {
				notificationsShown.remove(notification);
				System.out.println("notification gone: " + titleAndText(notification));
			}
		}
		for (Notification notification : posted) {
			if (!notificationsShown.contains(notification)) {
				notificationsShown.add(notification);
				Intent[] taps = shadowOf(notification.contentIntent).getSavedIntents();
				Intent tap = taps[taps.length - 1];
				System.out.println("notification: " + titleAndText(notification) + " (a tap "
						+ (tap.getComponent() != null ? "runs " + tap.getComponent().getShortClassName() : "opens " + tap.getData()) + ")");
			}
		}
		String screen = screen();
		if (!screen.equals(lastScreen)) {
			// a dialog that changes on the same activity is shown alone
			String activity = screen.split("\n")[0];
			System.out.println(activity.equals(lastScreen.split("\n")[0]) && screen.length() > activity.length() ? screen.substring(activity.length() + 1) : screen);
			lastScreen = screen;
			screenShown = true;
		}
	}

	private static String titleAndText(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** The front activity and the dialog on it. */
	private String screen() {
		if (!foreground || task.isEmpty()) {
			return "screen: home" + (task.isEmpty() ? " (the app is closed)" : " (the app is in the background)");
		}
		String screen = "screen: " + task.peek().get().getClass().getSimpleName();
		Dialog dialog = frontDialog();
		if (dialog instanceof ProgressDialog) {
			ProgressDialog progress = (ProgressDialog) dialog;
			screen += "\ndialog: " + shadowOf(progress).getMessage() + " [" + progress.getProgress() + " / " + progress.getMax() + "]";
		} else if (dialog instanceof AlertDialog) {
			ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
			StringBuilder buttons = new StringBuilder();
			for (Button button : buttons(dialog)) {
				buttons.append(" [").append(button.getText()).append("]");
			}
			screen += "\ndialog: " + (alert.getTitle() != null && alert.getTitle().length() > 0 ? alert.getTitle() + ": " : "")
					+ alert.getMessage() + buttons;
		}
		return screen;
	}
}
