package com.norratia.cordova.plugin.firmware;

import android.util.Base64;

/**
 * A firmware update: its name and its binary; a binary that is not base64, or empty, is refused
 * with IllegalArgumentException.
 */
public class FirmwareDetails {

	final String mName;
	final byte[] mBinary;

	public FirmwareDetails(String name, String base64Binary) {
		mName = name;
		// Throws IllegalArgumentException on bad base64; an empty string decodes to zero bytes.
		mBinary = Base64.decode(base64Binary, Base64.DEFAULT);
		if (mBinary.length == 0) {
			throw new IllegalArgumentException("Empty firmware binary");
		}
	}
}
