package com.norratia.cordova.plugin.events;

import org.json.JSONException;

/**
 * An event fired to the web app through HOS247CordovaPlugin.fireEvent.
 */
public interface CallbackEvent {
	/**
	 * Its name() is the event name JS receives.
	 */
	CallbackEventType getEventType();

	/** The event's payload, a JSON object. */
	String toJsonString() throws JSONException;
}
