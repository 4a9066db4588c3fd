/*
 * Makes sure the game's data is on the device before handing control back to MainActivity.
 * onResume first looks for every expected file among the bundled assets, then for a main expansion
 * file of exactly the configured size in the app's obb directory; if either is found it reports
 * success and finishes. Otherwise a license check started in onCreate picks a download URL
 * (policy, stored preference or server default) and shows a download prompt. Accepting checks free
 * space, sets cachePath and runs DownloadFileAsync, which streams the file, shows progress and
 * either reports success or offers a retry. The static cachePath and downloadTask outlive the
 * activity instance, so a running download reattaches in onResume.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialogs are the platform's managed kind: showDialog(id) builds each one once through
 * onCreateDialog and reuses it afterwards.
 */
public class LoaderActivity extends Activity {

	/**
	 * Filled in onCreate with one entry: the main expansion file name and its size from the
	 * obb_size resource. It is null before onCreate, so getDefaultDownloadUrl and the space and
	 * progress code must not run earlier.
	 */
	private RemoteFile[] fileList; //files that need to be downloaded
	
	/**
	 * Set by the license callback or by the forced path in onResume, and read by DownloadFileAsync
	 * for every entry of fileList, so all entries are fetched from this same URL.
	 */
	protected String currentDownloadUrl = "";
	
	/**
	 * Names that must all exist in the root of the bundled assets for CheckFiles(null) to succeed;
	 * a name also matches with ".jet" appended. That check reads only the names, not the sizes or
	 * third values.
	 */
	private RemoteFile[] fileListInternal = 
	{
		new RemoteFile("start.mp4", 32625786, 0), 
		new RemoteFile("animations.dat", 5307, 0),
		new RemoteFile("animations.idx", 283, 0),
		new RemoteFile("common.dat"   , 7095799, 0),
		new RemoteFile("common.idx"   , 3207, 0),
		new RemoteFile("scenes.dat"   , 40251238, 0),
		new RemoteFile("scenes.idx"   , 1541, 0),
		new RemoteFile("sounds.dat"   , 10340550, 0),
		new RemoteFile("sounds.idx"   , 1949, 0),
		new RemoteFile("templates.dat", 2618614, 0),
		new RemoteFile("templates.idx", 9939, 0),
		new RemoteFile("voices.dat"   , 9182244, 0),
		new RemoteFile("voices.idx"   , 4414, 0),
		
		new RemoteFile("videos.dat"   , 0, 0),
		new RemoteFile("videos.idx"   , 11, 0),

		new RemoteFile("textures.dat"    , 19468123, 0),
		new RemoteFile("textures.idx"    , 4176, 0),
		new RemoteFile("textures-pvr.dat", 8646567, 0),
		new RemoteFile("textures-pvr.idx", 3768, 0),
		new RemoteFile("textures-ati.dat", 14237223, 0),
		new RemoteFile("textures-ati.idx", 3768, 0),
		new RemoteFile("textures-s3.dat" , 14578922, 0),
		new RemoteFile("textures-s3.idx" , 3768, 0)
	
	};
	
	/**
	 * Joins the server_url string resource with the first fileList name, e.g. server_url followed
	 * by "main.7.<package>.obb" when versionCode is 7. Needs onCreate to have filled fileList.
	 */
	protected String getDefaultDownloadUrl()
	{
		return GLHelper.getStringResource(this, "server_url") + fileList[0].fileName;		
	}
	
