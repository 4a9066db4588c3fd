package com.android.Game11Bits;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game resumes only once the activity is both resumed and focused.
 */
public class GameActivity extends Activity
{
	GLMainView mView;
	boolean mHasFocus;
	boolean mWaitingToResume;
	
    /**
     * Invoked during init to give the Activity a chance to set up its Content Views.
     * Be aware that this method can be called multiple times in a Activity's lifetime.
     * Designate GLMainView instance in it. 
     */
    @Override
    protected void onCreate(Bundle icicle) {
    	// Set before the view exists, so resource lookups work during native init.
    	GLHelper.SetResources(getResources());

    	super.onCreate(icicle);
    	String filePath = "";
    	if (getIntent().hasExtra("SourcePath"))
    	{
    		filePath = getIntent().getExtras().getString("SourcePath");
    	}
        mView = new GLMainView(getApplication(), filePath);
        setContentView(mView);
		mHasFocus = true;
		mWaitingToResume = false;
    	GLHelper.setGameActivity(this);
    }

    /**
     * Invoked when the Activity loses user focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When resumed without focus, resuming waits until onWindowFocusChanged reports focus.
        if (mHasFocus) {
	        mView.onResume();
			mWaitingToResume = false;
        } else {
        	mWaitingToResume = true;
        }
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
        if (mWaitingToResume && hasFocus) {
            mView.onResume();
			mWaitingToResume = false;
		}
		mHasFocus = hasFocus;
	}
	
	public void onBackPressed()
	{
		// tell main view about navigating back
		if (!mView.onBackPressed())
		{
			moveTaskToBack(true);
			super.onBackPressed();
		}
	}
}
