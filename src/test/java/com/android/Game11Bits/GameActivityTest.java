/*
 * Checks what GameActivity and its GLMainView pass to the native engine: start-up arguments, pause
 * and resume, touches and back. Engine calls show up as log lines under the GameLib tag, so
 * engineCalls reads and clears that log, and most tests first drain what setUp caused. setUp
 * resets the shared static state, sets the loader's cache path that the engine gets, and brings
 * the view's surface up at 800 by 480 as a phone would.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	private ActivityController<GameActivity> game;

	/** The game stage as a phone shows it: resumed, focused, with its surface. */
	@Before
	public void setUp() {
		Harness.reset();
		// The OBB folder that init receives as its third argument.
		ReflectionHelpers.setStaticField(LoaderActivity.class, "cachePath", "/sdcard/obb/");
		// The SourcePath extra is passed on as the first init argument.
		game = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("SourcePath", "/data/app/game.apk")).setup();
		GLMainView view = game.get().mView;
		view.surfaceCreated(view.getHolder());
		// This first size change is what starts the engine.
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
	}

	/** What reached the engine since the last look. */
	private static List<String> engineCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameLib")) {
			calls.add(item.msg);
		}
		// Clearing the log makes each call report only what came after the previous one.
		ShadowLog.clear();
		return calls;
	}

	@Test
	public void theFirstSurfaceStartsTheEngineOnce() {
		GLMainView view = game.get().mView;
		// A second size change neither calls init again nor sends the new size: only the 800 by
		// 480 init is logged.
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 1024, 600);

		String files = game.get().getApplication().getFilesDir().getPath();
		// init gets the APK path, the app's files folder, the cache path and the first surface
		// size.
		assertEquals(List.of("init(/data/app/game.apk, " + files + ", /sdcard/obb/, 800, 480)"), engineCalls());
	}

	@Test
	public void pauseAndResumeFollowTheLifecycleAndFocus() {
		engineCalls();
		// Losing focus and then pausing gives a single pause, with false while the surface still
		// exists; compare pause(true) below.
		game.windowFocusChanged(false).pause();
		assertEquals(List.of("pause(false)"), engineCalls());
		game.resume();
		// Resuming alone doesn't wake the engine; focus has to come back too.
		assertEquals(List.of(), engineCalls());
		game.windowFocusChanged(true);
		assertEquals(List.of("resume()"), engineCalls());
	}

	@Test
	public void aSurfaceGoneAfterThePauseReachesTheEngineAndANewOneResumes() {
		GLMainView view = game.get().mView;
		game.pause();
		engineCalls();
		// Destroying the surface after the pause is passed on once more, now as pause(true).
		view.surfaceDestroyed(view.getHolder());
		assertEquals(List.of("pause(true)"), engineCalls());

		game.resume();
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
		// A new surface after the resume gives resume and no second init.
		assertEquals(List.of("resume()"), engineCalls());
	}

	@Test
	public void aSecondFingerReachesTheEngineWithItsPointerId() {
		MotionEvent.PointerProperties first = new MotionEvent.PointerProperties();
		first.id = 3;
		MotionEvent.PointerProperties second = new MotionEvent.PointerProperties();
		second.id = 7;
		MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
		at.x = 40;
		at.y = 50;
		// Second pointer goes down: index 1 is shifted into the action's pointer index bits.
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		engineCalls();
		game.get().mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, new MotionEvent.PointerProperties[] {first, second},
				new MotionEvent.PointerCoords[] {new MotionEvent.PointerCoords(), at}, 0, 0, 1, 1, 0, 0, 0, 0));

		// The engine gets the pointer's id, 7, not its index, 1, along with that pointer's
		// coordinates.
		assertEquals(List.of("touchDown(7, 40.0, 50.0)"), engineCalls());
	}

	@Test
	public void backThatTheEngineDeclinesMovesTheTaskBack() {
		engineCalls();
		game.get().onBackPressed();

		// The engine is asked first, and its false answer sends the task to the back instead of
		// finishing the activity.
		assertEquals("onBackPressed() = false", engineCalls().get(0));
		assertTrue(shadowOf(game.get()).isTaskMovedToBack());
	}
}
