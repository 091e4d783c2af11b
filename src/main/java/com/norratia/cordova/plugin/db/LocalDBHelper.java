/*
 * Stores JSON records in append-only text files, one per store name, and answers each Cordova
 * callback once. Each public call wraps its work in a Task and passes it to run(), which queues it
 * on a one-thread pool. Calls therefore take effect in the order they arrive, and a read sees
 * every earlier append. start() must be called before any of them, since it sets the folder and
 * the worker that run() and getFile use. Any failure in a task, including a bad argument, is
 * logged and sent to the callback as an error.
 */
package com.norratia.cordova.plugin.db;

import android.text.TextUtils;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;
import com.norratia.cordova.plugin.shared.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * A local store of JSON records in the app's files folder: one file per store name, one record per
 * line. One worker does every read and write in order, off the UI thread.
 */
public class LocalDBHelper {

	private static final Logger log = AppLogger.getLogger("LocalDBHelper");
	private static final LocalDBHelper sInstance = new LocalDBHelper();

	private File mDir;
	private ExecutorService mWorker;

	public static LocalDBHelper getLocalDBHelper() {
		return sInstance;
	}

	public synchronized void start() {
		mDir = new File(Util.getApplicationContext().getFilesDir(), "localdb");
		mDir.mkdirs();
		// One thread runs one task at a time, in submission order. The null timeout lets a task
		// run as long as it needs.
		mWorker = HOS247CordovaPlugin.newScheduledThreadPool(1, null);
	}

	public synchronized void stop() {
		mWorker.shutdown();
	}

	/** args: [name, [record, ...]] */
	public void dbAppendRecords(JSONArray args, CallbackContext callbackContext) {
		run("dbAppendRecords", callbackContext, () -> {
			JSONArray records = args.getJSONArray(1);
			// Every line is built before the file opens, so a record that is not a JSON object
			// throws before anything is written. For example, [{"a":1},{"b":2}] appends the two
			// lines {"a":1} and {"b":2}.
			StringBuilder lines = new StringBuilder();
			for (int i = 0; i < records.length(); i++) {
				lines.append(records.getJSONObject(i)).append('\n');
			}
			try (OutputStream out = new FileOutputStream(getFile(args), true)) {
				out.write(lines.toString().getBytes(StandardCharsets.UTF_8));
			}
			callbackContext.success();
		});
	}

	/** args: [name]; answers the records as a JSON array, in the order they were appended. */
	public void dbGetAllRecords(JSONArray args, CallbackContext callbackContext) {
		run("dbGetAllRecords", callbackContext, () -> {
			JSONArray records = new JSONArray();
			File file = getFile(args);
			if (file.exists()) {
				// readAllLines gives no empty entry after the final newline, so each appended line
				// maps back to exactly one record. A store with no file answers [].
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					records.put(new JSONObject(line));
				}
			}
			callbackContext.success(records);
		});
	}

	/** args: [name] */
	public void dbDrop(JSONArray args, CallbackContext callbackContext) {
		run("dbDrop", callbackContext, () -> {
			Files.deleteIfExists(getFile(args).toPath());
			callbackContext.success();
		});
	}

	/** args: [name]; answers the store's file as stored. */
	public void dbReadFile(JSONArray args, CallbackContext callbackContext) {
		run("dbReadFile", callbackContext, () -> {
			File file = getFile(args);
			callbackContext.success(file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "");
		});
	}

	private File getFile(JSONArray args) throws JSONException {
		String name = Util.jsonArrayGetString(args, 0);
		// A null or empty name is refused here, and run() turns the exception into an error
		// answer.
		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("Missing store name");
		}
		return new File(mDir, name);
	}

	private synchronized void run(String action, CallbackContext callbackContext, Task task) {
		mWorker.execute(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				log.error(action + " | catch", t);
				Util.onError(action, t, callbackContext);
			}
		});
	}

	private interface Task {
		void run() throws IOException, JSONException;
	}
}
