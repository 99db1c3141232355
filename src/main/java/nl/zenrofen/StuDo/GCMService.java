/*
 * Runs on the IntentService worker thread and handles incoming GCM intents. Send-error and
 * deleted-message types just post a notification listing the extras. A normal message posts its
 * "message" text, and if it carries a flyerid it records that id under "myeventsIndex" and adds a
 * Flyer built from the extras to the database through AppData. The wake lock from GCMReceiver is
 * released after handling. Every notification opens MyEventsActivity and uses the same id, so each
 * one replaces the one before it.
 */
package nl.zenrofen.StuDo;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

public class GCMService extends IntentService 
{
    public static final String TAG = "StuDo";
    /**
     * One fixed id for all notifications, so a new push replaces the previous notification instead
     * of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GCMService() 
    {
        super("GcmService");
        // The exception handler is installed when the service is constructed, before any intent is
        // handled.
        CustomExceptionHandler.setup(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Intents with empty extras are skipped but still reach the wake-lock release below.
        if (!extras.isEmpty()) 
        { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) 
            {
                sendNotification("Send error: " + extras.toString());
            }
            else 
            if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) 
            {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
            }
            // If it's a regular GCM message, do some work.
            else 
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) 
            {
                // Post notification of received message.
                sendNotification(extras.getString("message"));
                Log.i(TAG, "Received: " + extras.toString());
                
                // Each extra is read as a string, and a missing key gives null.
                String flyerid = extras.getString("flyerid");
                String img = extras.getString("img");
                String city = extras.getString("city");
                String website = extras.getString("web");
                String cat = extras.getString("cat");
                String sub = extras.getString("sub");
                if(flyerid!=null)
                {            
            	// All three parses share one try: with flyerid "12" and cat "x", fid becomes 12
            	// while category and subcategory stay 0. If flyerid itself fails to parse, all
            	// three stay 0 and a flyer with id 0 is still stored.
            	int iflyerid=0,icat=0,isub=0;
			    try{
			    	iflyerid = Integer.parseInt(flyerid);
					icat = Integer.parseInt(cat);
					isub = Integer.parseInt(sub);
			    }catch(Exception e){e.printStackTrace();}
				
                SharedPreferences settings = this.getApplicationContext().getSharedPreferences("studo", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Records the id of the latest pushed flyer under "myeventsIndex" in the shared
                // preferences.
                editor.putInt("myeventsIndex",iflyerid);
                editor.commit();
			    
				// The push carries no date or deleted value, so those Flyer fields stay null.
				Flyer flyer = new Flyer();
				flyer.fid = iflyerid;
				flyer.img = img;
				flyer.category = icat;
				flyer.subcategory = isub;
				flyer.website = website;
				flyer.city = city;
				
				AppData data = AppData.getInstance(this);
				// The database is bound before data.db is used, as in FilterActivity.
				data.setDB(this);
				data.db.addFlyer(flyer);
                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
	GCMReceiver.completeWakefulIntent(intent);
	
	ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
	
	if (!tasks.isEmpty() && tasks.get(0).topActivity.getPackageName()
	             .equalsIgnoreCase(getPackageName()))
	{
	}

    }
    
    // Put the message into a notification and post it.
    private void sendNotification(String msg) 
    {
    	// The current time, truncated to an int, gives each PendingIntent its own request code.
    	int requestID = (int) System.currentTimeMillis();

      Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

      mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

      Intent notificationIntent = new Intent(getApplicationContext(), MyEventsActivity.class);
      // CLEAR_TOP with SINGLE_TOP reuses a running MyEventsActivity, clearing activities above it
      // instead of stacking a new instance.
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // FLAG_UPDATE_CURRENT keeps a matching PendingIntent but replaces its extras with this
      // intent's.
      PendingIntent contentIntent = PendingIntent.getActivity(this, requestID, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
      
      // BigTextStyle shows the full text when the notification is expanded, and auto-cancel
      // removes the notification once it is tapped.
      NotificationCompat.Builder mBuilder =
              new NotificationCompat.Builder(getApplicationContext())
              .setSmallIcon(R.drawable.icon76)
              .setContentTitle("STuDo")
              .setStyle(new NotificationCompat.BigTextStyle()
              .bigText(msg))
              .setContentText(msg)
              .setAutoCancel(true);
      
      // Plays the default notification sound.
      mBuilder.setSound(alarmSound);
      mBuilder.setContentIntent(contentIntent);
      // Pass the Notification to the NotificationManager:
      mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
  }

}
