package com.norratia.cordova.plugin;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratia.cordova.plugin.shared.Util;

/**
 * Turns Bluetooth state and location-provider broadcasts into the Bluetooth and GPS status events.
 */
public class DeviceObserver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every other broadcast is taken for a location-provider change, so register this only for
		// those two actions.
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			Util.sendBluetoothStatusUpdate();
		} else {
			Util.sendGpsStatusUpdate();
		}
	}
}
