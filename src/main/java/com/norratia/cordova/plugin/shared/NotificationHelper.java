/*
 * Builds and posts two kinds of notification: the ongoing one under id 1, which ForegroundService
 * shows when it starts, and alerts under id 2. The ongoing one is cached, so the service gets the
 * last configured version whether it starts before or after configuration. createOrUpdate rebuilds
 * that cache and posts it again under the same id, replacing what is shown. Both paths create
 * their channel first, which matters from Android 8 on, where a notification needs one.
 */
package com.norratia.cordova.plugin.shared;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The foreground service's ongoing notification, and the alert notifications.
 */
public class NotificationHelper {

	public static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 1;
	/**
	 * A fixed id, so a new alert replaces one still on screen instead of stacking. It differs from
	 * the ongoing id, so an alert and the ongoing notification never replace each other.
	 */
	private static final int ALERT_NOTIFICATION_ID = 2;
	private static final String FOREGROUND_SERVICE_CHANNEL_ID = "hos247_foreground_service";
	private static final String ALERT_CHANNEL_ID = "hos247_alert";

	private static final NotificationHelper sInstance = new NotificationHelper();

	private Notification mForegroundServiceNotification;

	public static NotificationHelper getNotificationHelper() {
		return sInstance;
	}

	/** The ongoing notification as last configured, or one titled with the app's name. */
	public synchronized Notification getForegroundServiceNotification(Context context) {
		if (mForegroundServiceNotification == null) {
			// By default the notification takes the app's label as its title and has no text, the
			// app's icon and no colour.
			String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			mForegroundServiceNotification = buildForegroundServiceNotification(context, appName, null, null, null);
		}
		return mForegroundServiceNotification;
	}

	/**
	 * @param icon  the name of one of the app's drawables; the app's icon where there is none
	 * @param color a colour string such as "#1E88E5", or null
	 */
	public synchronized void createOrUpdateForegroundServiceNotification(String title, String text, String icon, String color) {
		Context context = Util.getApplicationContext();
		mForegroundServiceNotification = buildForegroundServiceNotification(context, title, text, icon, color);
		getNotificationManager(context).notify(FOREGROUND_SERVICE_NOTIFICATION_ID, mForegroundServiceNotification);
	}

	public void cancelForegroundServiceNotification() {
		getNotificationManager(Util.getApplicationContext()).cancel(FOREGROUND_SERVICE_NOTIFICATION_ID);
	}

	/** A notification of its own that opens the app when tapped. */
	public void showAlertNotification(String title, String text) {
		Context context = Util.getApplicationContext();
		createChannel(context, ALERT_CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_HIGH);
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		Notification notification = new NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
			.setContentTitle(title)
			.setContentText(text)
			.setSmallIcon(context.getApplicationInfo().icon)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setAutoCancel(true)
			.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
			.build();
		getNotificationManager(context).notify(ALERT_NOTIFICATION_ID, notification);
	}

	private static Notification buildForegroundServiceNotification(Context context, String title, String text, String icon, String color) {
		createChannel(context, FOREGROUND_SERVICE_CHANNEL_ID, "Background service", NotificationManager.IMPORTANCE_LOW);
		// getIdentifier answers 0 for a name with no drawable, as this line does for a null name,
		// and 0 falls back to the app's icon.
		int iconId = icon == null ? 0 : context.getResources().getIdentifier(icon, "drawable", context.getPackageName());

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, FOREGROUND_SERVICE_CHANNEL_ID)
			.setContentTitle(title)
			.setContentText(text)
			.setSmallIcon(iconId != 0 ? iconId : context.getApplicationInfo().icon)
			.setOngoing(true);
		if (color != null) {
			// parseColor throws IllegalArgumentException for a string it can't read. A bad colour
			// therefore fails the whole update before the cache is assigned, leaving the previous
			// notification in place.
			builder.setColor(Color.parseColor(color));
		}
		return builder.build();
	}

	private static void createChannel(Context context, String id, String name, int importance) {
		// Notification channels exist from API 26; earlier versions ignore the builder's channel
		// id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getNotificationManager(context).createNotificationChannel(new NotificationChannel(id, name, importance));
		}
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
