/*
 * Receives push messages and registration events from the GCM client library. onMessage reads the
 * extras "text", "alert", "bar", "run", "market" and "url". From them it decides whether to record
 * a pending in-app alert in the public static alert fields, post a status-bar notification, or
 * both. Each notification tap either opens MainActivity, opens a market link or opens a browser
 * address. On registration, sendTokenToServer sends the token with an MD5 check hash, gameTag and
 * gameVersion in an HTTP GET. Those two static fields should therefore be set before registration
 * completes. asyncSendTokenToServer runs the same upload on a new thread.
 */
package com.landevel.AnomalyWarzoneEarthHD;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.android.Game11Bits.MainActivity;
import com.google.android.gcm.GCMBaseIntentService;

import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	
	/**
	 * Both values are concatenated into the registration query unencoded; if left null they are
	 * sent as the text "null".
	 */
	public static String gameTag = null;
	public static String gameVersion = null;
	
	/**
	 * These notification settings are overwritten at the start of every onMessage call.
	 */
	public static int notificationGameIcon = 0;
	public static String notificationTitle = "";
	public static Class notificationResultActivityClass = null;
	public static int notificationId = -1;
	
	/**
	 * These are cleared for every message with extras, and filled only when its "alert" extra is
	 * "1"; other code reads and consumes them.
	 */
	public static String alertText = "";
	public static boolean alertPending = false;
	public static String alertUrl = "";
	
    @Override
    protected void onMessage(Context context, Intent intent) {

    	Log.w("GCMIntentService", ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage");
    	Log.w("GCMIntentService", ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage (" + context.getPackageName() + ")");
    	notificationGameIcon = R.drawable.icon;
    	notificationTitle = "Anomaly Warzone Earth HD";
    	notificationResultActivityClass = MainActivity.class;
    	notificationId = 92398822;
    	
    	Bundle extras = intent.getExtras();   	
    	// A message without extras changes nothing, so any earlier pending alert survives.
    	if(extras != null)
    	{
    		alertPending = false;
    		alertText = "";
    		alertUrl = "";
    		
    		// ----- Retrieving text field -----
    		String notificationText = extras.getString("text");
    		Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - text=\"" + notificationText + "\"");
    		
    		// If not text - no message - just quit
    		if((notificationText != null) && (notificationText.equals("") != true))
    		{    		
	    		// ----- Retrieving 'alert' action -----
	    		String actionSetting = extras.getString("alert");
	    		// Only the exact string "1" enables an action; "true" or "yes" do not.
	    		boolean useAlertAction = ((actionSetting != null) && (actionSetting.equals("1") == true));
	    		if(useAlertAction == true) Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - alert=\"" + actionSetting + "\"");
	    		
	    		// ----- Retrieving 'bar' action -----
	    		actionSetting = extras.getString("bar");
	    		boolean useBarAction = ((actionSetting != null) && (actionSetting.equals("1") == true));
	    		if(useBarAction == true) Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - bar=\"" + actionSetting + "\"");
	
	    		if((useAlertAction == false) && (useBarAction == false))
	    		{
	    			Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - no display mode defined - choosing default: 'status bar icon'");
	    			// With neither mode requested, the message still reaches the user as a
	    			// status-bar notification.
	    			useBarAction = true;
	    		}
	    		
	    		// ----- Retrieving 'run' action -----
	    		actionSetting = extras.getString("run");
	    		// "run" takes precedence: when it is "1", the "market" and "url" extras are never
	    		// read.
	    		boolean runAction = ((actionSetting != null) && (actionSetting.equals("1") == true));
	    		boolean marketAction = false;
	    		String marketAdressString = null;
	    		boolean browserAction = false;
	    		String browserAdressString = null;
	    		
	    		if(runAction == true) Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - run=\"" + actionSetting + "\"");
	    		
	    		// ----- Retrieving 'market' action -----
	    		if(runAction == false)
	    		{
		    		actionSetting = extras.getString("market");
		    		marketAction = (actionSetting != null);
		    		if(marketAction == true)
		    		{
		    			Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - market=\"" + actionSetting + "\"");
		    			marketAdressString = actionSetting;
		    			if(marketAdressString.startsWith("market://") == false) marketAdressString = "market://" + marketAdressString;
		    		}
		    		
		    		// ----- Retrieving 'browser' action -----
		    		if(marketAction == false)
		    		{
			    		actionSetting = extras.getString("url");
			    		browserAction = (actionSetting != null);
			    		if(browserAction == true)
			    		{
			    			Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - browser=\"" + actionSetting + "\"");
			    			browserAdressString = actionSetting;
			    			if((browserAdressString.startsWith("http://") == false) && (browserAdressString.startsWith("https://") == false)) browserAdressString = "http://" + browserAdressString;
			    		}
			    			    		
			    		if(browserAction == false)
			    		{
			    			Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - no action found - choosing default 'runApp' action");
			    			// With no run, market or url extra, tapping the notification opens the
			    			// app.
			    			runAction = true;
			    		}
		    		}
	    		}
	    		
	    		// Store data for the pending alert
	    		if(useAlertAction == true)
	    		{
	    			alertPending = true;
	    			alertText = notificationText;
	    			// With the run action, alertUrl stays empty.
	    			if(marketAction == true) alertUrl = marketAdressString;
	    			else if(browserAction == true) alertUrl = browserAdressString;
	    		}
	
	    		// ----- "BAR" DISPLAY MODE -----
	    		if(useBarAction == true)
	    		{
	    			// DEFAULT_ALL asks for the default sound, vibration and lights.
	    			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(notificationGameIcon).setContentTitle(notificationTitle).setContentText(notificationText);
					Intent resultIntent = null;
		    		if(runAction == true)
		    		{
		    			// ----- RUN APP -----
		    			resultIntent = new Intent(this, notificationResultActivityClass);
		    		}
		    		else
		    		{
		    			// ----- MARKET -----
		    			if(marketAction == true)
		    			{
		    				resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketAdressString));
		    				// NEW_TASK is needed because the view intent is launched from outside
		    				// any activity.
		    				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			}
		    			// ----- BROWSER -----
		    			else
		    			{
		    				resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserAdressString));
		    				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			}
		    		}
		    		
		    		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		    		// The parent stack of the activity class is added first, so Back from the
		    		// launched screen leads into the app.
		    		stackBuilder.addParentStack(notificationResultActivityClass);
		    		stackBuilder.addNextIntent(resultIntent);
		    		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
		    		// replaces its intent with the newest message's.
		    		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		    		mBuilder.setContentIntent(resultPendingIntent);
		    		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    		Notification n = mBuilder.build();
		    		n.flags |= Notification.FLAG_AUTO_CANCEL;
		    		// A fixed id means each new notification replaces the previous one rather than
		    		// stacking.
		    		mNotificationManager.notify(notificationId, n);
	    		}
    		}
    	}
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onRegistered " + registrationId);
    	// The upload runs synchronously inside this callback.
    	sendTokenToServer(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onUnregistered " + registrationId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onError " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Log message error
        Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onRecoverableError " + errorId);
		// Returning true lets the GCM library retry the operation.
		return true;
    }
    
    /**
     * A static holder passes the token into the thread; it is read when the thread runs, not when
     * it is created.
     */
    private static String registrationHelper = "";
    /**
     * Returns as soon as the thread starts; the outcome is only logged.
     */
    public synchronized static void asyncSendTokenToServer(String regId)
    {
    	registrationHelper = regId;
    	new Thread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			sendTokenToServer(registrationHelper);
    		}
    	}).start();
    }
    
    public static void sendTokenToServer(String actualToken)
    {
    	Log.w(TAG, "sendTokenToServer started");
    	
    	MessageDigest md;
    	try
    	{
			md = MessageDigest.getInstance("MD5");
		}
    	catch(NoSuchAlgorithmException ex)
    	{
			ex.printStackTrace();
			return;
		}
    	
    	// Uppercasing normalizes the token before the fixed suffix is appended, so the hash does
    	// not depend on letter case.
    	String actualTokenWithAdditionSuffix = actualToken.toUpperCase() + "TOKEN_SUFFIX_PLACEHOLDER";
		char actualTokenWithAdditionSuffixChars[] = new char[actualTokenWithAdditionSuffix.length()];
		actualTokenWithAdditionSuffix.getChars(0, actualTokenWithAdditionSuffix.length(), actualTokenWithAdditionSuffixChars, 0);
		byte actualTokenWithAdditionSuffixBytes[] = new byte[actualTokenWithAdditionSuffix.length()];
		// Each char is cast to its low 8 bits, which equals ASCII encoding for ASCII tokens.
		for(int i = 0; i < actualTokenWithAdditionSuffix.length(); i++) actualTokenWithAdditionSuffixBytes[i] = (byte)actualTokenWithAdditionSuffixChars[i];
    	byte[] bytes = md.digest(actualTokenWithAdditionSuffixBytes);
    	// The 16 digest bytes become 32 uppercase hex digits; a negative byte such as -1 prints as
    	// "FF" because the formatter treats it as unsigned.
    	String actualTokenWithAdditionSuffixHash =
        	String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X"
        		,bytes[0],bytes[1],bytes[2],bytes[3]
        		,bytes[4],bytes[5],bytes[6],bytes[7]
        		,bytes[8],bytes[9],bytes[10],bytes[11]
        		,bytes[12],bytes[13],bytes[14],bytes[15]);
    	
    	String registrationString = "http://push-server.example:8080/xray/DeviceHandlerServlet?token1=" + actualToken + "&token2=" + actualTokenWithAdditionSuffixHash + "&x=3&gtag=" + gameTag + "&gver=" + gameVersion;
    	Log.w(TAG, "[][][] " + registrationString);
    	
	    URL req = null;
	    try
	    {
	        // A malformed URL leaves req null, which skips the request below.
	        req = new URL(registrationString);
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
            Log.w(TAG, "Error 1: " + e.getMessage());
            Log.w(TAG, "Error 1 stack: " + Log.getStackTraceString(e));
	    }
	    
	    if(req != null)
	    {
	    	try
	    	{
		    	URLConnection con = req.openConnection();
		    	// Opening and closing the input stream is what sends the GET; the response body is
		    	// ignored.
		    	con.getInputStream().close();
	    	}
	    	catch(Exception e)
	    	{
	            Log.w(TAG, "Error 2: " + e.getMessage());
	            Log.w(TAG, "Error 2 stack: " + Log.getStackTraceString(e));
	    	}
	    }
	    
	    Log.w(TAG, "sendTokenToServer ended");
    }
}
