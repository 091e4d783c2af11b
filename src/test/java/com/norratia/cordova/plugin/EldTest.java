/*
 * Robolectric tests of ELD scanning, the link's life and firmware sending, driven through plugin
 * actions and checked through the events they fire. The device side is the shadow socket
 * Robolectric gives for ADDRESS. Bytes written to its input feeder reach the plugin's reader, and
 * bytes the plugin writes come out of its output sink. EldDeviceHelper is one instance for the
 * process, so tests undo the state they change.
 */
package com.norratia.cordova.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Base64;

import java.io.InputStream;
import java.util.UUID;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The ELD is played by Robolectric's Bluetooth shadows. */
public class EldTest extends HostTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * The arguments come in the order connect takes them: type, address, name, serial number, VIN.
	 */
	private static final String CONNECT = "[\"PT\",\"" + ADDRESS + "\",\"PT30-1\",\"SN1\",\"VIN1\"]";

	@Test
	public void scanFiresFoundDevicesOfTheTypeOnly() throws Exception {
		startBound();
		exec("btScan", "[true]");
		app.sendBroadcast(found("00:11:22:33:44:66", "Headset"));
		app.sendBroadcast(found(ADDRESS, "PT30-1"));
		assertEquals(ADDRESS, ((JSONObject) awaitEvent("ELD_FOUND")).getString("address"));
		// Only one ELD_FOUND is queued, because the Headset broadcast matched no type.
		assertNoEvent("ELD_FOUND");
		assertTrue(adapter().isDiscovering());

		exec("btScan", "[false]");
		assertFalse(adapter().isDiscovering());
	}

	@Test
	public void connectStreamsLinesUntilDisconnect() throws Exception {
		startBound();
		// "XX" is no device type, so btConnect answers an error before any link opens.
		exec("btConnect", "[\"XX\",\"" + ADDRESS + "\",\"\",\"\",\"\"]").assertStatus(Status.ERROR);
		exec("btConnect", CONNECT);
		assertEquals("VIN1", ((JSONObject) awaitEvent("ELD_CONNECTED")).getString("vin"));

		shadowOf(socket()).getInputStreamFeeder().write("SPEED 55\n".getBytes());
		// The event carries the line without its newline.
		assertEquals("SPEED 55", awaitEvent("ELD_DATA"));

		exec("btDisconnect", "[]");
		awaitEvent("ELD_DISCONNECTED");
		assertFalse(socket().isConnected());
	}

	@Test
	public void aDroppedLinkIsOpenedAgainWithAutoReconnect() throws Exception {
		startBound();
		exec("btConfigure", "[{\"autoReconnect\":true}]");
		exec("btConnect", CONNECT);
		awaitEvent("ELD_CONNECTED");
		BluetoothSocket dropped = socket();
		ShadowBluetoothDevice.reset();
		// Ending the device's input makes readLine return null, the path of a link the device
		// closed, so autoReconnect opens it again.
		shadowOf(dropped).getInputStreamFeeder().close();

		awaitEvent("ELD_DISCONNECTED");
		awaitEvent("ELD_CONNECTED");
		assertTrue(socket().isConnected());
		// Puts autoReconnect back to false, optBoolean's default, for the tests that follow.
		exec("btConfigure", "[{}]");
	}

	@Test
	public void firmwareGoesToTheConnectedDeviceInChunks() throws Exception {
		startBound();
		byte[] binary = new byte[1300];
		new java.util.Random(7).nextBytes(binary);
		String install = "[\"fw-2.1\",\"" + Base64.encodeToString(binary, Base64.NO_WRAP) + "\"]";
		exec("btDisconnect", "[]"); // whatever an earlier test left connected
		// Refused while no ELD is connected, since FirmwareUpdater asks EldDeviceHelper for the
		// output stream first.
		exec("fwInstallUpdate", install).assertStatus(Status.ERROR);
		exec("btConnect", CONNECT);
		awaitEvent("ELD_CONNECTED");
		// Not base64, so FirmwareDetails refuses it and the action answers an error.
		exec("fwInstallUpdate", "[\"fw-2.1\",\"not base64!\"]").assertStatus(Status.ERROR);

		exec("fwInstallUpdate", install).assertStatus(Status.OK);
		byte[] received = new byte[binary.length];
		new java.io.DataInputStream(shadowOf(socket()).getOutputStreamSink()).readFully(received);
		assertArrayEquals(binary, received);
		// The 1300 bytes go as chunks of 512, 512 and 276, so progress reads 39 (512 × 100 / 1300
		// = 39.38, truncated), 78 and 100. The first event is therefore 39.
		assertEquals(39, awaitEvent("FW_PROGRESS"));
		assertEquals("fw-2.1", awaitEvent("FW_COMPLETED"));
	}

	@Test
	public void aCancelledUpdateStopsSending() throws Exception {
		startBound();
		exec("btConnect", CONNECT);
		awaitEvent("ELD_CONNECTED");
		// 65536 zero bytes make 128 chunks of 512.
		byte[] binary = new byte[64 * 1024];
		exec("fwInstallUpdate", "[\"fw\",\"" + Base64.encodeToString(binary, Base64.NO_WRAP) + "\"]").assertStatus(Status.OK);
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		int[] received = {sink.read(new byte[512])};
		exec("fwCancelUpdateInstall", "[]").assertStatus(Status.OK);

		await("FW_CANCELLED", () -> {
			try {
				// Drains whatever the sender has written so far while waiting for FW_CANCELLED.
				received[0] += sink.read(new byte[sink.available()]);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			return pollEvent("FW_CANCELLED");
		});
		assertTrue(received[0] < binary.length);
		assertNoEvent("FW_COMPLETED");
	}

	private BluetoothAdapter adapter() {
		return app.getSystemService(BluetoothManager.class).getAdapter();
	}

	/** The device's side of the link: the socket Robolectric hands out for the device. */
	private BluetoothSocket socket() throws Exception {
		// Any UUID serves here, because the socket returned is the one for this device.
		return adapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private static Intent found(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	}
}
