/*
 * Static helpers that reach the Android and Cordova objects through the instance
 * HOS247CordovaPlugin.getPlugin() returns, so every call here needs that plugin to be set. They
 * also answer callbacks and report whether Bluetooth and GPS are on or off. They wrap values into
 * DeviceUpdateEvents fired through the plugin.
 */
package com.norratia.cordova.plugin.shared;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

import com.norratia.cordova.plugin.HOS247CordovaPlugin;
import com.norratia.cordova.plugin.events.DeviceUpdateEvent;
import com.norratia.cordova.plugin.events.DeviceUpdateType;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public final class Util {

	/**
	 * Volatile because it is set from a plugin call and read by the ELD reader thread for every
	 * line.
	 */
	private static volatile boolean sLogEldDebug = false;

	private Util() {
	}

	public static CordovaInterface getCordova() {
		return HOS247CordovaPlugin.getPlugin().cordova;
	}

	public static CordovaWebView getWebView() {
		return HOS247CordovaPlugin.getPlugin().webView;
	}

	public static Activity getActivity() {
		return getCordova().getActivity();
	}

	public static Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	public static Object getSystemService(String name) {
		return getApplicationContext().getSystemService(name);
	}

	public static boolean checkSelfPermission(String permission) {
		return getCordova().hasPermission(permission);
	}

	public static int getTargetSdkVersion() {
		return getApplicationContext().getApplicationInfo().targetSdkVersion;
	}

	/** The string at index, or null where the argument is missing or null. */
	public static String jsonArrayGetString(JSONArray args, int index) throws JSONException {
		// isNull is true both past the array's end and for a JSON null, so neither case throws.
		return args.isNull(index) ? null : args.getString(index);
	}

	public static void onSuccess(CallbackContext callbackContext) {
		callbackContext.success();
	}

	public static void onError(String where, Throwable t, CallbackContext callbackContext) {
		// A throwable without a message still gives a readable error. For example, a
		// NullPointerException in "dbDrop" answers "dbDrop | java.lang.NullPointerException".
		callbackContext.error(t.getMessage() != null ? t.getMessage() : where + " | " + t);
	}

	public static void setLogEldDebug(boolean logEldDebug) {
		sLogEldDebug = logEldDebug;
	}

	public static boolean isLogEldDebug() {
		return sLogEldDebug;
	}

	public static void sendBluetoothStatusUpdate() {
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A device without Bluetooth has no adapter and reports BT_DISABLED.
		boolean enabled = adapter != null && adapter.isEnabled();
		fireEvent(enabled ? DeviceUpdateType.BT_ENABLED : DeviceUpdateType.BT_DISABLED, null);
	}

	public static void sendGpsStatusUpdate() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider counts, so network location being on still reports GPS_DISABLED.
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		fireEvent(enabled ? DeviceUpdateType.GPS_ENABLED : DeviceUpdateType.GPS_DISABLED, null);
	}

	public static void fireEvent(DeviceUpdateType type, Object data) {
		// data becomes the event's "data" field; with null data, the event's JSON is {}.
		HOS247CordovaPlugin.getPlugin().fireEvent(new DeviceUpdateEvent(type, data));
	}
}
