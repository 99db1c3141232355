/*
 * Handles GCM push registration and stores everything in the "studo" shared preferences. register
 * checks Play Services and reuses the stored registration id if it was saved under the current app
 * versionCode. Otherwise it obtains a new id on a background task, uploads it and stores it.
 * Either way the id and a per-install uniqueid reach the server through an HTTP GET. unregister
 * drops the registration and the stored id so the next register fetches a fresh one. The context,
 * activity and gcm fields are set by register or unregister and read by the later helpers, so one
 * of those two must run first.
 */
package nl.zenrofen.StuDo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class GCM 
{
	/**
	 * Key for the versionCode saved next to the registration id; getRegistrationId compares it to
	 * the running version.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	GoogleCloudMessaging gcm;
	String SENDER_ID = "YOUR_GCM_SENDER_ID"; //project number
	static final String TAG = "studo";
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * register overwrites this with getRegistrationId's result, where an empty string means no
	 * usable id.
	 */
	String regid="StuDo";
	Activity activity;
	Context context;
	
	/**
	 * The fields are set first because checkPlayServices and the background task read them.
	 */
	public void register(Context context, Activity activity) 
	{
		this.context = context;
		this.activity = activity;
		// Permits network on the calling thread, because the token upload below runs synchronously
		// here; from FilterActivity that is the UI thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(activity);
			regid = getRegistrationId(context);
			System.out.println("have google play services id"+ regid);
			// An empty id means none was stored or the app version changed; both start a fresh
			// registration on a background thread.
			if(regid.isEmpty()){
				registerInBackground();
			} else 
			{
				//upload token to server even if exists
				String charset = "UTF-8";
				SharedPreferences settings = context.getSharedPreferences("studo", Context.MODE_PRIVATE);
				String uniqueid = settings.getString("uniqueid","" );
				// A new uniqueid is made only when the stored one is missing or shorter than 3
				// characters; that branch also saves the current token and an hour-precision
				// "last_updated" stamp.
				if(uniqueid==""||uniqueid.length()<3||uniqueid==null)
				{
						SharedPreferences.Editor editor = settings.edit();
						uniqueid = UUID.randomUUID().toString();
						editor.putString("uniqueid", uniqueid);
						editor.putString("token", regid);
						editor.putString("last_updated", new SimpleDateFormat("yyyyMMdd_HH").format(new Date()));
						editor.commit();
				}
				
				// The registration id and uniqueid go to the server as query parameters of a GET
				// request.
				String urlToken = "http://www.eventflyers.example/token.php?type=gcm&id="+regid+"&uniqueid="+uniqueid;
				Log.d("std", urlToken);
				try {
					
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
					{
					      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					      StrictMode.setThreadPolicy(policy);
					}
					
	   		      URLConnection connection = new URL(urlToken).openConnection();
	   		      connection.setRequestProperty("Accept-Charset", charset);
	   		      // Opening and closing the input stream sends the request; the status code is
	   		      // read afterwards from the same connection.
	   		      connection.getInputStream().close();
	   		      
	   		      HttpURLConnection httpConnection = (HttpURLConnection)connection;  
	   			  int responseCode = httpConnection.getResponseCode();  
	   			  // Only codes of 400 and above count as failure, and a failure is just printed,
	   			  // with no retry.
	   			  if (responseCode >= 400) //error
	   			  {
	   			      System.out.println("StuDo: not able to upload GCM registration id");
	   			  }else System.out.println("StuDo: uploaded GCM registration id "+regid);  

				} catch (IOException e) {e.printStackTrace();}
				
				
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}


	/**
	 * Returns true only for SUCCESS. For a recoverable status it shows the Play Services dialog on
	 * the activity field, and for any other status it logs that the device is unsupported.
	 */
	public boolean checkPlayServices() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns "" when no id is stored or when the stored versionCode differs from the current one.
	 * The MIN_VALUE default makes a missing version differ from any normal versionCode, so that
	 * case also forces re-registration.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("studo",
				Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Reads this package's own versionCode; a lookup failure is rethrown unchecked, so callers get
	 * a RuntimeException.
	 */
	private static int getAppVersion(Context context) 
	{
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * On a worker thread it gets an id, uploads it and then stores it, in that order. An
	 * IOException from gcm.register skips both later steps, so nothing is stored and the next
	 * register call tries again.
	 */
	private void registerInBackground() {

		new AsyncTask() 
		{
			@Override
			protected Object doInBackground(Object[] params) 
			{
				String msg = "";
				try {
					if (gcm == null) {
						// Covers the case where gcm was never set, using the context field instead
						// of the activity.
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					System.out.println("Device reg here " + regid);		
					// Persist the registration ID - no need to register again.
				    sendRegistrationIdToBackend(regid);
					// The id is stored even when the upload failed, since
					// sendRegistrationIdToBackend catches its own IOException; later register
					// calls then take the stored-id branch and upload again.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					// If there is an error, don't just keep trying to register.
				}
				return msg;
			}
			
		}.execute();
	}
	
	/**
	 * Unregisters and drops the stored registration_id, so a later register gets and uploads a
	 * new one.
	 */
	public void unregister(Context context, Activity activity)
	{
		// Sets the fields for checkPlayServices, as register does.
		this.context = context;
		this.activity = activity;
		//Check device for Play Services APK.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		if (checkPlayServices()) 
		{
 	 
 	        gcm = GoogleCloudMessaging.getInstance(activity);
 	       
 	        try {
 		        // The stored id is removed only when unregister returns normally; if it throws,
 		        // the id stays. PROPERTY_APP_VERSION is left in place either way.
 		        gcm.unregister();
 		        context.getSharedPreferences("studo", Context.MODE_PRIVATE).edit().remove(PROPERTY_REG_ID).commit();
 			} catch (Exception e) {e.printStackTrace();}
		}
	}

	
	// Upload the registration id to the server.
	private void sendRegistrationIdToBackend(String regid)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		String charset = "UTF-8";
		// Same uniqueid rule as in register: created only when missing or shorter than 3
		// characters.
		SharedPreferences settings = context.getSharedPreferences("studo", Context.MODE_PRIVATE);
			String uniqueid = settings.getString("uniqueid","" );
			if(uniqueid==""||uniqueid.length()<3||uniqueid==null)
			{
					SharedPreferences.Editor editor = settings.edit();
					uniqueid = UUID.randomUUID().toString();
					editor.putString("uniqueid", uniqueid);
					editor.putString("token", regid);
					editor.putString("last_updated", new SimpleDateFormat("yyyyMMdd_HH").format(new Date()));
					editor.commit();
			}
		
		String urlToken = "http://www.eventflyers.example/token.php?type=gcm&id="+regid+"&uniqueid="+uniqueid;
	    try {
			new DB(context);
		    URLConnection connection = new URL(urlToken).openConnection();
		    connection.setRequestProperty("Accept-Charset", charset);
		    connection.getInputStream().close();
		    
		    HttpURLConnection httpConnection = (HttpURLConnection)connection;  
			int responseCode = httpConnection.getResponseCode();  
			// As in register, only 400 and above counts as failure, and the result is only
			// printed.
			if (responseCode >= 400) //error
			{
			      System.out.println("StuDo: not able to upload GCM registration id");
			}else System.out.println("StuDo: uploaded GCM registration id "+regid);  
			
		} catch (final IOException ex) {ex.printStackTrace();}
	}
	

	/**
	 * Saves the id together with the current versionCode; commit writes synchronously, so it is
	 * stored before the background task ends.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = context.getSharedPreferences("studo",
				Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
}
