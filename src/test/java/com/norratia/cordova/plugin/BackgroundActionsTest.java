/*
 * Robolectric tests that call plugin actions by name through exec and check the answer status for
 * OK or ERROR. They also check what each action leaves on the device: the ongoing and alert
 * notifications, a wake lock, log lines and a started activity.
 */
package com.norratia.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;
import android.util.Log;

import com.norratia.hos247.app.R;

import java.util.List;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

public class BackgroundActionsTest extends HostTest {

	@Test
	public void configureChangesTheForegroundNotificationAndAlertWakesTheScreen() throws Exception {
		startBound();
		exec("configure", "[{\"title\":\"On duty\",\"text\":\"Driving\",\"icon\":\"ic_truck\",\"color\":\"#1E88E5\"}]").assertStatus(Status.OK);
		// This configure carries no notification fields, and the checks below show it leaves the
		// ongoing notification as first set.
		exec("configure", "[{\"logEldDebug\":false}]").assertStatus(Status.OK);
		// Ids 1 and 2 are NotificationHelper's ids for the ongoing notification and for alerts.
		Notification ongoing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("On duty", shadowOf(ongoing).getContentTitle());
		assertEquals("Driving", shadowOf(ongoing).getContentText());
		assertEquals(R.drawable.ic_truck, ongoing.getSmallIcon().getResId());
		assertEquals(Color.parseColor("#1E88E5"), ongoing.color);

		// The screen is off before the alert, and the alert is expected to hold a wake lock and
		// answer once.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		Answer alerted = exec("alert", "[\"HOS\",\"Break due\"]");
		alerted.assertStatus(Status.OK);
		Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
		assertEquals("Break due", shadowOf(alert).getContentText());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, alerted.results.size());
	}

	@Test
	public void logWritesAtEachLevelAndAnUnknownActionIsAnsweredWithAnError() throws Exception {
		startHost();
		// Makes Robolectric record DEBUG lines for the JSLog tag, so the second entry can be
		// checked.
		ShadowLog.setLoggable("JSLog", Log.DEBUG);
		// The argument is a list of [level, message] pairs, logged in order.
		exec("log", "[[[\"warn\",\"low fuel\"],[\"debug\",\"tick\"]]]").assertStatus(Status.OK);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JSLog");
		assertEquals(Log.WARN, logs.get(0).type);
		assertEquals("low fuel", logs.get(0).msg);
		assertEquals(Log.DEBUG, logs.get(1).type);

		exec("noSuchAction", "[]").assertStatus(Status.ERROR);
	}

	@Test
	public void openUrlInBrowserStartsAViewIntent() throws Exception {
		startHost();
		// Clears earlier starts, so the next one read is the browser intent.
		shadowOf(app).clearNextStartedActivities();
		exec("openUrlInBrowser", "[\"https://example.com/help\"]").assertStatus(Status.OK);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/help", intent.getDataString());
	}
}
