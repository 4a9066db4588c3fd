/*
 * Plays a video in a VideoView built with the APK path, keeps the screen on, and pauses or resumes
 * playback as window focus changes. The first onVideoClick stops playback, advances MainActivity's
 * step and finishes, and the closing flag ignores later calls.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public class VideoActivity extends Activity {

	VideoView videoView;
	/**
	 * Set by the first onVideoClick, so that the stop, the state advance and the finish happen
	 * once.
	 */
	Boolean closing;
	
    @Override
    protected void onCreate(Bundle icicle) {
        Log.w("VideoActivity", "VideoActivity::onCreate!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        super.onCreate(icicle);
    	String filePath = "";
    	if (getIntent().hasExtra("SourcePath"))
    	{
    		filePath = getIntent().getExtras().getString("SourcePath");
    	}
        
        videoView = new VideoView(getApplication(), this, filePath);
        setContentView(videoView);
        closing  = false;    
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected void onDestroy() {
        Log.w("VideoActivity", "VideoActivity::onDestroy!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Stops playback here as well, covering exits that skip onVideoClick, such as back.
        videoView.stop();
        
    	super.onDestroy();    	
    }
  
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	    if (hasFocus)
	    	videoView.onResume();
	    else
	    	videoView.onPause();

	    super.onWindowFocusChanged(hasFocus);
    }
    
    public void onVideoClick()
    {
    	if(!closing) {
    		closing = true;
    		videoView.stop();
    		MainActivity.OnChildActivityFinished(true);
    		finish();
    	}
    }
    
    public void onBackPressed()
    {  
        moveTaskToBack(true);
        super.onBackPressed();
    }
}
