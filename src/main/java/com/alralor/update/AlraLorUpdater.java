/*
 * Checks a remote endpoint for a newer app version and offers the user an update dialog.
 * checkForUpdate reads a marker file in the app's files directory and, unless it holds the opt-out
 * token, builds a query string of device and app details and starts a RequestTask. The task's
 * background GET returns the body, which onPostExecute hands to handleResponse on the UI thread.
 * handleResponse parses the JSON, compares the reported version with the marker, and shows a
 * dialog whose choices rewrite the marker. The marker file is the only state kept across runs:
 * missing or empty, a version name, or the opt-out token.
 */
package com.alralor.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AlraLorUpdater {
	private static final String BASE_URL = "https://updates.example/androidapp/v1/version_check";
	private static final String UPDATE = "UPDATE";
	private static final String OPT_OUT = "OPT_OUT";
	
	private static String TAG = "AlraLorUpdater";
	
	/**
	 * Created just before it is shown, so it is always set by the time the click listener
	 * dismisses it.
	 */
	private AlertDialog alert = null;
	private Activity context = null;
	private String latestVersionName = null;
	/**
	 * Set only when the server's version differs from the marker; a non-null value is what makes
	 * handleResponse show the dialog.
	 */
	private String updateUrl = null;
	
	public AlraLorUpdater(Activity context) {
		this.context = context;
	}
	
	public void checkForUpdate() {
		String optedOut = readUpdateFile();
		// readUpdateFile returns "" when the file is missing or unreadable, so this never sees
		// null and only exact opt-out content stops the check.
		if (!optedOut.equals(OPT_OUT)) {
			// If getParams hits NameNotFoundException it returns "", and the URL then ends with a
			// bare "?".
			new RequestTask().execute(BASE_URL + "?" + getParams());
		}
	}
	
	private void handleResponse(String response) {
		try {
			JSONObject rootObject = new JSONObject(response);
			latestVersionName = rootObject.getString("latest_version_name");
						
			String lastVersionDownloaded = readUpdateFile();
			Log.v(TAG, "Last version downloaded: " + lastVersionDownloaded);
			Log.v(TAG, "Latest version: " + latestVersionName);
			
			// For example, after "Skip this update" on version 2.1 the file holds "2.1", so a
			// server reply of "2.1" shows nothing while "2.2" offers the update again.
			if (!latestVersionName.equals(lastVersionDownloaded)) {
				updateUrl = rootObject.getString("url");
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse response", e);
		}
		
		// On a parse failure updateUrl keeps its previous value, which is null on first use, so no
		// dialog appears.
		if (updateUrl != null) {
			final CharSequence[] items = {"Install now", "Ask me later", "Skip this update", "Never ask again"
};
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("New update available");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// Index 0 opens the URL, then falls into case 2 and records the version; index
			    	// 1 matches no case, so the marker is untouched and the next check asks again;
			    	// index 3 stops all future checks.
			    	switch (item) {
			    		case 0:
			    			Intent i = new Intent(Intent.ACTION_VIEW);
			    			i.setData(Uri.parse(updateUrl));
			    			context.startActivity(i);
			    			// falls through: remember the version that was downloaded
			    		case 2:
			    			writeUpdateFile(latestVersionName);
			    			break;
			    		case 3:
			    			writeUpdateFile(OPT_OUT);
			    			break;
			    	}
			    	alert.dismiss();
			    }
			});
			alert = builder.create();
			alert.show();
		}
	}
	
	private String getParams() {
		String params = "";
		try {
			String packageName = context.getApplication().getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			
			String model = android.os.Build.MODEL;
			String app_version_name = pi.versionName;
			int app_version_code = pi.versionCode;
			String os = android.os.Build.VERSION.RELEASE;
			String cpu_abi = android.os.Build.CPU_ABI;
			String cpu_abi2 = android.os.Build.CPU_ABI2;
			
		    // The mask keeps only the size bits; any value other than the four known sizes leaves
		    // "unknown".
		    int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		    String screen_layout = "unknown";
		    switch (screenLayout) {
		    case Configuration.SCREENLAYOUT_SIZE_SMALL:
		    	screen_layout = "small";
		    	break;
		    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		    	screen_layout = "normal";
		    	break;
		    case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    	screen_layout = "large";
		    	break;
		    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		    	screen_layout = "xlarge";
		    	break;
		    }
			
			String screen_width = String.valueOf(displaymetrics.widthPixels);
			String screen_height = String.valueOf(displaymetrics.heightPixels);
			
			// Free-text values are URL-encoded with the platform default encoding; numbers and the
			// fixed layout words are appended raw. String.valueOf turns a null version name into
			// "null".
			params = "model=" + URLEncoder.encode(model) +
					"&app=" + URLEncoder.encode(packageName) +
					"&app_version=" + URLEncoder.encode(String.valueOf(app_version_name)) +
					"&app_version_code=" + app_version_code +
					"&os=" + URLEncoder.encode(os) +
					"&screen_layout=" + screen_layout +
					"&screen_width=" + screen_width +
					"&screen_height=" + screen_height +
					"&cpu_abi=" + URLEncoder.encode(cpu_abi) +
					"&cpu_abi2=" + URLEncoder.encode(cpu_abi2);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Name not found exception", e);
		}
		return params;
	}
	
	private String readUpdateFile() {
		String result = "";
		try {
			File updateFile = new File(context.getFilesDir(), UPDATE);
			if (!updateFile.exists()) {
				return result;
			}
			RandomAccessFile raf = new RandomAccessFile(updateFile, "r");
			// Reads the whole file into a buffer sized to its length; decoding uses the default
			// charset, matching the encoding in writeUpdateFile.
			byte[] data = new byte[(int) raf.length()];
			raf.readFully(data);
			raf.close();
			
			result = new String(data);
		} catch (IOException e) {
			Log.e(TAG, "Could not read update file", e);
		}
		return result;
	}
	
	private void writeUpdateFile(String str) {
		try {
			File updateFile = new File(context.getFilesDir(), UPDATE);
			// Opened without append, so the file is truncated and holds only the last value
			// written.
			FileOutputStream fos = new FileOutputStream(updateFile);
			fos.write(str.getBytes());
			fos.close();
		} catch (IOException e) {
			Log.e(TAG, "Could not write update file", e);
		}
	}
	
	class RequestTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			String responseString = null;
			try {
				// Only the first argument is used.
				HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					// Throwing here sends non-200 replies to the same catch as network errors,
					// leaving the result null.
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				Log.e(TAG, "ClientProtocolException", e);
			} catch (IOException e) {
				Log.e(TAG, "IOException", e);
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result means the request failed, so nothing is parsed or shown.
			if (result != null) {
				handleResponse(result);
			}
		}
	}
	
}
