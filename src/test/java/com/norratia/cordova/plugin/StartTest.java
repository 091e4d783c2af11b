/*
 * Walks the plugin's start-up on a started host: the location disclosure dialog, the permission
 * requests answered through the activity, then the bound service and the events fired into the
 * WebView. Of the three tests, one grants everything, one denies, and one starts already bound and
 * feeds Bluetooth and location broadcasts.
 */
package com.norratia.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

public class StartTest extends HostTest {

	@Test
	public void startsThroughDisclosureAndPermissionsThenBindsAndActivates() throws Exception {
		// The ICCID set here is what the ACTIVATED event must carry once the app reports it has
		// loaded.
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
			SubscriptionInfoBuilder.newBuilder().setIccId("8901260000000000001").buildSubscriptionInfo());
		// Bluetooth is on before start, so BT_ENABLED is expected once the permissions are
		// settled.
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		provideService();
		startHost();
		assertSame(HOS247CordovaPlugin.getPlugin(), plugin);

		// At this point, before the disclosure is accepted, btConnect is answered with an error.
		exec("btConnect", "[\"PT\",\"00:11:22:33:44:55\",\"PT30\",\"SN1\",\"VIN1\"]").assertStatus(PluginResult.Status.ERROR);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Use your location", shadowOf(dialog).getTitle());
		// Accepting the disclosure, then idling the main looper, lets the plugin go on to its
		// first permission request.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The first request is granted; the next one must ask for background location alone.
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
			Arrays.asList(answerPermissionRequest(PackageManager.PERMISSION_GRANTED)));
		awaitEvent("BT_ENABLED");
		awaitEvent("GPS_ENABLED");
		assertNotNull(plugin.getForegroundService());

		exec("notifyAppLoaded", "[]").assertStatus(PluginResult.Status.OK);
		assertEquals("8901260000000000001", awaitEvent("ACTIVATED"));
	}

	@Test
	public void aDenialFiresPermissionDeniedAndStillBinds() throws Exception {
		provideService();
		startHost();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A denial fires PERMISSION_DENIED naming coarse location, yet GPS_ENABLED and a bound
		// service still follow.
		answerPermissionRequest(PackageManager.PERMISSION_DENIED);
		assertEquals("Permission denied: " + Manifest.permission.ACCESS_COARSE_LOCATION, awaitEvent("PERMISSION_DENIED"));
		awaitEvent("GPS_ENABLED");
		assertNotNull(plugin.getForegroundService());
	}

	@Test
	public void bluetoothAndGpsChangesBecomeEvents() throws Exception {
		startBound();
		// Each change is made on the shadow, then announced by the matching system broadcast that
		// the plugin turns into an event.
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		awaitEvent("BT_ENABLED");

		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		awaitEvent("GPS_DISABLED");
	}

	/** Answers the activity's last permission request as the user would; the permissions asked. */
	private String[] answerPermissionRequest(int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, result);
		// Granting on the application too makes later permission checks see the grant, not just
		// this callback.
		if (result == PackageManager.PERMISSION_GRANTED) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		return request.requestedPermissions;
	}
}
