package com.norratia.cordova.plugin.firmware;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.DeviceUpdateType;
import com.norratia.cordova.plugin.shared.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;

/**
 * Sends a firmware binary to the connected ELD in chunks, firing FW_PROGRESS (percent sent) after
 * each, then FW_COMPLETED, FW_FAILED or FW_CANCELLED.
 */
public final class FirmwareUpdater {

	private static final Logger log = AppLogger.getLogger("FirmwareUpdater");
	/**
	 * 1300 bytes go as 512, 512 and 276.
	 */
	private static final int CHUNK_SIZE = 512;

	private static ExecutorService sPool;
	private static Future<?> sUpdate;
	private static volatile boolean sCancelled;

	private FirmwareUpdater() {
	}

	/** Refused with IllegalStateException while no ELD is connected or an update is running. */
	public static synchronized void installFirmwareUpdate(FirmwareDetails details) {
		// One update at a time; a finished, failed or cancelled one lets the next start.
		if (sUpdate != null && !sUpdate.isDone()) {
			throw new IllegalStateException("A firmware update is already running");
		}
		// Taken now, so with no ELD connected this throws before anything is queued.
		OutputStream out = EldDeviceHelper.getEldDeviceHelper().getOutputStream();
		if (sPool == null) {
			// Created on first use: one thread, no timeout, since an update can run long.
			sPool = HOS247CordovaPlugin.newScheduledThreadPool(1, null);
		}
		// Reset per install, so a cancel sent before this install has no effect on it.
		sCancelled = false;
		sUpdate = sPool.submit(() -> send(details, out));
	}

	/** Stops a running update before its next chunk; does nothing when none is running. */
	public static void cancelFirmwareUpdate() {
		sCancelled = true;
	}

	private static void send(FirmwareDetails details, OutputStream out) {
		byte[] binary = details.mBinary;
		try {
			for (int sent = 0; sent < binary.length; ) {
				// Checked only between chunks; a chunk being written still completes.
				if (sCancelled) {
					Util.fireEvent(DeviceUpdateType.FW_CANCELLED, details.mName);
					return;
				}
				int length = Math.min(CHUNK_SIZE, binary.length - sent);
				out.write(binary, sent, length);
				out.flush();
				sent += length;
				// Long math keeps sent * 100 from overflowing int on large binaries; 1300 bytes
				// report 39, 78, 100.
				Util.fireEvent(DeviceUpdateType.FW_PROGRESS, (int) (sent * 100L / binary.length));
			}
			Util.fireEvent(DeviceUpdateType.FW_COMPLETED, details.mName);
		} catch (IOException e) {
			log.error("send", e);
			Util.fireEvent(DeviceUpdateType.FW_FAILED, e.getMessage());
		}
	}
}
