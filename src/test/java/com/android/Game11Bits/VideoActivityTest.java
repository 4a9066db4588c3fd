/*
 * Checks VideoActivity, which plays start.mp4 from the OBB and then moves the stage to Game. setUp
 * sets the stage to Video and creates MainActivity. play brings the video view's surface up, and
 * player reads the view's private MediaPlayer to get its shadow state. Harness makes every clip
 * last VIDEO_MS, so idling the looper that long reaches the end.
 */
package com.android.Game11Bits;

import static com.android.Game11Bits.Harness.stage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	@Before
	public void setUp() {
		Harness.reset();
		Harness.stage(MainActivity.State.Video);
		// MainActivity names the OBB to the engine
		Robolectric.buildActivity(MainActivity.class).create();
	}

	/** The video stage as a phone shows it: resumed, focused, with its surface. */
	private ActivityController<VideoActivity> play() {
		ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class).setup();
		VideoView view = video.get().videoView;
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
		return video;
	}

	private ShadowMediaPlayer.State player(VideoActivity video) {
		MediaPlayer player = ReflectionHelpers.getField(video.videoView, "mediaPlayer");
		return shadowOf(player).getState();
	}

	@Test
	public void theObbsVideoPlaysFollowsFocusAndItsEndMovesToTheGame() throws Exception {
		// An OBB whose start.mp4 holds 1000 zero bytes; the shadow player takes its length from
		// Harness, not from these bytes.
		Harness.writeObb(new byte[1000]);
		ActivityController<VideoActivity> video = play();
		assertFalse(video.get().isFinishing());
		assertEquals(ShadowMediaPlayer.State.STARTED, player(video.get()));

		// Losing focus pauses playback, and getting it back starts it again.
		video.windowFocusChanged(false);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player(video.get()));
		video.windowFocusChanged(true);
		assertEquals(ShadowMediaPlayer.State.STARTED, player(video.get()));

		// After the clip's length the completion finishes the activity and sets the stage to Game.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Harness.VIDEO_MS));
		assertTrue(video.get().isFinishing());
		assertEquals(MainActivity.State.Game, stage());
	}

	@Test
	public void aTapMovesToTheGame() throws Exception {
		Harness.writeObb(new byte[1000]);
		VideoActivity video = play().get();
		long now = SystemClock.uptimeMillis();
		// A touch down skips the rest of the video.
		video.videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));

		assertTrue(video.isFinishing());
		assertEquals(MainActivity.State.Game, stage());
	}

	@Test
	public void noVideoMovesToTheGameAtOnce() {
		// Without an OBB the activity finishes during play and moves on.
		assertTrue(play().get().isFinishing());
		assertEquals(MainActivity.State.Game, stage());
	}

	@Test
	public void backLeavesTheStageAsItIs() throws Exception {
		Harness.writeObb(new byte[1000]);
		VideoActivity video = play().get();
		// Back sends the task to the back and leaves the stage at Video.
		video.onBackPressed();

		assertTrue(shadowOf(video).isTaskMovedToBack());
		assertEquals(MainActivity.State.Video, stage());
	}
}
