/*
 * Discovers ELDs by their Bluetooth name and keeps at most one RFCOMM link open, firing ELD_*
 * events to the web app as things change. scan() registers a receiver for discovery results.
 * connect() checks its arguments, closes any current link and starts openLink on the Cordova
 * thread pool; openLink connects, stores the socket and reads lines until the link ends. mSocket,
 * guarded by the instance lock, marks the current link. openLink compares against it to tell a
 * drop from a deliberate close, and getOutputStream hands its stream to the firmware sender.
 */
package com.norratia.cordova.plugin.eld;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.events.DeviceUpdateType;
import com.norratia.cordova.plugin.shared.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Finds ELDs and holds the link to one over classic Bluetooth (RFCOMM, Serial Port Profile).
 */
@SuppressLint("MissingPermission")
public class EldDeviceHelper {

	private static final Logger log = AppLogger.getLogger("EldDeviceHelper");
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final EldDeviceHelper sInstance = new EldDeviceHelper();

	/**
	 * Volatile because openLink reads it on a pool thread after configure() may have replaced it.
	 */
	private volatile EldConfig mConfig = new EldConfig(false);
	private BroadcastReceiver mScanReceiver;
	private BluetoothSocket mSocket;

	public static EldDeviceHelper getEldDeviceHelper() {
		return sInstance;
	}

	public void configure(EldConfig config) {
		mConfig = config;
	}

	/** Starts discovery and fires ELD_FOUND for each found device of the type; false stops it. */
	public synchronized void scan(EldDevice.EldDeviceType type, boolean start) {
		Context context = Util.getApplicationContext();
		// Dropping the old receiver first keeps a repeated scan(true) from registering twice and
		// reporting each device twice.
		if (mScanReceiver != null) {
			context.unregisterReceiver(mScanReceiver);
			mScanReceiver = null;
		}
		if (!start) {
			getAdapter().cancelDiscovery();
			return;
		}

		mScanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A nameless device never matches. For PT, a device named "PT30-1" is reported and
				// one named "Headset" is not.
				if (device != null && type.matches(device.getName())) {
					try {
						Util.fireEvent(DeviceUpdateType.ELD_FOUND, new EldDevice(type, device.getAddress(), device.getName(), null, null).toJSON());
					} catch (Throwable t) {
						log.error("scan | onReceive", t);
					}
				}
			}
		};
		context.registerReceiver(mScanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		getAdapter().startDiscovery();
	}

	/**
	 * Opens the link off the UI thread, closing any link already open; a wrong type or address
	 * throws IllegalArgumentException.
	 */
	public synchronized void connect(String type, String address, String name, String serialNumber, String vin) {
		// valueOf throws IllegalArgumentException for an unknown type such as "XX", before any
		// link is touched.
		EldDevice eldDevice = new EldDevice(EldDevice.EldDeviceType.valueOf(type), address, name, serialNumber, vin);
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			throw new IllegalArgumentException("Invalid Bluetooth address: " + address);
		}
		BluetoothDevice device = getAdapter().getRemoteDevice(address);
		closeLink();
		// socket.connect() blocks, so the link is opened off the caller's thread. This method
		// returns before the outcome, which arrives later as ELD_CONNECTED or ELD_CONNECT_FAILED.
		Util.getCordova().getThreadPool().execute(() -> openLink(device, eldDevice));
	}

	public void disconnect() {
		// Closing the socket makes the reader in openLink fail; it then finds mSocket changed and
		// stays quiet. This event is therefore the one disconnect reported, with null data, and it
		// fires even when no link was open.
		closeLink();
		Util.fireEvent(DeviceUpdateType.ELD_DISCONNECTED, null);
	}

	/** The connected device's output; IllegalStateException while none is connected. */
	public synchronized OutputStream getOutputStream() {
		if (mSocket == null) {
			throw new IllegalStateException("No ELD connected");
		}
		try {
			return mSocket.getOutputStream();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void openLink(BluetoothDevice device, EldDevice eldDevice) {
		BluetoothSocket socket;
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			// The socket is published only after connect() succeeds, so getOutputStream hands out
			// only a connected link.
			synchronized (this) {
				mSocket = socket;
			}
			Util.fireEvent(DeviceUpdateType.ELD_CONNECTED, eldDevice.toJSON());
		} catch (Throwable t) {
			log.error("openLink | connect", t);
			Util.fireEvent(DeviceUpdateType.ELD_CONNECT_FAILED, t.getMessage());
			return;
		}

		String reason = "Link closed by the device";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Each line, ended by \n, \r or \r\n, becomes one ELD_DATA event without its line
			// ending. A null line means the device ended the stream, which keeps the default
			// reason.
			for (String line; (line = reader.readLine()) != null; ) {
				if (Util.isLogEldDebug()) {
					log.debug("ELD | " + line);
				}
				Util.fireEvent(DeviceUpdateType.ELD_DATA, line);
			}
		} catch (IOException e) {
			reason = e.getMessage();
		}

		synchronized (this) {
			if (mSocket != socket) {
				return; // closed by disconnect() or another connect()
			}
			closeLink();
		}
		Util.fireEvent(DeviceUpdateType.ELD_DISCONNECTED, reason);
		// A failed reconnect fires ELD_CONNECT_FAILED and returns from the first block, so a drop
		// leads to at most one retry rather than a loop.
		if (mConfig.mAutoReconnect) {
			Util.getCordova().getThreadPool().execute(() -> openLink(device, eldDevice));
		}
	}

	private synchronized void closeLink() {
		if (mSocket == null) {
			return;
		}
		try {
			mSocket.close();
		} catch (IOException e) {
			log.error("closeLink", e);
		}
		mSocket = null;
	}

	private static BluetoothAdapter getAdapter() {
		return ((BluetoothManager) Util.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}
}