	    /**
	     Your application public key. It's the base64-encoded RSA public
	    key of your Google Play account.
	    */
	 public static final String BASE64_PUBLIC_KEY = "REPLACE_WITH_BASE64_PUBLIC_KEY";
	    // Generate 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] {
	        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
	        14, 15, 16, 17, 18, 19, 20
	};
	
	/**
	 * Receives the asynchronous result of mChecker.checkAccess started in onCreate.
	 */
	private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    /**
     * Queried by the license callback for the name, URL and size of expansion file 0.
     */
    private APKExpansionPolicy mPolicy;
    
    /**
     * Appended to each output file name in doInBackground; while it is empty the file is written
     * under its plain name.
     */
    private static final String serverExtraExtension = "";	//extra extension appended to downloaded file names

	/**
	 * JobDone only tells -1 apart from everything else, so this code, like every non -1 value,
	 * reaches MainActivity as false.
	 */
	public static final int RESULT_CONNECTION = 1;	
	/**
	 * Passed to JobDone from the not-enough-space dialog in chooseDataLocation.
	 */
	private static final int RESULT_NOMEM = 2;	

	private static final String PHONE = "Phone";
	/**
	 * Label added by chooseDataLocation when the obb directory has room; choosing it sets
	 * cachePath to that directory.
	 */
	private static final String SD_CARD = "SD Card";
	public static final String noMemMessage = "There is not enough space to store required game data.";

	private ProgressDialog progressDialog;
	/**
	 * Dialog ids for showDialog/onCreateDialog; they are consecutive values so every switch case
	 * stays distinct.
	 */
	private static final int DIALOG_PROGRESS = 1234 - 1070;
	private static final int DIALOG_CANCEL = 1234 - 1069;
		
	/**
	 * Kept so JobDone and onPause can dismiss the cancel prompt.
	 */
	private Dialog cancelDialog;

	public static final String DataDownloadInProgress = "Data download in progress...";
	public static final String CancelDownloadPrompt = "Would you like to cancel the download process?";
	/**
	 * %s is filled with downloadErrorCause when the retry dialog is built.
	 */
	public static final String RetryDownloadPrompt = "There was a problem downloading files. (%s) Would you like to retry the download process?";

	private static final int DIALOG_RETRY = 1234 - 1068;	
	private AlertDialog retryDialog; 
	/**
	 * Set by onPostExecute from the exception message of a failed download.
	 */
	private String downloadErrorCause = "";	

	private static final int DOWNLOAD_DIALOG = 1234 - 1067;	
	private AlertDialog downloadDialog; 
	/**
	 * %s is the product_name resource and %d is obb_size in whole MB by integer division, e.g.
	 * 150000000 bytes gives 143.
	 */
	public static final String DataDownloadPrompt = "%s requires to download %dMB of assets from game server. Would you like to download it now?";
	
	private static final int GOOGLE_PLAY_DIALOG = 1234 - 1066;	
	private AlertDialog googleDialog;
	public static final String GooglePlayReceivingDataPrompt = "%s is retrieving data from Google Play... Please wait...";
	
	/**
	 * Directory the game reads its data from: "" when the data is bundled as assets, otherwise the
	 * obb directory with a trailing slash. It stays null until a check succeeds or a location is
	 * chosen.
	 */
	private static String cachePath;
	
    /**
     * Yes goes on to the free-space check and download; No ends the loader with a failure result.
     */
    DialogInterface.OnClickListener downloadConfirmationDialogClickListener =
            new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            	case DialogInterface.BUTTON_POSITIVE:
            		Log.w("LoaderActivity", "BeginDownloadingFiles");
            		chooseDataLocation();
            		break;
            	case DialogInterface.BUTTON_NEGATIVE:
            		Log.w("LoaderActivity", "cancel");
            		JobDone(0);
            		break;
            }	            	
        }
	};
	
    /**
     * Yes starts a fresh DownloadFileAsync with the same cachePath and currentDownloadUrl.
     */
    DialogInterface.OnClickListener retryConfirmationDialogClickListener =
            new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            	case DialogInterface.BUTTON_POSITIVE:
            		Log.w("LoaderActivity", "BeginDownloadingFiles");
            		BeginDownloadingFiles();
            		break;
            	case DialogInterface.BUTTON_NEGATIVE:
            		Log.w("LoaderActivity", "cancel");
            		JobDone(0);
            		break;
            }	            	
        }
	};	
	
    /**
     * Shared by the download, retry and Google Play dialogs, so backing out of any of them ends
     * the loader with a failure result.
     */
    DialogInterface.OnCancelListener downloadConfirmationDialogCancelListener =
    		new DialogInterface.OnCancelListener()	{

		@Override
		public void onCancel(DialogInterface dialog) {
        	Log.w("LoaderActivity", "LoaderActivity::CANCEL");        	
    		JobDone(0);
		}    	
    };	
    
    /**
     * No reopens the progress dialog, which the back key already dismissed. Yes cancels the task
     * with interruption and finishes. Since JobDone runs here first, onCancelled later sees the
     * activity finishing and does not call JobDone again.
     */
    DialogInterface.OnClickListener downloadCancelDialogClickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_NEGATIVE: {
                	showDialog(DIALOG_PROGRESS);
                    break;
            	}
            	case DialogInterface.BUTTON_POSITIVE: {
                    if (downloadTask != null) {
                    	downloadTask.cancel(true);
                    	downloadTask = null;
        			}
                    
                    JobDone(0);
            	}
            }
        }
    };
	
    /**
     * Backing out of the cancel prompt behaves like No and returns to the progress dialog.
     */
    DialogInterface.OnCancelListener downloadCancelDialogCancelListener =
    		new DialogInterface.OnCancelListener()	{

		@Override
		public void onCancel(DialogInterface dialog) {
        	showDialog(DIALOG_PROGRESS);
		}    	
    };	    	

	/**
	 * Back on the progress dialog does not stop the download; it asks first through the cancel
	 * prompt.
	 */
	DialogInterface.OnCancelListener progressDialogCancelListener =
    		new DialogInterface.OnCancelListener()	{

		@Override
		public void onCancel(DialogInterface dialog) {
			showDialog(DIALOG_CANCEL);
		}    	
    };    

	/**
	 * When true, onResume skips the wait for the license result and shows the download prompt with
	 * the default server URL.
	 */
	protected boolean force11BitDownloaderFlag = false;	

	/**
	 * Returns versionCode, which is part of the expansion file name; it falls back to 0 when the
	 * package lookup fails, giving "main.0.<package>.obb".
	 */
	public int getVersion()	
	{
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().
			getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) 
		{
			return 0;
		}
		
		return packageInfo.versionCode;
	}
	
	/**
	 * Each call creates a new task and keeps it in the static field so onResume can reattach it;
	 * doInBackground never reads the string argument.
	 */
	private void BeginDownloadingFiles()
	{
        downloadTask = new DownloadFileAsync(this);
		downloadTask.execute("dupa"); 
	}
	
	
	/**
	 * Delegates to GameLib and only adds a warning log when the check fails.
	 */
	public boolean crcCheck(String fileName, long crcToCheck)
	{	
		boolean res = GameLib.crcCheck(fileName, crcToCheck);
		if ( res == false )
			Log.w("LoaderActivity", "CRC check failed for: " + fileName);
			
		return res;
	}
	
	/**
	 * With null, every fileListInternal name must appear among the root assets; the first one
	 * missing, or any exception while listing, returns false. With a directory, the expansion file
	 * there must be non-empty and exactly obb_size bytes. On success cachePath becomes "" or that
	 * directory.
	 */
	private boolean CheckFiles(String dirPath)
	{
		//check if all expected files are packed as local assets
		if ( dirPath == null )
		{
			try 
			{
				String[] assetList = getAssets().list(""); 
				
	            Log.i("LoaderActivity", "Found " + assetList.length + " assets");
	            
	            for (int z = 0; z < fileListInternal.length; z++)
	            {
	            	boolean foundAsset = false;
	            	RemoteFile fileToFind = fileListInternal[z];
					for (int i = 0; i < assetList.length; i++)
					{
						// Asset names are compared ignoring case, so "Common.DAT" also matches.
						if ( assetList[i].equalsIgnoreCase(fileToFind.fileName) || assetList[i].equalsIgnoreCase(fileToFind.fileName + ".jet"))
						{
							foundAsset = true;
							Log.i("LoaderActivity", "Found expected asset: " + fileToFind.fileName);
							break;
						}						
					}
	
					if ( !foundAsset )
					{
						Log.i("LoaderActivity", "----> Expected asset (" + fileToFind.fileName + ") not found! Skipping...");
						return false;						
					}
	            }
			}
			catch (Exception ex)
			{
				return false;
			}
			
			// An empty cachePath tells readers that the data comes from the assets.
			cachePath = "";
		}
		else	//check the obb file in the given directory
		{
	        
			int obbSize = GLHelper.getIntResource(this, "obb_size");
			
			Log.i("LoaderActivity", "obbSize retrieved from strings.xml: " + obbSize);
			
	        // dirPath is joined without a separator, so it must end with "/", as
	        // getObbMainFileDir's result does.
	        File fileToCheck = new File(dirPath + "main." + getVersion() + "." + this.getPackageName() + ".obb");
	        
	        Log.i("LoaderActivity", "actual size: " + (fileToCheck == null ? "NO FILE FOUND!" : fileToCheck.length()));
	        
	        // File.length() is 0 for a missing file, so a missing file fails here; a file of
	        // obb_size minus one byte, such as a partial download, fails as well.
	        if ( fileToCheck == null || fileToCheck.length() == 0 || fileToCheck.length() != obbSize )
	        {
	        	return false;
	        }
			cachePath = dirPath;
		}		
		
        Log.w("LoaderActivity", "Cache path set to: " + cachePath);


        return true; 	        
	}
    
	/**
	 * Creates the directory, then adds up the bytes still to be fetched: a missing file counts in
	 * full, and a present file counts the difference to its expected size. For example, 400 of
	 * 1000 bytes present adds 600.
	 */
	private long getRequiredSpace(String dirPath)
	{
		Log.w("getRequiredSpace", dirPath);

		long requiredSpace = 0;
		
        File gameDirectory = new File(dirPath);
		
        gameDirectory.mkdirs();
        
        List<String> existingFiles=Arrays.asList(gameDirectory.list());
        
        for( RemoteFile tmpFile: fileList )
        {
			if ( !existingFiles.contains(tmpFile.fileName))
			{
				requiredSpace += tmpFile.byteSize;
			}
        	else
        	{
        		File fileToCheck = new File(gameDirectory, tmpFile.fileName);
        		if ( fileToCheck.length() != tmpFile.byteSize )
        		{
    				requiredSpace += tmpFile.byteSize - fileToCheck.length();        			
        		}
        	}        		
        }

		Log.i("required space", dirPath + ": " + requiredSpace);        

        return requiredSpace;		
	}
	

	
	/**
	 * The only location offered is the obb directory, and only when free space on the external
	 * cache volume covers getRequiredSpace. With no entry, a not-enough-space dialog ends with
	 * RESULT_NOMEM; with one, cachePath is set and the download starts.
	 */
	protected void chooseDataLocation()
	{
		long neededSize = 0;
		
        for( RemoteFile tmpFile: fileList )
        {
        	neededSize += tmpFile.byteSize;
        }
        
        Log.i("internal", "" + getBytesFreeInternal());
        Log.i("phone", "" + getBytesFreePhone());        
        Log.i("external", "" + getBytesFreeExternal());    

        List<CharSequence> list = new ArrayList<CharSequence>();
        
        // hasInternalMem is tested first, so getRequiredSpace, which creates the directory, runs
        // only when external storage is mounted.
        if ( hasInternalMem() && getBytesFreeInternal() >= getRequiredSpace(getInternalDir()))
        	list.add(SD_CARD);
        
        if ( list.size() == 0 )
        {
            final Activity activity = this;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Not enough space")
                   .setMessage(noMemMessage)
                   .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   
                    	   JobDone(RESULT_NOMEM);
                       }
                   });
            builder.show();            
        }
        else if ( list.size() == 1 )
        {
        	String name = (String) list.get(0);
        	if ( name.equals(SD_CARD) )
        	{
        		cachePath = getInternalDir();
        	}
        	
		    BeginDownloadingFiles();        	
        }
	}
	
	/**
	 * Removes every fileList entry under dirPath; a null path does nothing.
	 */
	private void deleteFiles(String dirPath)
	{
		if ( dirPath != null )
		{
	        for( int i = 0; i < fileList.length; i++ )
	        {
	        	RemoteFile fileInfo = fileList[i];        		
	        	File fileToDelete = new File(dirPath, fileInfo.fileName);                		
	        	fileToDelete.delete();
	        }
		}		
	}	
	
    private boolean hasExternalMem()
    {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
	/**
	 * Free bytes equal the block size times the available blocks, e.g. 4096 times 1000 gives
	 * 4096000. Returns 0 when storage is not mounted or StatFs throws.
	 */
	private long getBytesFreeExternal() 
	{ 
		if ( !hasExternalMem() )
			return 0;
		
		try
		{
			StatFs lStatFs = new StatFs(Environment.getExternalStorageDirectory().getPath() + "/_ExternalSD/"); 
			long lSize = lStatFs.getBlockSize(); 
			long lAvail = lStatFs.getAvailableBlocks(); 
			return lSize * lAvail; 
		} catch (Exception ex)
		{
			return 0;
		}
	}
	
	/**
	 * Measures the volume holding the app's external cache directory; returns 0 when
	 * hasInternalMem is false.
	 */
	private long getBytesFreeInternal()
	{ 
		if ( !hasInternalMem() )
			return 0;

		StatFs lStatFs = new StatFs(this.getApplication().getExternalCacheDir().getPath()); 
		long lSize = lStatFs.getBlockSize(); 
		long lAvail = lStatFs.getAvailableBlocks(); 
		return lSize * lAvail; 
	}
	
	private long getBytesFreePhone()
	{ 
		if ( !hasPhoneMem() )
			return 0;

		StatFs lStatFs = new StatFs(getPhoneDir()); 
		long lSize = lStatFs.getBlockSize(); 
		long lAvail = lStatFs.getAvailableBlocks(); 
		return lSize * lAvail; 
	}	    
	
	/**
	 * Static so other code can find the data directory after this activity has finished.
	 */
	public static String getCachePath()
	{
		return cachePath;
	}
	    
    private boolean hasInternalMem()
    {
    	// Requires mounted external storage and a non-null external files directory; the second
    	// call returns null when that storage is unavailable.
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && this.getApplication().getExternalFilesDir(null) != null;
    }
    
    private String getInternalDir()
    {
    	return getObbMainFileDir();
    }

    private boolean hasInternalCache()
    {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && this.getApplication().getExternalCacheDir() != null;
    }	
    
    private String getInternalCacheDir()
    {
    	return this.getApplication().getExternalCacheDir().getPath();
    }	
    
    private boolean hasPhoneMem()
    {
    	return getFilesDir() != null;
    }
    
    private String getPhoneDir()
    {
    	return this.getApplication().getFilesDir().getPath();
    }    

    private boolean hasPhoneCache()
    {
    	return getCacheDir() != null;
    }	
    
    private String getPhoneCacheDir()
    {
    	return this.getApplication().getCacheDir().getPath();
    }    

    /**
     * Builds <external storage>/Android/obb/<package>/ with a trailing slash, which CheckFiles
     * relies on when joining the file name.
     */
    private String getObbMainFileDir()
    {
    	return Environment.getExternalStorageDirectory() + "/Android/obb/" + this.getPackageName() + "/";    	
    }	   
    	
	/**
	 * Static so a download started by one instance survives recreation and is reattached in
	 * onResume.
	 */
	private static DownloadFileAsync downloadTask=null;
	
	// -1 means the data is available
	private void JobDone(int result)
	{
        // Only -1 counts as success. MainActivity is told before finish(), the task reference is
        // cleared so a later onResume does not reattach it, and the cancel dialog is closed so it
        // does not outlive the activity.
        MainActivity.OnChildActivityFinished(result == -1);
        downloadTask = null;
        
        if ( cancelDialog != null )
        	cancelDialog.dismiss();
		
		this.finish();
	}
	
	@Override // invoked during init
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Built before anything else so that getDefaultDownloadUrl, the space checks and the
		// progress maximum have the expected name and size.
		fileList = new RemoteFile[]
        { 
			new RemoteFile("main." + getVersion() + "." + this.getPackageName() + ".obb", 
					GLHelper.getIntResource(this, "obb_size"), 
					0) 
        };            
        
	    super.onCreate(savedInstanceState);

        // Zero animation ids turn off the transition animation.
        overridePendingTransition(0, 0);
        
        // Keeps the screen on so a long download is not interrupted by the device sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
        
        String hash = (deviceId);
        
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
	        // Construct the LicenseChecker with a policy.
		mPolicy = new APKExpansionPolicy(this, new AESObfuscator(SALT, getPackageName(), hash) );
		mChecker = new LicenseChecker(this, mPolicy, BASE64_PUBLIC_KEY );
		// Returns at once; the result arrives later in MyLicenseCheckerCallback, while onResume
		// shows the Google Play waiting dialog.
		mChecker.checkAccess(mLicenseCheckerCallback);
			
	}
	 /**
	   Handle server responses.
	*/
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
	 	/**
	 	 * Takes the expansion URL for index 0 from the policy. A non-null URL is saved under
	 	 * "expansionURL"; otherwise the saved one is used, or the server default if none was
	 	 * saved. It then swaps the waiting dialog for the download prompt. The isFinishing guard
	 	 * covers the case where onResume already found the data and finished.
	 	 */
	 	@Override
	    public void allow(int policyReason) {
	        if (isFinishing()) {
	            // Don't update UI if Activity is finishing.
	            return;
	        }
	        // Should allow user access.

	        String expansionFileName = mPolicy.getExpansionFileName(0); //get file name
	        String expansionURL = mPolicy.getExpansionURL(0);			//get download url
	        long expansionFileSize = mPolicy.getExpansionFileSize(0);	//get expansion file size
	        
	        if ( expansionURL != null )
	        {
		        // Shared Preferences will be used to store the last received download url.
		        SharedPreferences settings = getSharedPreferences("preferences", 0);
		        // Preparing for storing data
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString("expansionURL", expansionURL);
		        editor.commit();
	        }
	        else
	        {
		        // Fall back to the stored url
		        SharedPreferences settings = getSharedPreferences("preferences", 0);
		        // Falls back in order: first a URL saved by an earlier allowed check, then
		        // getDefaultDownloadUrl.
		        expansionURL = settings.getString("expansionURL", getDefaultDownloadUrl());
	        }
	        
	        currentDownloadUrl = expansionURL;
	        
	       Log.i("LoaderActivity", "================================ ALLOW " + policyReason);
	       Log.i("LoaderActivity", "===================== EXPANSION NAME: " + expansionFileName);
	       Log.i("LoaderActivity", "===================== EXPANSION URL: " + expansionURL);        
	       Log.i("LoaderActivity", "===================== EXPANSION SIZE: " + expansionFileSize);
	        
	       if ( googleDialog != null )
	       {
	    	   googleDialog.dismiss();
	       }
	       
	       showDialog(DOWNLOAD_DIALOG);
	    }

	    /**
	     * A refused license still leads to the download prompt, but with the server default URL.
	     */
	    @Override
	    public void dontAllow(int policyReason) {
	        if (isFinishing()) {
	            // Don't update UI if Activity is finishing.
	            return;
	        }
	        
	    	 Log.i("LoaderActivity", "================================ DON'T ALLOW " + policyReason);
	    	 
	    	 
	         currentDownloadUrl = getDefaultDownloadUrl();
	    	 
	    	 if ( googleDialog != null )
		       {
		    	   googleDialog.dismiss();
		       }	    	 	    	 
	    	 
	    	 showDialog(DOWNLOAD_DIALOG);        
	    }

	    /**
	     * Same path as dontAllow: server default URL and the download prompt.
	     */
	    @Override 
	    public void applicationError(int errorCode) {
	        if (isFinishing()) {
	            // Don't update UI if Activity is finishing.
	            return;
	        }	        
	        
	       	Log.e("LoaderActivity", "===================== ERROR " + errorCode);
	       	
            currentDownloadUrl = getDefaultDownloadUrl();
 	    	 
	    	 if ( googleDialog != null )
		       {
		    	   googleDialog.dismiss();
		       }	    	 	    	 
	    	 
	    	 showDialog(DOWNLOAD_DIALOG);        
	    }
	}		
	
	/**
	 * Checks run in order: a finished task is dropped, a running task is reattached, then the
	 * assets, then the obb file, and only then a prompt is shown. Because this runs on every
	 * resume, data that appears while the app is paused is picked up next time.
	 */
	@Override // invoked upon focus of this component
	protected void onResume() 
	{
	 	Log.w("LoaderActivity", "onResume");
		
	 	super.onResume();

	 	// active turns false only in onPostExecute, so this removes a task whose result went to an
	 	// earlier instance.
	 	if (  downloadTask != null && !downloadTask.isActive() )
	 	{
            downloadTask.cancel(true);
            downloadTask = null;
	 	}
	 	
	 	if ( downloadTask != null )
	 	{
	 		// Redirects progress updates and results to this instance, which may be a new one
	 		// after recreation.
	 		downloadTask.context = this;
			showDialog(DIALOG_PROGRESS);
	 	}
	 	else if ( CheckFiles(null) )	//assets
	 	{
	 		JobDone(-1);
	 	}
	 	else if ( CheckFiles(getObbMainFileDir()) )		//external storage
	 	{
	 		JobDone(-1);
	 	}
		else
		{
			if ( force11BitDownloaderFlag )
			{
				// Skips the license wait and uses the server default URL.
				currentDownloadUrl = getDefaultDownloadUrl();
				showDialog(DOWNLOAD_DIALOG);					
			}
			else
				showDialog(GOOGLE_PLAY_DIALOG);
		}
	}	
	
	
	public void setCachePath(String path)
	{
		cachePath = path;
	}
	
	/**
	 * Closes every open dialog while paused; onResume decides again which one to show.
	 */
	@Override // invoked upon activity losing focus
	protected void onPause() 
	{
		if ( retryDialog != null )
			retryDialog.dismiss();
		if ( cancelDialog != null )
			cancelDialog.dismiss();
		if ( downloadDialog != null )
			downloadDialog.dismiss();
		if ( googleDialog != null )
			googleDialog.dismiss();
		
		super.onPause();
	}

	
    /**
     * neededSize, the sum of the expected file sizes, is the progress maximum. With one fileList
     * entry it equals obb_size.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) 
    {
        int neededSize = 0;
				
        for( RemoteFile tmpFile: fileList )
        {
        	neededSize += tmpFile.byteSize;
        }        
        
        switch (id) 
        {
				case DIALOG_CANCEL: 
		    		 {
		                AlertDialog.Builder downloadCancelDialogBuilder = new AlertDialog.Builder(this);
		                downloadCancelDialogBuilder.setMessage(CancelDownloadPrompt);
		                downloadCancelDialogBuilder.setPositiveButton("Yes", downloadCancelDialogClickListener);
		                downloadCancelDialogBuilder.setNegativeButton("No", downloadCancelDialogClickListener);
		                downloadCancelDialogBuilder.setOnCancelListener(downloadCancelDialogCancelListener);
		                cancelDialog = downloadCancelDialogBuilder.create();        		 
		                
		                return cancelDialog;
		            }
				case DIALOG_PROGRESS: 
		    		 {
		                 progressDialog = new ProgressDialog(this);
		                 progressDialog.setMessage(DataDownloadInProgress);
		                 progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		                 // The maximum is in bytes because onProgressUpdate passes the running
		                 // byte total.
		                 progressDialog.setMax(neededSize);
		                 progressDialog.setCancelable(true);
		                 progressDialog.setOnCancelListener(progressDialogCancelListener);
		                 
		                 return progressDialog;
		            }
				case DIALOG_RETRY:
		    		 {		                 
		                 AlertDialog.Builder downloadConfirmationDialog = new AlertDialog.Builder(this);	    
		                 // This message is fixed when the dialog is built, which is why
		                 // onPostExecute removes the dialog before showing it again.
		                 downloadConfirmationDialog.setMessage(String.format(RetryDownloadPrompt, downloadErrorCause));
		                 downloadConfirmationDialog.setPositiveButton("Yes", retryConfirmationDialogClickListener);
		                 downloadConfirmationDialog.setNegativeButton("No", retryConfirmationDialogClickListener);
		                 downloadConfirmationDialog.setOnCancelListener(downloadConfirmationDialogCancelListener);
		                 retryDialog = downloadConfirmationDialog.create();
		                 
		                 return retryDialog;
		            }
				case DOWNLOAD_DIALOG:
		    		 {		                 
		                 AlertDialog.Builder downloadConfirmationDialog = new AlertDialog.Builder(this);	    
		                 
		                 downloadConfirmationDialog.setMessage(String.format(DataDownloadPrompt, GLHelper.getStringResource(this, "product_name"), 
		                		 	GLHelper.getIntResource(this, "obb_size") / 1024 / 1024) );
		                 downloadConfirmationDialog.setPositiveButton("Yes", downloadConfirmationDialogClickListener);
		                 downloadConfirmationDialog.setNegativeButton("No", downloadConfirmationDialogClickListener);
		                 downloadConfirmationDialog.setOnCancelListener(downloadConfirmationDialogCancelListener);
		                 downloadDialog = downloadConfirmationDialog.create();
		                 
		                 return downloadDialog;
		            }      
				case GOOGLE_PLAY_DIALOG:
		    		{		                 
		                AlertDialog.Builder googlePlayDialogBuilder = new AlertDialog.Builder(this);	    
		                
		                googlePlayDialogBuilder.setMessage(String.format(GooglePlayReceivingDataPrompt, GLHelper.getStringResource(this, "product_name")));
		                // This dialog has no buttons; only the license callback dismisses it, and
		                // backing out ends the loader.
		                googlePlayDialogBuilder.setOnCancelListener(downloadConfirmationDialogCancelListener);
		                googleDialog = googlePlayDialogBuilder.create();
		                
		                return googleDialog;
		            }                      
        }

        return super.onCreateDialog(id, args);
    }

	/**
	 * Runs the download on a background thread. It keeps the connection and streams in fields so
	 * the error path and onCancelled can close them. context points to the activity instance
	 * currently shown.
	 */
	class DownloadFileAsync extends AsyncTask <String, Integer, Integer> 
	{
		HttpURLConnection connection = null; 
		InputStream input;	
		OutputStream output;
		String exceptionString;
		LoaderActivity context;
		
		/**
		 * Stays true until onPostExecute, which lets onResume tell a finished task from a running
		 * one.
		 */
		Boolean active = true;
		public DownloadFileAsync (LoaderActivity c)
		{
	        context = c;
		}
		
		public Boolean isActive()
		{
			return active;
		}

	    /**
	     * Returns -1 on success, 0 when cancelled during a read and 1 on any exception. Each
	     * fileList entry is fetched from currentDownloadUrl into cachePath in 1 KB chunks. total
	     * adds up across all entries, so progress covers the whole set.
	     */
	    @Override
	    protected Integer doInBackground(String... aurl)
	    {
	        int result = -1;
	        try
	        {
	        	long total = 0;	    		        
	    		
	    		File tmpCacheDir = new File(cachePath);
	    		tmpCacheDir.mkdirs();
    		
	    		File cacheDir = new File(cachePath + "/");
	            cacheDir.mkdirs();
	            
	            File newFile;
	            
	            for (int i = 0; i < fileList.length; i++)	//loop via all files 
	            {
	            	if (isCancelled())
            			break;
	        				        	
		            RemoteFile fileToDownload = fileList[i];
		                        	          	
		            boolean crcCheckResult = false;
		            
		            newFile = new File(cachePath + "/" + fileToDownload.fileName);
		            
		            // crcCheckResult is false here, so any earlier copy, such as a partial file
		            // from a failed attempt, is removed before the download starts again from the
		            // beginning.
		            if ( crcCheckResult == false )
		            {
		        		if ( newFile.exists() )
			        		newFile.delete();  	
		            }
		            
		            if ( !crcCheckResult )
		            {   
	                    Log.i("LoaderActivity", "========================= Downloading file " + (i + 1) + " from: " + currentDownloadUrl);
		            	URL url = new URL(currentDownloadUrl);
		            	connection = (HttpURLConnection) url.openConnection();
		            	// 10 s to connect and 30 s per read. A timeout throws, which gives result
		            	// 1 and the retry dialog.
		            	connection.setConnectTimeout(10000);
		            	connection.setReadTimeout (30000);    	
		            	// Asking for an unencoded body makes the bytes received match the file
		            	// size, and so the progress maximum.
		            	connection.setRequestProperty("Accept-Encoding", "identity");

			            input = new BufferedInputStream(connection.getInputStream());
		
			            output = new FileOutputStream(cachePath + "/" + fileList[i].fileName + serverExtraExtension);	//create file
		
			            byte data[] = new byte[1024];
			            
			            int count;
			            int updateCounter = 0;
			            while ((count = input.read(data)) != -1)	//read from server and write to file
	                    {	
			            	// Breaks out with result 0; the outer loop then stops at its own
			            	// isCancelled check.
			            	if ( this.isCancelled() )
			            	{
			            		result = 0;
			            		break;
			            	}
			            	
	                        total += count; 
	                        updateCounter++;
	                        // Publishes every 100 reads, roughly every 100 KB when reads fill the
	                        // 1024-byte buffer; shorter reads make the interval smaller.
	                        if ( updateCounter % 100 == 0 )
	                        	publishProgress((int)total);
	                        output.write(data, 0, count);
	                        output.flush();
	                    }
	                    
	                    output.flush();
	                    output.close();
	                    input.close(); 
	                    
	                    connection.disconnect();
	                    connection = null;
		            }        
		        }
	        }
	        catch (Exception e) 
	        {
	        	Log.e("inbackground", "connection failed", e);	
		        exceptionString = e.getMessage();
		        
	        	// Result 1 makes onPostExecute show the retry dialog with exceptionString.
	        	result = 1;
	        	
	        	// Any field that is still null throws here, and the empty catch absorbs it.
	        	try
	        	{
	        		connection.disconnect();
        			connection = null;
        			input.close();
        			output.close();
        		}
	        	catch (Exception ex2)
	        	{
	        		//no open connection
	        	}
	        }
	        return result;
	    }
	    
		/**
		 * After cancel(), this runs on the UI thread instead of onPostExecute. Closing the stream
		 * and connection unblocks a read in progress. JobDone runs only when the loader is not
		 * already finishing.
		 */
		@Override
		protected void onCancelled()
		{
			Log.w("LoaderActivity", "onCancelled");		
	    	try
	    	{
	    		input.close();
	    		connection.disconnect();
    			connection = null;
    		}
	    	catch (Exception ex2)
	    	{
	    		//already closed
	    	}
        	
	    	// The cancel prompt has ended the loader already.
	    	if ( !context.isFinishing() )
	    		context.JobDone(0);
		}
		
	    /**
	     * Marks the task finished, then closes the progress dialog, which throws if it was never
	     * shown. -1 finishes with success; any other result asks whether to retry.
	     */
	    @Override
	    protected void onPostExecute(Integer result) 
	    {
	    	active = false;
			Log.w("LoaderActivity", "onPostExecute");					
	    	
	        try 
	        {
	        	context.dismissDialog(DIALOG_PROGRESS);
	        }
	        catch (Exception ex)
	        {
	        	//dialog was never shown
	        }

	        if ( result == -1 )
	        {
	        	//OK
		        context.JobDone(result);
	        }
	        else
	        {	        
			    context.downloadErrorCause = exceptionString;	        	
			    // Removing the managed dialog makes onCreateDialog rebuild it with the new error
			    // text.
			    context.removeDialog(DIALOG_RETRY);
		        context.showDialog(DIALOG_RETRY);	        		
	        }
	    }

	    /**
	     * Runs on the UI thread before doInBackground. It clears the error text and opens the
	     * progress dialog on the activity that created the task.
	     */
	    @Override
	    protected void onPreExecute() 
	    {
	        super.onPreExecute();	
	        
	        exceptionString = "";
	        
	        showDialog(DIALOG_PROGRESS);
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) 
	    {
	    	// Uses the progressDialog of the activity now attached, which onCreateDialog created
	    	// for DIALOG_PROGRESS.
	    	context.progressDialog.setProgress(progress[0]); 
	    }
	}	
}
