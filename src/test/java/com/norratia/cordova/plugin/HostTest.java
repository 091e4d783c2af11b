package com.norratia.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.webkit.WebView;

import com.norratia.hos247.app.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.apache.cordova.CallbackContext;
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

	protected final Application app = RuntimeEnvironment.getApplication();
	protected MainActivity activity;
	protected HOS247CordovaPlugin plugin;

	/** The OS's part of binding: ForegroundService created, its binder handed to whoever binds it. */
	protected void provideService() {
		// The plugin binds to this instance, so it must be registered before startHost() makes the
		// plugin call bindService.
		ForegroundService service = Robolectric.setupService(ForegroundService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class), service.onBind(null));
	}

	protected void startHost() {
		// URLS is static and outlives each test, so events from an earlier test are dropped here.
		RecordingWebView.URLS.clear();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The plugin manager's instance is the one config.xml loaded, so execute() goes to the
		// same object the activity drives.
		plugin = (HOS247CordovaPlugin) HOS247CordovaPlugin.getPlugin().webView.getPluginManager().getPlugin("HOS247CordovaPlugin");
	}

	/** With every permission granted, the plugin binds the service as it starts. */
	protected void startBound() throws Exception {
		// Granted before the host starts, so the plugin finds every permission already held.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		provideService();
		startHost();
		// GPS_ENABLED marks that startup has finished and the service is bound.
		awaitEvent("GPS_ENABLED");
		assertNotNull(plugin.getForegroundService());
		// Start-up events are cleared, so a test sees only the events its own steps cause.
		RecordingWebView.URLS.clear();
	}

	protected Answer exec(String action, String rawArgs) throws Exception {
		Answer answer = new Answer();
		// true only means the action was accepted; the answer itself may arrive later through
		// Answer.
		assertTrue(plugin.execute(action, rawArgs, answer));
		return answer;
	}

	/** Runs the UI thread until the supplier gives a value, for 5 s at most. */
	protected static <T> T await(String what, Supplier<T> supplier) {
		// Wall-clock deadline, because work on other threads must get time to finish, not just
		// looper tasks.
		long end = System.currentTimeMillis() + 5000;
		for (T value; System.currentTimeMillis() < end; ) {
			// Runs what was posted to the main looper, including what other threads posted back
			// since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
			if ((value = supplier.get()) != null) {
				return value;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no " + what + "; events: " + RecordingWebView.URLS);
	}

	/** Takes the first event of that name loaded into the WebView, as {"data": ...}; null if none. */
	protected static JSONObject pollEvent(String name) {
		// For "...fireEvent('X',{\"data\":1});" the rest after the prefix is "{\"data\":1});", and
		// the last two characters ");" are cut off.
		String prefix = "javascript:cordova.plugins.hos247CordovaPlugin.fireEvent('" + name + "',";
		for (String url : RecordingWebView.URLS) {
			// Removing while iterating is allowed on a CopyOnWriteArrayList; the same event is
			// never returned twice.
			if (url.startsWith(prefix) && RecordingWebView.URLS.remove(url)) {
				try {
					return new JSONObject(url.substring(prefix.length(), url.length() - 2));
				} catch (Exception e) {
					throw new AssertionError(url, e);
				}
			}
		}
		return null;
	}

	protected static Object awaitEvent(String name) {
		// opt gives null if the event carried no data.
		return await(name, () -> pollEvent(name)).opt("data");
	}

	protected static void assertNoEvent(String name) {
		// Delivers pending events first, so an event already queued is not missed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, pollEvent(name));
	}

	/** Robolectric's WebView, keeping every URL it is asked to load. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Written by loadUrl and read or emptied by the test thread, hence a copy-on-write list.
		 */
		static final List<String> URLS = new CopyOnWriteArrayList<>();

		@Override
		@Implementation
		protected void loadUrl(String url) {
			URLS.add(url);
			// Robolectric's own handling of the load is kept.
			super.loadUrl(url);
		}
	}

	/** A CallbackContext as the host makes one, that also keeps what the plugin answers. */
	protected class Answer extends CallbackContext {
		final List<PluginResult> results = new CopyOnWriteArrayList<>();

		Answer() {
			super("HostTest", plugin.webView);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
			// The result still goes on to the WebView, as in the real host.
			super.sendPluginResult(result);
		}

		PluginResult await() {
			// Only the first answer counts; later results are kept but not checked here.
			return HostTest.await("answer", () -> results.isEmpty() ? null : results.get(0));
		}

		void assertStatus(PluginResult.Status status) {
			// getStatus() gives an int, so it is compared with the ordinal.
			assertEquals(status.ordinal(), await().getStatus());
		}
	}
}
