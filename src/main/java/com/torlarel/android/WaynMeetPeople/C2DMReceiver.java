package com.torlarel.android.WaynMeetPeople;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlarel.android.WaynMeetPeople.lib.WaynCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

/**
 * Receiver for C2DM message sent by WAYN to mobile device.
 */
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		Log.w("C2DM", "Registration Receiver called");
		// On registration the ID is committed before addPushMobileDevice runs. When the broadcast
		// carries an error, the stored ID is kept and the device is not registered again.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			Log.w("C2DM", "Received registration ID");
			final String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			Log.d("C2DM", "dmControl: registrationId = " + registrationId + ", error = " + error);
			if (error != null) return;
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("C2DM_ID", registrationId);
			// commit() writes synchronously and blocks until the value is stored.
			edit.commit();
			
			WaynCommon common = new WaynCommon(context);
			common.addPushMobileDevice();
		}
		else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			Log.w("C2DM", "Received message");
			final String payload = intent.getStringExtra("payload");
			Log.d("C2DM", "dmControl: payload = " + payload);
			
			//parse the message and determine the type
			String messageString = "";
			boolean showNotification = true;
			
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
			WaynConnector wayn = new WaynConnector(prefs, "C2DMReceiver");
			// Notifications are shown only for a positive member key. createNotification checks
			// the key again itself.
			if(wayn.member_key() > 0) {
				// The type comes from English phrases in the payload text, and the first match
				// wins. A payload that matches none of the three phrases produces no notification.
				if(payload.contains("sent you a message")) { 
					messageString += "message";
				}
				else if(payload.contains("wants to meet you")) {
					messageString += "meet";
				}
				else if(payload.contains("wants to add you as a friend")) {
					messageString += "friend request";
				}
				else {
					messageString += "UNKNOWN";
					showNotification = false;
				}

				//create the notification
				if(showNotification) createNotification(context, payload);
			}
		}
	}
	
	/**
	 * Creates a push notification for the phone.
	 */
	public void createNotification(Context context, String payload) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(ns);
		
		//compose the notification
		int icon = R.drawable.notification_icon;
		CharSequence tickerText = payload;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		// The notification is removed once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		//determine the activity to be launched by the notification
		Intent notificationIntent;
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		WaynConnector wayn = new WaynConnector(prefs, "notification_redirect");
		
		//look at the payload and determine what fragment we need to set if we're already logged in
		if(wayn.member_key() > 0) {
			if(payload.contains("sent you a message")) {
				notificationIntent = new Intent(context, WaynAndroidActivity.class);
				notificationIntent.putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.MESSAGES);
				notificationIntent.putExtra("show_unread", true);
			}
			else if(payload.contains("wants to meet you")) {
				notificationIntent = new Intent(context, WaynAndroidActivity.class);
				notificationIntent.putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.SELECTIONS);
				notificationIntent.putExtra("show_selected", true);
			}
			else if(payload.contains("wants to add you as a friend")) {
				notificationIntent = new Intent(context, WaynAndroidActivity.class);
				notificationIntent.putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.FRIENDS);
				notificationIntent.putExtra("show_requests", true);
			}
			else {
				//just launch the default WAYN page
				notificationIntent = new Intent(context, WaynAndroidActivity.class);
				notificationIntent.putExtra("payload", payload);
			}
		}
		else {
			//not currently logged in so redirect to SplashActivity for the login
			notificationIntent = new Intent(context, SplashActivity.class);
			notificationIntent.putExtra("payload", payload);
		}
		
		// Using the payload as the action keeps intents with different text distinct, because
		// PendingIntent matching compares the action but not the extras. Intents with the same
		// text share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
		notificationIntent.setAction(payload);
		
		//create a pending intent and tie everything together
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		
		CharSequence contentTitle = "WAYN";
		CharSequence contentText = payload;
		
		notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
		// The ID is always 0, so each new notification replaces the one before it.
		notificationManager.notify(0, notification);
	}
}
