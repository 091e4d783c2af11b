/*
 * Connects a Cordova web app to native Android services. JavaScript calls arrive at execute, which
 * runs the Bluetooth device, database and app-loaded actions on the calling thread and hands every
 * other action to the Cordova thread pool. Startup clears the web view cache, sets window flags
 * and starts the local database. It then works through a gated sequence (location disclosure
 * dialog, runtime permissions, background location) that ends in binding ForegroundService, and
 * Bluetooth actions need that bound reference. Native changes reach JavaScript through fireEvent,
 * and onDestroy tears everything down and exits the process.
 */
package com.norratia.cordova.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norratia.cordova.plugin.db.LocalDBHelper;
import com.norratia.cordova.plugin.eld.EldConfig;
import com.norratia.cordova.plugin.eld.EldDevice;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.CallbackEvent;
import com.norratia.cordova.plugin.events.CallbackEventType;
import com.norratia.cordova.plugin.events.DeviceUpdateEvent;
import com.norratia.cordova.plugin.events.DeviceUpdateType;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;
import com.norratia.cordova.plugin.firmware.FirmwareUpdater;
import com.norratia.cordova.plugin.shared.HandlerSchedulerManager;
import com.norratia.cordova.plugin.shared.NotificationHelper;
import com.norratia.cordova.plugin.shared.ScheduledThreadPoolManager;
import com.norratia.cordova.plugin.shared.Util;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class HOS247CordovaPlugin extends CordovaPlugin {

	/**
	 * Two loggers: this one records the plugin's own messages, and jsLog receives entries
	 * forwarded from JavaScript through the "log" action.
	 */
	private static final Logger log = AppLogger.getLogger("HOS247CordovaPlugin");
	private static final Logger jsLog = AppLogger.getLogger("JSLog");
	/**
	 * Prefix that fireEvent puts in front of ".fireEvent(...)" to reach the JavaScript listener.
	 */
	private static final String JS_NAMESPACE = "cordova.plugins.hos247CordovaPlugin";

	/**
	 * Written by onPause and onResume and read through isInBackground.
	 */
	private boolean mInBackground = false;
	private BroadcastReceiver mDeviceObserver;
	private Handler mHandler;
	private CallbackContext mCallbackContext;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Stays null until onServiceConnected stores the bound instance and goes back to null in
	 * onServiceDisconnected; a null value makes the Bluetooth actions in execute throw.
	 */
	private ForegroundService mService = null;
	/**
	 * Set near the end of pluginInitialize; fireActivatedEvent keeps rescheduling itself until
	 * this becomes true.
	 */
	private boolean mIsPluginInitialized = false;
	/**
	 * Becomes true only once the disclosure dialog's OK is pressed or the dialog fails to show,
	 * and is never reset, so after that startForegroundService skips the dialog.
	 */
	private boolean mHasDisplayedLocationDisclosureMessage = false;
	/**
	 * Becomes true right after the first permission request and is never reset, so runtime
	 * permissions are requested at most once per plugin instance.
	 */
	private boolean mHasRequestedPermissions = false;
	/**
	 * Static pointer to the most recently constructed plugin; getPlugin returns null until a
	 * constructor has run.
	 */
	private static HOS247CordovaPlugin mInstance;

	private static final String TAG = HOS247CordovaPlugin.class.getSimpleName();

	/**
	 * Built from the static mHandlerSchedulerManager, which is ready before any instance field
	 * runs, so this scheduler belongs to the manager that onDestroy shuts down.
	 */
	private final HandlerSchedulerManager.HandlerScheduler mScheduler = newHandlerScheduler(TAG);

	/**
	 * The request codes tell apart the results that arrive in onActivityResult (Bluetooth enable)
	 * and onRequestPermissionResult (all permissions, then background location).
	 */
	private static final int ENABLE_BT_REQ_CODE = 1;
	private static final int ALL_PERMISSIONS_REQ_CODE = 34;
	private static final int BACKGROUND_LOC_REQ_CODE = 35;

	/**
	 * Used on devices below Android 12 (API 31); includes the storage permission.
	 */
	private static final String[] ALL_REQUIRED_PERMISSIONS = {
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	/**
	 * Used on API 31 and later, where Bluetooth scanning and connecting need the runtime
	 * permissions BLUETOOTH_SCAN and BLUETOOTH_CONNECT in place of the storage permission.
	 */
	private static final String[] ALL_REQUIRED_PERMISSIONS_API_31 = {
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.BLUETOOTH_SCAN,
		Manifest.permission.BLUETOOTH_CONNECT,
	};

	/**
	 * Static, so executors made through newScheduledThreadPool and newHandlerScheduler by any
	 * class are registered with one manager and stopped together in onDestroy.
	 */
	private static final ScheduledThreadPoolManager mScheduledThreadPoolManager = new ScheduledThreadPoolManager();
	private static final HandlerSchedulerManager mHandlerSchedulerManager = new HandlerSchedulerManager();

	public static HOS247CordovaPlugin getPlugin() {
		return mInstance;
	}

	public HOS247CordovaPlugin() {
		mInstance = this;
	}

	/**
	 * Fails fast with IllegalStateException when asked before onServiceConnected has run or after
	 * a disconnect.
	 */
	public ForegroundService getForegroundService() {
		if (mService == null) {
			throw new IllegalStateException("mService is null");
		}

		return mService;
	}

	/**
	 * Called after plugin construction and fields have been initialized.
	 */
	@Override
	protected void pluginInitialize() {
		// Order matters here: the database starts before startForegroundService, and
		// mIsPluginInitialized is set only after the service start has begun and the device
		// observer is registered.
		log.debug("pluginInitialize | targetSdkVersion = " + Util.getTargetSdkVersion() + ", deviceSdkVersion = " + Build.VERSION.SDK_INT);

		clearCache();

		addWindowFlags(cordova.getActivity());

		// Main-looper handler whose handleMessage logs any Throwable, so a failing message cannot
		// crash the main thread; onDestroy removes its pending messages.
		mHandler = new Handler(cordova.getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message mesg) {
				try {
					super.handleMessage(mesg);
				} catch (Throwable e) {
					log.error(TAG + ".handleMessage", e);
				}
			}
		};

		LocalDBHelper.getLocalDBHelper().start();
		// This may not bind at once: it can show the disclosure dialog or request permissions
		// first, and binding then continues from those callbacks.
		startForegroundService();
		initDeviceObserver();

		// Window flags must be changed on the UI thread, hence the post instead of a direct call.
		cordova.getActivity().runOnUiThread(() -> {
			try {
				cordova.getActivity().getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} catch (Throwable e) {
				log.error("Error while setting 'FLAG_KEEP_SCREEN_ON' flag: " + e.getMessage(), e);
			}
		});

		mIsPluginInitialized = true;

		// disableBatteryOptimizations repeats this version check itself, so the outer guard only
		// avoids the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			disableBatteryOptimizations();
		}

		disableWebViewOptimizations();
	}

	private void initDeviceObserver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

		// Watches Bluetooth adapter state and location provider changes; the receiver is
		// unregistered in onDestroy.
		mDeviceObserver =  new DeviceObserver();
		cordova.getActivity().registerReceiver(mDeviceObserver, filter);
	}

	/**
	 * Returns true for every action, so Cordova never rejects one itself. Unknown names go through
	 * executeOnBackgroundThread, whose default branch answers with "Unknown action". A null action
	 * becomes the string "null" and takes that same path.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// Matching is case- and whitespace-insensitive, e.g. " BtScan " becomes "btscan".
		String normalizedAction = action == null ? "null" : action.trim().toLowerCase();
		log.debug("execute | action: " + normalizedAction);

		try {
			switch (normalizedAction) {
				// Native actions
				case "btconfigure":
					// If the service is not bound yet, the thrown RuntimeException is caught below
					// and sent to JavaScript through Util.onError.
					assertForegroundServiceBound();
					EldDeviceHelper.getEldDeviceHelper().configure(EldConfig.fromJSON(args.getJSONObject(0)));
					break;
				case "btconnect":
					assertForegroundServiceBound();
					// Five positional string arguments, read by index 0 to 4 in the order the
					// helper's connect expects.
					EldDeviceHelper.getEldDeviceHelper().connect(
						Util.jsonArrayGetString(args, 0),
						Util.jsonArrayGetString(args, 1),
						Util.jsonArrayGetString(args, 2),
						Util.jsonArrayGetString(args, 3),
						Util.jsonArrayGetString(args, 4));
					break;
				case "btdisconnect":
					assertForegroundServiceBound();
					EldDeviceHelper.getEldDeviceHelper().disconnect();
					break;
				case "btscan":
					assertForegroundServiceBound();
					// The device type is always PT; only the boolean in args[0] comes from
					// JavaScript.
					EldDeviceHelper.getEldDeviceHelper().scan(EldDevice.EldDeviceType.PT, args.getBoolean(0));
					break;
				case "dbappendrecords":
					// The database actions get the callback context and send their own replies.
					LocalDBHelper.getLocalDBHelper().dbAppendRecords(args, callbackContext);
					break;
				case "dbdrop":
					LocalDBHelper.getLocalDBHelper().dbDrop(args, callbackContext);
					break;
				case "dbgetallrecords":
					LocalDBHelper.getLocalDBHelper().dbGetAllRecords(args, callbackContext);
					break;
				case "dbreadfile":
					LocalDBHelper.getLocalDBHelper().dbReadFile(args, callbackContext);
					break;
				case "notifyapploaded":
					notifyAppLoaded(callbackContext);
					break;
				default: // Here if we didn't understand the action for a synchronous call
					// Any action not listed above, known or not, continues on a worker thread.
					executeOnBackgroundThread(normalizedAction, args, callbackContext);
					break;
				// End of potential synchronous actions
			}
		} catch (Throwable t) {
			log.error("execute | catch | action: " + normalizedAction, t);
			Util.onError(TAG + ".execute | catch | action: " + normalizedAction, t, callbackContext);
		}

		return true; // Action supported
	}

	private void executeOnBackgroundThread(String action, JSONArray args, CallbackContext callbackContext) {
		// Runs on Cordova's thread pool, so execute returns without waiting. Each branch replies
		// success only after its work returns, and any exception is reported through Util.onError.
		Util.getCordova().getThreadPool().execute(() -> {
			try {
				switch (action) {
					case "alert":
						// Has its own try, so an alert failure is logged with its own message
						// before the error reply.
						try {
							NotificationHelper.getNotificationHelper().showAlertNotification(
									Util.jsonArrayGetString(args, 0),
									Util.jsonArrayGetString(args, 1));
							// Turns the screen on briefly if it is dimmed, so the new notification
							// gets noticed.
							wakeup();
							Util.onSuccess(callbackContext);
						} catch (Throwable ex) {
							log.error("Error opening alert: " + ex.getMessage(), ex);
							Util.onError(TAG + ".alert", ex, callbackContext);
						}
						break;
					case "configure":
						configure(args.getJSONObject(0));
						Util.onSuccess(callbackContext);
						break;
					case "fwinstallupdate":
						fwInstallUpdate(args);
						Util.onSuccess(callbackContext);
						break;
					case "fwcancelupdateinstall":
						fwCancelUpdateInstall();
						Util.onSuccess(callbackContext);
						break;
					case "log":
						logMessageEntries(args.getJSONArray(0));
						Util.onSuccess(callbackContext);
						break;
					case "openurlinbrowser":
						openUrlInBrowser(Util.jsonArrayGetString(args, 0));
						Util.onSuccess(callbackContext);
						break;
					default: // Here if we didn't understand the action for either an async/sync call
						log.error("executeOnBackgroundThread | unknown action: " + action, new RuntimeException());
						callbackContext.error("Unknown action: " + action);
						break;
				}
			} catch (Throwable t) {
				log.error("executeOnBackgroundThread | catch | action: " + action, t);
				Util.onError(TAG + ".execute | catch | action: " + action, t, callbackContext);
			}
		});
	}

	/**
	 * Handles only the Bluetooth enable request: RESULT_OK fires BT_ENABLED, and any other result,
	 * including a cancel, fires BT_DISABLED.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == ENABLE_BT_REQ_CODE) {
				if (resultCode == Activity.RESULT_OK) {
					fireEvent(new DeviceUpdateEvent(DeviceUpdateType.BT_ENABLED));
				} else {
					log.error("onActivityResult | User did not enable Bluetooth or an error occurred", new RuntimeException());
					fireEvent(new DeviceUpdateEvent(DeviceUpdateType.BT_DISABLED));
				}
			} else {
				log.error(TAG + ".onActivityResult | Unknown request code: " + requestCode, new RuntimeException());
			}
		} catch (Throwable t) {
			log.error(TAG + ".onActivityResult", t);
		}
	}

	@Override
	public void onPause(boolean multitasking) {
		log.debug("onPause | multitasking: " + multitasking);
		super.onPause(multitasking);
		mInBackground = true;
	}

	@Override
	public void onResume(boolean multitasking) {
		log.debug("onResume | multitasking: " + multitasking);
		super.onResume(multitasking);
		mInBackground = false;
	}

	/**
	 * Called when the activity will be destroyed.
	 */
	@Override
	public void onDestroy() {
		// Shuts down the schedulers first so that repeating tasks such as the web view keep-alive
		// stop before the services they touch go away. The first try block stops at its first
		// exception, and the notification is cancelled in its own block, so it runs either way.
		// System.exit(0) then ends the whole process.
		log.info("onDestroy");

		try {
			mScheduledThreadPoolManager.shutdownNow();
			mHandlerSchedulerManager.shutdownNow();
			LocalDBHelper.getLocalDBHelper().stop();
			stopForegroundService();
			mHandler.removeCallbacksAndMessages(null);
			cordova.getActivity().unregisterReceiver(mDeviceObserver);
		} catch (Throwable ex) {
			log.error(TAG + ".onDestroy | error: " + ex.getMessage(), ex);
		}

		try {
			NotificationHelper.getNotificationHelper().cancelForegroundServiceNotification();
		} catch (Throwable ex) {
			log.error(TAG + ".onDestroy | cancelForegroundServiceNotification | error: " + ex.getMessage(), ex);
		}
		super.onDestroy();

		log.debug("onDestroy | System.ext(0)");
		System.exit(0);
	}

	/**
	 * A denial still goes on to startForegroundService, which, with mHasRequestedPermissions
	 * already true, does not ask again and binds with whatever was granted. On Android 10 and
	 * later, full approval first leads to a separate background location request. That request's
	 * result binds the service without reading grantResults.
	 */
	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == ALL_PERMISSIONS_REQ_CODE) {
			// Reports only the first denied permission, e.g. denials of FINE and PHONE report
			// FINE.
			String deniedPermission = getDeniedPermission(permissions, grantResults);
			if (deniedPermission != null) {
				log.warn("onRequestPermissionResult | permission denied: " + deniedPermission, new RuntimeException());
				fireEvent(new DeviceUpdateEvent(DeviceUpdateType.PERMISSION_DENIED, "Permission denied: " + deniedPermission));
				// Even tho the user denied the permission, we still want to bind to the foreground
				// service to try gather as much data as possible.
				startForegroundService();
			} else {
				// Background location has to be requested on its own after the foreground location
				// grant, so it gets a second request code.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					log.debug("onRequestPermissionResult | all permissions granted | requesting background permission");
					cordova.requestPermission(this, BACKGROUND_LOC_REQ_CODE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
				} else {
					log.debug("onRequestPermissionResult | all permissions granted | don't need background permission");
					startForegroundService();
				}
			}
		}

		if (requestCode == BACKGROUND_LOC_REQ_CODE) {
			log.debug("onRequestPermissionResult | background location permission allowed");
			startForegroundService();
		}
	}

	@Override
	public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
		mCallbackContext = callbackContext;
	}

	@Override
	public void onNewIntent(Intent intent) {
		log.debug("onNewIntent | action: " + intent.getAction());
	}

	/**
	 * Callable from any thread: it builds a string such as
	 * cordova.plugins.hos247CordovaPlugin.fireEvent('ACTIVATED',{...}); and runs it in the web
	 * view on the UI thread. The JSON is inserted as a raw object literal, not as a quoted string.
	 * If serialization fails, the event is logged and dropped.
	 */
	public void fireEvent(CallbackEvent event) {
		CallbackEventType eventType = event.getEventType();

		try {
			String jsondata = event.toJsonString();
			log.debug("fireEvent | " + jsondata);
			String js = String.format("%s.fireEvent('%s',%s);", JS_NAMESPACE, eventType.name(), jsondata);
			cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:" + js));
		} catch (JSONException ex) {
			log.error("fireEvent | " + eventType +
				" | JSONException: " + ex.getMessage(), ex);
		} catch (Throwable ex) {
			log.error("fireEvent | " + eventType +
				" | Exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Replies success at once, even when fireActivatedEvent has to wait for initialization and
	 * sends ACTIVATED later.
	 */
	private void notifyAppLoaded(CallbackContext callbackContext) {
		log.debug("notifyAppLoaded");
		fireActivatedEvent();
		Util.onSuccess(callbackContext);
	}

	// Is cordova app in background
	public boolean isInBackground() {
		return mInBackground;
	}

	/**
	 * Static entry points through which other classes create executors that onDestroy shuts down.
	 */
	public static ScheduledThreadPoolManager.ScheduledThreadPoolWithTimeout newScheduledThreadPool(int corePoolSize, Integer timeoutMs) {
		return mScheduledThreadPoolManager.newScheduledThreadPool(corePoolSize, timeoutMs);
	}

	public static HandlerSchedulerManager.HandlerScheduler newHandlerScheduler(String name) {
		return mHandlerSchedulerManager.newHandlerScheduler(name);
	}

	private boolean isForegroundServiceBound() {
		return mService != null;
	}

	private void assertForegroundServiceBound() {
		if (!isForegroundServiceBound()) {
			throw new RuntimeException("Foreground service has not been bound");
		}
	}

	/**
	 * WebView methods must run on the UI thread, so the clear is posted, and any failure is only
	 * logged.
	 */
	private void clearCache() {
		log.debug("clearCache | invoked");
		cordova.getActivity().runOnUiThread(() -> {
			try {
				webView.clearCache();
			} catch (Throwable ex) {
				log.error(TAG + ".clearCache | " +
					"Error while clearing webview cache.", ex);
			}
		});
	}

	/**
	 * The notification is updated only when "title" is non-empty. In that case "text", "icon" and
	 * "color" are required: a missing key throws JSONException, which skips the later settings and
	 * becomes an error reply. "eldSettings" and "logEldDebug" are each optional.
	 */
	private void configure(final JSONObject settings) throws JSONException {
		if (!TextUtils.isEmpty(settings.optString("title"))) {
			NotificationHelper.getNotificationHelper().createOrUpdateForegroundServiceNotification(
				settings.getString("title"), settings.getString("text"), settings.getString("icon"), settings.getString("color")
			);
		}
		if (settings.has("eldSettings")) {
			EldDeviceHelper.getEldDeviceHelper().configure(EldConfig.fromJSON(settings.getJSONObject("eldSettings")));
		}
		if (settings.has("logEldDebug")) {
			Util.setLogEldDebug(settings.getBoolean("logEldDebug"));
		}
	}

	private void startForegroundService() {
		log.info("startForegroundService");

		// Each gate returns early and is re-entered from a callback: the dialog's OK button or the
		// permission result. A bound service makes the call a no-op.
		if (isForegroundServiceBound()) {
			return;
		}
		if (needsLocationDisclosureMessage()) {
			showLocationUsageReason();
			return;
		}
		if (needToRequestPermissions()) {
			cordova.requestPermissions(this, ALL_PERMISSIONS_REQ_CODE, getAllRequiredPermissions());
			mHasRequestedPermissions = true;
			return;
		}

		Activity activity = cordova.getActivity();
		Intent service = new Intent(activity, ForegroundService.class);

		try {
			// bindService is asynchronous: mService is set later in onServiceConnected. The
			// current Bluetooth and GPS states are sent to JavaScript right after the bind
			// request.
			activity.bindService(service, connection, Context.BIND_AUTO_CREATE);
			Util.sendBluetoothStatusUpdate();
			Util.sendGpsStatusUpdate();
		} catch (Throwable t) {
			// The failure message is wrapped in single quotes before it goes into the
			// ACTIVATE_FAILED event.
			fireEvent(new DeviceUpdateEvent(DeviceUpdateType.ACTIVATE_FAILED, String.format("'%s'", t.getMessage())));
			log.error("startForegroundService | catch", t);
		}
	}

	@SuppressLint("MissingPermission")
	private String getSimInfo() {
		String result = "";
		try {
			if (Util.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					SubscriptionManager subscriptionManager = (SubscriptionManager) Util.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
					List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
					if (subscriptionInfoList != null) {
						for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
							if (subscriptionInfo != null) {
								result = subscriptionInfo.getIccId();
								break;
							}
						}
					}
				} else {
					TelephonyManager tMgr =(TelephonyManager) Util.getSystemService(Context.TELEPHONY_SERVICE);
					result = tMgr.getSimSerialNumber();
				}
			}
		} catch (Throwable t) {
			log.error("getSimInfo | catch", t);
		}
		return result;
	}

	private void stopForegroundService() {
		// Does nothing unless bound. Otherwise it unbinds, stops the service and tells JavaScript
		// with a DEACTIVATED event.
		if (!isForegroundServiceBound()) {
			return;
		}

		Activity activity = cordova.getActivity();
		Intent service = new Intent(activity, ForegroundService.class);

		activity.unbindService(connection);
		activity.stopService(service);
		fireEvent(new DeviceUpdateEvent(DeviceUpdateType.DEACTIVATED));
	}

	private boolean needsLocationDisclosureMessage() {
		// True only while the dialog has not been acknowledged and neither coarse nor fine
		// location is granted; one granted location permission is enough to skip the dialog.
		return !mHasDisplayedLocationDisclosureMessage &&
				(!Util.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
					!Util.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
	}

	/**
	 * This shows an explanation for background location usage.
	 * The user will have to view and accept this to continue.
	 */
	private void showLocationUsageReason() {
		// The dialog cannot be cancelled by touching outside it or by back, so only OK moves on;
		// OK marks it shown and re-enters startForegroundService. If building or showing the
		// dialog throws, it is marked shown anyway and startup goes on.
		log.debug("showLocationUsageReason");

		Util.getActivity().runOnUiThread(() -> {
			try {
				String message = "This app collects location data to enable automatic recording and displaying of driving events required for HOS compliance even when the app is closed or not in use.\n\nTo ensure HOS compliance, allow the app to use your location all the time.";
				AlertDialog.Builder builder = new AlertDialog.Builder(Util.getActivity());
				builder
					.setTitle("Use your location")
					.setMessage(message)
					.setPositiveButton("OK", (dialog, which) -> {
						Util.getActivity().runOnUiThread(() -> {
							mHasDisplayedLocationDisclosureMessage = true;
							startForegroundService();
						});
					});

				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);

				Window window = dialog.getWindow();
				if (window != null) {
					window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
				}

				dialog.show();
			} catch (Throwable t) {
				log.error("showLocationUsageReason | catch", t);
				mHasDisplayedLocationDisclosureMessage = true;
				startForegroundService();
			}
		});
	}

	private boolean hasAllRequiredPermissions() {
		// False as soon as one required permission for this API level is missing.
		String[] requiredPermissions = getAllRequiredPermissions();
		for (String p : requiredPermissions) {
			if (!Util.checkSelfPermission(p)) {
				return false;
			}
		}

		return true;
	}

	private boolean needToRequestPermissions() {
		// Asks only once; later calls go on to binding even if permissions are still missing.
		return !mHasRequestedPermissions && !hasAllRequiredPermissions();
	}

	private void enableBluetooth() {
		// The outcome comes back through onActivityResult with ENABLE_BT_REQ_CODE.
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		cordova.getActivity().startActivityForResult(enableBtIntent, ENABLE_BT_REQ_CODE);
	}

	private void fwInstallUpdate(JSONArray args) throws JSONException {
		log.debug("fwInstallUpdate | args: " + args.toString());

		// args[0] is the firmware name and args[1] the binary as a base64 string.
		String name = Util.jsonArrayGetString(args, 0);
		String base64Binary = Util.jsonArrayGetString(args, 1);

		FirmwareDetails firmwareDetails = new FirmwareDetails(name, base64Binary);
		FirmwareUpdater.installFirmwareUpdate(firmwareDetails);
	}

	private void fwCancelUpdateInstall() {
		log.debug("fwCancelUpdateInstall");
		FirmwareUpdater.cancelFirmwareUpdate();
	}

	private void logMessageEntries(JSONArray entries) throws JSONException {
		// Each entry is a [level, message] array, e.g. [["warn","a"],["debug","b"]] writes two
		// lines; a malformed entry throws JSONException and stops the remaining entries.
		for (int i = 0; i < entries.length(); i++) {
			JSONArray arr = entries.getJSONArray(i);
			String level = arr.getString(0);
			String message = arr.getString(1);

			logMessage(level, message);
		}
	}

	private void openUrlInBrowser(String url) {
		log.debug("openUrlInBrowser");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context instead of an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Util.getApplicationContext().startActivity(intent);
	}

	private void logMessage(String level, String message) {
		// Matches exact lowercase levels only; any other level is silently dropped.
		switch (level) {
			case "error":
				jsLog.error(message);
				break;
			case "warn":
				jsLog.warn(message);
				break;
			case "info":
				jsLog.info(message);
				break;
			case "debug":
				jsLog.debug(message);
				break;
		}
	}

	private void fireActivatedEvent() {
		log.debug("fireActivatedEvent | isPluginInitialized: " + mIsPluginInitialized);
		// Polls every 100 ms until pluginInitialize has finished, then fires ACTIVATED with the
		// SIM identifier as its data.
		if (mIsPluginInitialized) {
			// Include the SIM serial info
			fireEvent(new DeviceUpdateEvent(DeviceUpdateType.ACTIVATED, getSimInfo()));
		} else {
			mScheduler.schedule("fireActivatedEvent", this::fireActivatedEvent, 100L);
		}
	}

	private void moveToBackground() {
		// The HOME intent shows the launcher, which sends this app to the background.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		Util.getActivity().startActivity(intent);
	}

	private void moveToForeground() {
		Activity activity = Util.getActivity();
		Intent intent = getLaunchIntent();

		// Bring user back to this app
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}

	private void disableBatteryOptimizations() {
		// Opens the system prompt to exempt this package from battery optimizations, unless the
		// device is below API 23 or the package is already exempt.
		Activity activity = Util.getActivity();
		Intent intent = new Intent();
		String pkgName = activity.getPackageName();
		PowerManager pm = (PowerManager) Util.getSystemService(Context.POWER_SERVICE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		boolean isIgnoring = pm.isIgnoringBatteryOptimizations(pkgName);
		if (isIgnoring) {
			log.debug("disableBatteryOptimizations | pm.isIgnoringBatteryOptimizations is true");
			return;
		}

		intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + pkgName));
		Util.getActivity().startActivity(intent);
	}

	// Periodically notify the webview that its window is visible so it is kept alive
	// while the app is minimized.
	private void disableWebViewOptimizations() {
		// The first run is after 10 s and then every 30 s. The visibility dispatch runs on the UI
		// thread, and errors are logged only at debug level.
		mScheduler.scheduleAtFixedRate("disableWebViewOptimizations", () -> {
			try {
				Util.getActivity().runOnUiThread(() -> {
					log.debug("disableWebViewOptimizations | dispatchWindowVisibilityChanged");
					Util.getWebView().getEngine().getView()
						.dispatchWindowVisibilityChanged(View.VISIBLE);
				});
			} catch (Throwable t) {
				log.debug("disableWebViewOptimizations | error: " + t.getMessage(), t);
			}
		}, 10000L, 30000L);
	}

	private void excludeFromTaskList() {
		// Acts only on API 21 to 27 and only on the first app task, which it hides from the
		// recents screen.
		ActivityManager am = (ActivityManager) Util.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
			return;
		}

		log.debug("excludeFromTaskList");

		List<ActivityManager.AppTask> tasks = am.getAppTasks();
		if (tasks == null || tasks.isEmpty()) {
			return;
		}

		tasks.get(0).setExcludeFromRecents(true);
	}

	// Is the screen of the device dimmed
	private void isDimmed(CallbackContext callbackContext) {
		// Replies to JavaScript with a boolean plugin result.
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isDimmed()));
	}

	private boolean isDimmed() {
		// "Dimmed" means not interactive; isScreenOn is used below API 20, where isInteractive
		// does not exist.
		PowerManager pm = (PowerManager)Util.getSystemService(Context.POWER_SERVICE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			return !pm.isScreenOn();
		} else {
			return !pm.isInteractive();
		}
	}

	private void wakeup() {
		// If acquiring fails, any lock that is still held is released.
		try {
			acquireWakeLock();
		} catch (Throwable t) {
			releaseWakeLock();
		}
	}

	private void unlock() {
		Intent intent = getLaunchIntent();
		Util.getActivity().startActivity(intent);
	}

	// Wake up the device to prevent the screen from getting dimmed.
	@SuppressLint("InvalidWakeLockTag")
	private void acquireWakeLock() {
		// Releases the previous lock first. A new lock is taken only while the screen is off. It
		// is not reference-counted and has a 1000 ms timeout, so it lets go by itself after one
		// second even if releaseWakeLock is never called.
		PowerManager pm = (PowerManager)Util.getSystemService(Context.POWER_SERVICE);
		int levelAndFlags = PowerManager.SCREEN_DIM_WAKE_LOCK |
			PowerManager.ACQUIRE_CAUSES_WAKEUP;

		releaseWakeLock();

		if (!isDimmed()) {
			return; // Screen is not turned off
		}

		mWakeLock = pm.newWakeLock(levelAndFlags, "hos247:BackgroundModeExt");
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire(1000);
	}

	private void releaseWakeLock() {
		// Does nothing when no lock exists or it has already timed out; otherwise it releases the
		// lock and clears the field.
		if (mWakeLock == null || !mWakeLock.isHeld()) {
			return;
		}

		mWakeLock.release();
		mWakeLock = null;
	}

	/**
	 * Add multiple window flags at once.
	 */
	private static void addWindowFlags(Activity activity) {
		// The combined flags let the activity show over the lock screen and turn the screen on;
		// they are applied on the UI thread.
		final Window window = activity.getWindow();

		final int FLAG_ALL_WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;

		activity.runOnUiThread(() -> window.addFlags(FLAG_ALL_WINDOW_FLAGS));
	}

	/**
	 * @return Intent to start the current application.
	 */
	private Intent getLaunchIntent() {
		// PackageManager returns null when the package has no launcher activity, and callers use
		// the intent without checking.
		Context context = Util.getApplicationContext();
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();

		return pm.getLaunchIntentForPackage(packageName);
	}

	private static String getDeniedPermission(String[] permissions, int[] grantResults) {
		// Walks the parallel arrays; e.g. permissions [COARSE, FINE] with grants [GRANTED, DENIED]
		// returns FINE, and no denial returns null.
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				return permissions[i];
			}
		}

		return null;
	}

	private static String[] getAllRequiredPermissions() {
		// VERSION_CODES.S is API 31, the level from which the Bluetooth runtime permissions apply.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ALL_REQUIRED_PERMISSIONS_API_31 :
				ALL_REQUIRED_PERMISSIONS;
	}

	/**
	 * Receives the binding result. The cast to ForegroundBinder works only for a local binder from
	 * the same process. Storing mService is what makes the Bluetooth actions available.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
																	 IBinder service) {
			log.debug("onServiceConnected");
			ForegroundService.ForegroundBinder binder = (ForegroundService.ForegroundBinder) service;
			mService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the reference so Bluetooth actions fail fast, and tells JavaScript through
			// ACTIVATE_FAILED.
			log.error("onServiceDisconnected | name: " + className, new RuntimeException());
			mService = null;
			fireEvent(new DeviceUpdateEvent(DeviceUpdateType.ACTIVATE_FAILED, "Foreground service disconnected"));
		}
	};
}
