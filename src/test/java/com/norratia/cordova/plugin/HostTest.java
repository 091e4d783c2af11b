package com.norratia.cordova.plugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.webkit.WebView;

import com.norratia.hos247.app.MainActivity;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the test app's CordovaActivity, which loads the plugin from config.xml, and reads what the
 * plugin hands back: callback answers and the events loaded into the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTest.RecordingWebView.class)
public abstract class HostTest {

	static final String[] PERMISSIONS = {
		Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN,
		Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
	};

	protected final Application app = RuntimeEnvironment.getApplication();
	protected MainActivity activity;
	protected HOS247CordovaPlugin plugin;

	/** The OS's part of binding: ForegroundService created, its binder handed to whoever binds it. */
	protected void provideService() {
		ForegroundService service = Robolectric.setupService(ForegroundService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class), service.onBind(null));
	}

	protected void startHost() {
		RecordingWebView.URLS.clear();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		plugin = (HOS247CordovaPlugin) HOS247CordovaPlugin.getPlugin().webView.getPluginManager().getPlugin("HOS247CordovaPlugin");
	}

	/** With every permission granted, the plugin binds the service as it starts. */
	protected void startBound() throws Exception {
		shadowOf(app).grantPermissions(PERMISSIONS);
		provideService();
		startHost();
		awaitEvent("GPS_ENABLED");
		assertNotNull(plugin.getForegroundService());
		RecordingWebView.URLS.clear();
	}

	protected Answer exec(String action, String rawArgs) throws Exception {
		Answer answer = new Answer(plugin.webView);
		assertTrue(plugin.execute(action, rawArgs, answer));
		return answer;
	}

	/** Runs the UI thread until an event of that name is loaded into the WebView; its data. */
	protected Object awaitEvent(String name) throws Exception {
		String prefix = "javascript:cordova.plugins.hos247CordovaPlugin.fireEvent('" + name + "',";
		long end = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (String url : RecordingWebView.URLS) {
				if (url.startsWith(prefix) && RecordingWebView.URLS.remove(url)) {
					return new JSONObject(url.substring(prefix.length(), url.length() - 2)).opt("data");
				}
			}
			sleep();
		} while (System.currentTimeMillis() < end);
		fail("no " + name + " event in " + RecordingWebView.URLS);
		return null;
	}

	protected void assertNoEvent(String name) {
		shadowOf(Looper.getMainLooper()).idle();
		for (String url : RecordingWebView.URLS) {
			assertTrue(url, !url.contains("fireEvent('" + name + "'"));
		}
	}

	static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Robolectric's WebView, keeping every URL it is asked to load. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		static final List<String> URLS = new CopyOnWriteArrayList<>();

		@Override
		@Implementation
		protected void loadUrl(String url) {
			URLS.add(url);
			super.loadUrl(url);
		}
	}

	/** A CallbackContext as the host makes one, that also keeps what the plugin answers. */
	protected class Answer extends CallbackContext {
		private final BlockingQueue<PluginResult> mResults = new LinkedBlockingQueue<>();

		Answer(CordovaWebView webView) {
			super("HostTest", webView);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			mResults.add(result);
			super.sendPluginResult(result);
		}

		/** Waits for the next answer, running the UI thread meanwhile. */
		PluginResult await() throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			PluginResult result;
			while ((result = mResults.poll(5, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull("no answer", result);
			return result;
		}

		boolean isAnswered() {
			return !mResults.isEmpty();
		}
	}
}
