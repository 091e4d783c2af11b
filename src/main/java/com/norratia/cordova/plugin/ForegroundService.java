/*
 * Runs as a bound Android service whose onCreate puts the process in the foreground with the
 * ongoing notification. Code that binds gets the service object back through
 * ForegroundBinder.getService.
 */
package com.norratia.cordova.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.norratia.cordova.plugin.shared.NotificationHelper;

/**
 * Bound by the plugin; its ongoing notification keeps the process in the foreground.
 */
public class ForegroundService extends Service {

	private final IBinder mBinder = new ForegroundBinder();

	public class ForegroundBinder extends Binder {
		public ForegroundService getService() {
			return ForegroundService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Uses the same id that NotificationHelper posts updates under, so a later configure
		// replaces this notification in place.
		startForeground(NotificationHelper.FOREGROUND_SERVICE_NOTIFICATION_ID,
			NotificationHelper.getNotificationHelper().getForegroundServiceNotification(this));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
