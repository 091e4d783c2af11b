package com.norratia.cordova.plugin.eld;

import org.json.JSONObject;

public class EldConfig {

	/** When the link to the connected device drops without disconnect(), connect to it again. */
	final boolean mAutoReconnect;

	EldConfig(boolean autoReconnect) {
		mAutoReconnect = autoReconnect;
	}

	public static EldConfig fromJSON(JSONObject json) {
		// A missing key means false, so {} turns reconnecting off.
		return new EldConfig(json.optBoolean("autoReconnect", false));
	}
}
