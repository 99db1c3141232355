/*
 * Sends GCM messages through GCMReceiver and GCMService, then checks the notification, the stored
 * flyer and the registration values in the studo preferences. push broadcasts the message and
 * picks up the service intent the receiver started. It then runs onHandleIntent by hand and
 * returns the notification posted under GCMService.NOTIFICATION_ID.
 */
package nl.zenrofen.StuDo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

public class PushTest extends ServedApp
{
	/** Delivers a GCM message as the system does and lets the service that it starts handle it. */
	Notification push(Intent message)
	{
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// The wake lock must be held from the broadcast until the service has handled the intent,
		// and released after that.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildService(GCMService.class, started).create().get().onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(GCMService.NOTIFICATION_ID);
	}

	@Test
	public void registrationUploadsTokenAndStoresId() throws Exception
	{
		launch();
		String id = prefs.getString("registration_id", "");
		// Launch sends exactly one request, carrying the new id and the install's uniqueid, and
		// stores appVersion 1.
		assertEquals(List.of("http://www.eventflyers.example/token.php?type=gcm&id=" + id
				+ "&uniqueid=" + prefs.getString("uniqueid", "")), server.requests);
		assertEquals(36, id.length());
		assertEquals(1, prefs.getInt("appVersion", 0));
	}

	@Test
	public void idOfOtherVersionRegistersAgain() throws Exception
	{
		// An id stored under appVersion 0 does not match the version 1 that registration stores.
		// Launch therefore registers again and never sends the old id.
		prefs.edit().putString("registration_id", "old").putInt("appVersion", 0).commit();
		launch();
		assertNotEquals("old", prefs.getString("registration_id", ""));
		assertFalse(server.requests.get(0).contains("id=old"));
	}

	@Test
	public void pushWithFlyerNotifiesAndStoresFlyer() throws Exception
	{
		Notification n = push(new Intent().putExtra("message", "Party tonight").putExtra("flyerid", "7")
				.putExtra("img", "2030-a.png").putExtra("city", "Delft").putExtra("cat", "1").putExtra("sub", "11"));
		assertEquals("Party tonight", shadowOf(n).getContentText());
		assertEquals(MyEventsActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The pushed flyer id is kept as myeventsIndex, which MyEventsActivity uses to check that
		// event's row.
		assertEquals(7, prefs.getInt("myeventsIndex", 0));
		Flyer f = db().getFlyers().get(0);
		assertEquals("Delft", f.city);
		assertEquals(11, (int) f.subcategory);
	}

	@Test
	public void pushWithoutFlyerOnlyNotifies() throws Exception
	{
		assertEquals("Hello", shadowOf(push(new Intent().putExtra("message", "Hello"))).getContentText());
		// A send_error message type gives text starting with Send error. Like a plain message, it
		// stores no flyer and no myeventsIndex.
		assertTrue(shadowOf(push(new Intent().putExtra("message_type", "send_error"))).getContentText()
				.toString().startsWith("Send error"));
		assertTrue(db().getFlyers().isEmpty());
		assertFalse(prefs.contains("myeventsIndex"));
	}
}
