/*
 * Entry activity that walks the app through a loading screen, a video and the game, launching one
 * child activity per step from onResume. The step and the quit flag are static, so children report
 * back through OnChildActivityFinished and the next onResume launches the following step or
 * finishes. onCreate also registers for GCM push messages when the library and device support are
 * present, and passes the expansion file path to native code.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.landevel.AnomalyWarzoneEarthHD.GCMIntentService;
import com.google.android.gcm.GCMRegistrar;

public class MainActivity extends Activity {

	enum State
	{
		None, Loading, Video, Game
	}
	/**
	 * Static, so a child's OnChildActivityFinished call is seen by MainActivity's next onResume.
	 */
	private static boolean QuitRequest = false;
	/**
	 * Advances None, Loading, Video, Game and persists across MainActivity instances within the
	 * process.
	 */
	private static State state = State.None;
	private static String mainOBBPath = null;
	
	protected static String GCMSenderId = "YOUR_GCM_SENDER_ID";
	protected static String GCMGameTag = "awe";
	protected static String GCMGameVersion = "0";
	private boolean GCMAvailable = false;

	/**
	 * Returns the package versionCode, or 0 if the package lookup fails.
	 */
	public int getVersion() {
		int v = 0;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		return v;
	}

    @Override
    protected void onCreate(Bundle icicle) {
		// The OBB file name embeds the version code: code 5 gives main.5.<package>.obb under the
		// obb folder on external storage.
		mainOBBPath = Environment.getExternalStorageDirectory()
				+ "/Android/obb/com.landevel.AnomalyWarzoneEarthHD/main."
                + getVersion() + ".com.landevel.AnomalyWarzoneEarthHD.obb";
		
        Log.w("MainActivity", "MainActivity::onCreate");
        super.onCreate(icicle);
        
        // Only use GCM if available (google apis installed)
        GCMAvailable = true;
        // forName throws when the GCM library is absent, and checkDevice when the device lacks
        // Google's service framework, so getting past both means GCM is available.
        try {
			Class t = Class.forName("com.google.android.gcm.GCMRegistrar");
			GCMAvailable = (t != null);
			Log.w("BaseActivity", "[][][] Checking device...");
			GCMRegistrar.checkDevice(this);
        } catch (Exception e) {
        	Log.w("BaseActivity", Log.getStackTraceString(e));
        	GCMAvailable = false;
        }
        
        if (GCMAvailable)
        	Log.w("BaseActivity", "[][][] GCM AVAILABLE!");
        else
        	Log.w("BaseActivity", "[][][] GCM UNAVAILABLE! :(");
        
        // Prepare device for Google Cloud Messaging
        if (GCMAvailable) {
            GCMIntentService.gameTag = GCMGameTag;
            GCMIntentService.gameVersion = GCMGameVersion;
			Log.w("BaseActivity", "[][][] Checking manifest...");
			GCMRegistrar.checkManifest(this);
			Log.w("BaseActivity", "[][][] Getting registration id...");
			String regId = GCMRegistrar.getRegistrationId(this);
			// An empty id means no registration is stored, so a new one is requested; otherwise
			// the stored id is sent on.
			if (regId.equals("")) {
				// Automatically registers application on startup.
				Log.w("BaseActivity", "[][][] Registration id is empty - register for new id... com.google.android.c2dm.intent.REGISTER");
				GCMRegistrar.register(this, GCMSenderId);
			} else {
				Log.v("BaseActivity", "[][][] already registered - regid="+regId);
				GCMIntentService.asyncSendTokenToServer(regId);
			}
        }
        
        // Runs whether or not GCM was set up.
        GameLib.initOBBFile(mainOBBPath);
    }
    
    // Called each time the activity comes to foreground
    @Override
    protected void onResume() {
        super.onResume();
        
		// Only the first resume moves from None to Loading; later resumes keep whatever step the
		// children advanced to.
		if(state == State.None)
		{
			state = State.Loading;
		}
		
		// Remove old notifications
		if (GCMAvailable && (!GCMSenderId.equals("")) && GCMIntentService.notificationId > 0)
		{
 			// Reached only when GCMIntentService holds a positive notification id; that
 			// notification is cleared.
 			NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			if(null != mNotificationManager)
			{
				mNotificationManager.cancel(GCMIntentService.notificationId);
			}
		}
		
        StartCurrentActivity();
    }

    public void StartCurrentActivity()
    {
    	// A quit request from a child finishes this activity instead of launching anything, and
    	// the flag is consumed.
    	if(QuitRequest)
    	{
    		QuitRequest = false;
    		finish();
    	}
    	else
    	{
	    	final String packageName = getPackageName();
	        final PackageManager packageManager = getApplication().getPackageManager();
	        ApplicationInfo appInfo;
	        
	        try
	        {
	           appInfo = packageManager.getApplicationInfo(packageName, 0);
	        }
	        catch (final PackageManager.NameNotFoundException e)
	        {
	           e.printStackTrace();
	           throw new RuntimeException("Unable to locate assets, aborting...");
	        }
	        
	    	Intent i = null;
	        
	    	// state is never None here because onResume sets Loading first; a None state would
	    	// leave i null and start nothing.
	    	switch(state)
	    	{
	    	case Loading:
				i = new Intent(this, LoaderActivity.class);
				break;
	    	case Game:
	    		i = new Intent(this, GameActivity.class);
				break;  
	    	case Video:
	    		i = new Intent(this, VideoActivity.class);
				break;
	    	}
	    	
	    	// Children receive the APK path, which GameActivity and VideoActivity read as
	    	// SourcePath.
	    	if(null != i)
	    	{
		        //Starting the activity
		        i.putExtra("SourcePath", appInfo.sourceDir);
				startActivity(i);
	    	}  
    	} 
    } 
    
    /**
     * A true argument advances Loading to Video and Video to Game, and Game stays as is. For
     * example, VideoActivity.onVideoClick passes true while in Video, so the next onResume starts
     * GameActivity. A false argument sets QuitRequest, so the next onResume finishes.
     */
    public static void OnChildActivityFinished(boolean isSequenced)
    {
    	if(isSequenced == true)
    	{
    		switch(state)
    		{
    		case Loading:
    			state = State.Video;
    			break;
    		case Video:
    			state = State.Game;
    			break;     			
    		}
    	}
    	else
    	{
    		QuitRequest = true;
    	}
    }

	public static String getMainOBBPath() {
		return mainOBBPath;
	}
}
