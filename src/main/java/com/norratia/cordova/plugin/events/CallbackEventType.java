package com.norratia.cordova.plugin.events;

/**
 * The type of an event fired to the web app; its name is the event name that JS receives.
 */
public interface CallbackEventType {
	/**
	 * Enums implementing this interface satisfy it with their own name().
	 */
	String name();
}
