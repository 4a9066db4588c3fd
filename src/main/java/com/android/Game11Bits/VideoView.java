/*
 * Plays a start-up movie full screen through a MediaPlayer drawn on this surface, and hands
 * control back to the owning activity when the movie ends, fails to load or the user touches the
 * screen. The player is built lazily in surfaceChanged, which tries three sources in turn: an APK
 * asset, a region of the main OBB file, and then a file in the cache directory. Two flags gate
 * playback: paused follows the activity lifecycle through onPause/onResume, and surfaceOk follows
 * the surface callbacks. The movie runs only while paused is false and surfaceOk is true. stop()
 * releases the player.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

class VideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener
{
	private VideoActivity ownerActivity;
	private SurfaceHolder holder;
	private MediaPlayer mediaPlayer;
	private String filePath;
	/**
	 * paused is changed only by onPause/onResume; surfaceOk is true between surfaceChanged and
	 * surfaceDestroyed.
	 */
	private Boolean paused,surfaceOk;
	
	public VideoView(Context context, VideoActivity a, String path)
	{
		super(context);
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.setFormat(PixelFormat.TRANSLUCENT);
		filePath = path;
		paused = false;
		surfaceOk = false;
		ownerActivity = a;
	}
	
	public void stop()
	{
		if(mediaPlayer != null)
		{
			// Setting the field to null makes performPause/performResume no-ops, and lets a later
			// surfaceChanged build a fresh player.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch counts as a skip, and returning true consumes the whole gesture.
		ownerActivity.onVideoClick();
		return true;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.w("----------------------------------------VideoView", "onCompletion");
		// Completions from a player other than the current one are ignored.
		if(mediaPlayer == mp) ownerActivity.onVideoClick();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.w("----------------------------------------VideoView", "surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.w("----------------------------------------VideoView", "surfaceDestroyed");

		// paused itself is left false, so when the surface comes back surfaceChanged resumes
		// playback automatically.
		if(paused == false) performPause();
		surfaceOk = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Log.w("----------------------------------------VideoView", "surfaceChanged");
		
		// The player is built only once; later surface changes just rebind the display to the new
		// holder.
		if(mediaPlayer == null)
		{
			Log.w("----------------------------------------VideoView", "Starting movie playback");
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDisplay(holder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(this);
			
			Boolean done = false;
			
			// First attempt - try play from APK archive
			try
			{
				AssetFileDescriptor afd = ownerActivity.getAssets().openFd("start.mp4");
				// openFd gives the movie's offset and length inside the APK, so the player reads
				// only that slice; the descriptor can be closed once setDataSource returns.
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mediaPlayer.prepare();
				done = true;
			}
			catch(Exception e) { mediaPlayer.reset(); }
			
			// Failed so far - try play from OBB file
			if(done == false)
			{
				int ind = GameLib.getOBBIndex("start.mp4");
				// A negative index means the movie is not listed in the OBB.
				if(ind >= 0)
				{
					try
					{
						String path = MainActivity.getMainOBBPath();
						Log.w("VideoView", String.format("Trying to play %s", path));
						File f = new File(path);
						FileInputStream fis = new FileInputStream(f);
						FileDescriptor fd = fis.getFD();
						// The OBB offset and size select just the movie's bytes out of the larger
						// archive file.
						mediaPlayer.setDataSource(fd, GameLib.getOBBOffset(ind), GameLib.getOBBSize(ind));
						fis.close();
						mediaPlayer.prepare();
						done = true;
					}
					catch(Exception e) { mediaPlayer.reset(); }
				}
			}
			
			// Failed so far - try play from cache
			if(done == false)
			{
				try
				{
					String path = LoaderActivity.getCachePath() + "/start.mp4";
					Log.w("VideoView", String.format("Trying to play %s", path));
					File f = new File(path);
					FileInputStream fis = new FileInputStream(f);
					FileDescriptor fd = fis.getFD();
					// A plain cache file is played whole, from offset 0 to its length.
					mediaPlayer.setDataSource(fd, 0, f.length());
					fis.close();
					mediaPlayer.prepare();
					done = true;
				}
				catch(Exception e) {}
			}
			
			if(done == false)
			{
				Log.w("----------------------------------------VideoView", "Cannot start movie playback");
				if(mediaPlayer != null) mediaPlayer.release();
				// All three sources failed, so the activity is told to move on as if the user had
				// skipped.
				ownerActivity.onVideoClick();
			}
		}
		else mediaPlayer.setDisplay(holder);
		
		surfaceOk = true;
		// The surface is usable now, so playback starts unless the activity is paused.
		if(paused == false) performResume();
	}
	
	public void onPause()
	{
		Log.w("----------------------------------------VideoView", "onPause");
		if(paused == false)
		{
			paused = true;
			performPause();
		}
	}
	
	public void onResume()
	{
		Log.w("----------------------------------------VideoView", "onResume");
		
		if(paused == true)
		{
			paused = false;
			// If the surface is not ready yet, surfaceChanged starts playback later instead.
			if(surfaceOk == true) performResume();
		}
	}
	
	private void performPause()
	{
		if(mediaPlayer != null)
		{
			try
			{
				// Exceptions are swallowed, such as IllegalStateException when the player is not
				// in a playable state.
				mediaPlayer.pause();
			}
			catch(Exception e) {}
		}
	}
	
	private void performResume()
	{
		if(mediaPlayer != null)
		{
			try
			{
				mediaPlayer.start();
			}
			catch(Exception e) {}
		}
	}
}
