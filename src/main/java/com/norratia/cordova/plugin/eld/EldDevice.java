package com.norratia.cordova.plugin.eld;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ELD: its type, Bluetooth address and name, and the identity its connection carries.
 */
public class EldDevice {

	public enum EldDeviceType {
		PT;

		/** A device belongs to a type when its Bluetooth name starts with the type's name. */
		public boolean matches(String bluetoothName) {
			// Case-sensitive prefix match: "PT30-1" is PT. Devices whose name is not yet known
			// (null) never match.
			return bluetoothName != null && bluetoothName.startsWith(name());
		}
	}

	private final EldDeviceType mType;
	private final String mAddress;
	private final String mName;
	private final String mSerialNumber;
	private final String mVin;

	public EldDevice(EldDeviceType type, String address, String name, String serialNumber, String vin) {
		mType = type;
		mAddress = address;
		mName = name;
		mSerialNumber = serialNumber;
		mVin = vin;
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject()
			.put("type", mType.name())
			.put("address", mAddress)
			.put("name", mName)
			.put("serialNumber", mSerialNumber)
			.put("vin", mVin);
	}
}
