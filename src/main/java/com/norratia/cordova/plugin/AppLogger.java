package com.norratia.cordova.plugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the plugin's loggers; slf4j-android writes them to the Android log under their names.
 */
public final class AppLogger {

	private AppLogger() {
	}

	public static Logger getLogger(String name) {
		return LoggerFactory.getLogger(name);
	}
}
