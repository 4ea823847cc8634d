/*
 * Reacts to the system's power-connected and power-disconnected broadcasts by logging each one and
 * passing "connected" or "disconnected" to the JavaScript callback that ReverseTetherPlugin holds
 * in a static field. On connect, if the plugin reports the app is not in the foreground, it first
 * posts a notification whose tap opens the app. On disconnect it clears the app's notifications.
 * Events reach JavaScript only after setPowerDetectCallback has stored a callback; until then the
 * plugin just logs an error.
 */
package com.ralletor.cinemate.reversetetherplugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralletor.cinemate.CineMate;

public class PowerChangeReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "Power Change Receiver";
	/**
	 * These match ReverseTetherPlugin's own constants, so JavaScript gets the same two values from
	 * this receiver as from isUSBConnected.
	 */
	private static final String CONNECTED = "connected";
	private static final String DISCONNECTED = "disconnected";
		 
	 @Override
	 public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    // Any other action delivered to this receiver is ignored.
	    if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
	        onPowerConnected(context, intent);
	    }
	    else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
	        onPowerDisconnected(context, intent);
	    }
	 }

	 private void onPowerConnected(Context context, Intent intent) {
	    Log.d(LOG_TAG, "Power connected event received.");
	    // In the foreground only the callback fires; the notification is posted just for the
	    // background case.
	    if (!ReverseTetherPlugin.isInForeground()) {
	    	CreateNotification(context, null);
	    }

	    ReverseTetherPlugin.sendResultBack(CONNECTED);
	 }

	 private void onPowerDisconnected(Context context, Intent intent) {
	    Log.d(LOG_TAG, "Power disconnected event received.");
	    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // cancelAll removes every notification this app has posted, not only the one built in
	    // CreateNotification.
	    notificationManager.cancelAll();
	    ReverseTetherPlugin.sendResultBack(DISCONNECTED);
	 }
	 
	 private static void CreateNotification(Context context, Bundle bundle)
	     {
		 NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		 String appName = getAppName(context);
	
	         Intent notificationIntent = new Intent(context, CineMate.class);
	         // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the activity at
	         // the top of its task and hands it this intent, rather than stacking a new copy.
	         notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	         // At the only call site this is false, since a notification is built only when the
	         // plugin is not in the foreground.
	         notificationIntent.putExtra("foreground", ReverseTetherPlugin.isInForeground());
	         int notId = 1999;
	         // With request code 0 and FLAG_UPDATE_CURRENT, each new notification updates the
	         // extras of the same pending intent instead of making another one.
	         PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	         
	         NotificationCompat.Builder mBuilder =
	                 new NotificationCompat.Builder(context)
	                 .setSmallIcon(context.getApplicationInfo().icon)
	                 .setWhen(System.currentTimeMillis())
	                 .setContentTitle(appName)
	                 .setContentText("USB attached. Click to launch the Barco CineMate app.")
	                 .setContentIntent(contentIntent)
	                 .setAutoCancel(true);
	
	         // The tag appName plus id 1999 identify the notification, so a second connect
	         // replaces the first instead of adding one, and setAutoCancel removes it when tapped.
	         mNotificationManager.notify(appName, notId, mBuilder.build());	 
	     }
	 
	 private static String getAppName(Context context)
	 {
		 CharSequence appName = 
				 context
				 	.getPackageManager()
				 	.getApplicationLabel(context.getApplicationInfo());
		 	
		 return (String)appName;
	 }
}
