package com.norratia.cordova.plugin.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device or plugin state change; its JSON is {"data": data}, or {} when there is no data.
 */
public class DeviceUpdateEvent implements CallbackEvent {

	private final DeviceUpdateType mType;
	/**
	 * A String, number, JSONObject or null; put as is into the payload.
	 */
	private final Object mData;

	public DeviceUpdateEvent(DeviceUpdateType type) {
		this(type, null);
	}

	public DeviceUpdateEvent(DeviceUpdateType type, Object data) {
		mType = type;
		mData = data;
	}

	@Override
	public CallbackEventType getEventType() {
		return mType;
	}

	@Override
	public String toJsonString() throws JSONException {
		// JSONObject.put with a null value removes the key, which gives {}.
		return new JSONObject().put("data", mData).toString();
	}
}
