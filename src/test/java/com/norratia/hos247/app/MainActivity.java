package com.norratia.hos247.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The host app's activity, as a Cordova app has it. */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// launchUrl is read from config.xml in super.onCreate, so it is only set after that call.
		loadUrl(launchUrl);
	}
}
