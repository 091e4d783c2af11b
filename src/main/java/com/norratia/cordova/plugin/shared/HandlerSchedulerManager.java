/*
 * Creates schedulers that each own a HandlerThread and post tasks to its Looper, and lists them so
 * shutdownNow stops every one made since the last shutdown. Tasks on one scheduler run one at a
 * time on its thread. Every task goes through HandlerScheduler.run, which logs a throw instead of
 * letting it end the thread.
 */
package com.norratia.cordova.plugin.shared;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.norratia.cordova.plugin.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Makes named schedulers, each running its tasks on a HandlerThread of its own, and shuts them all
 * down at once.
 */
public class HandlerSchedulerManager {

	private static final Logger log = AppLogger.getLogger("HandlerSchedulerManager");

	private final List<HandlerScheduler> mSchedulers = new ArrayList<>();

	public synchronized HandlerScheduler newHandlerScheduler(String name) {
		HandlerScheduler scheduler = new HandlerScheduler(name);
		mSchedulers.add(scheduler);
		return scheduler;
	}

	public synchronized void shutdownNow() {
		for (HandlerScheduler scheduler : mSchedulers) {
			scheduler.shutdownNow();
		}
		mSchedulers.clear();
	}

	public static class HandlerScheduler {

		private final HandlerThread mThread;
		private final Handler mHandler;

		HandlerScheduler(String name) {
			mThread = new HandlerThread(name);
			mThread.start();
			// getLooper waits until the started thread has prepared its Looper, so the Handler can
			// be built right away.
			mHandler = new Handler(mThread.getLooper());
		}

		public void schedule(String taskName, Runnable task, long delayMs) {
			mHandler.postDelayed(() -> run(taskName, task), delayMs);
		}

		public void scheduleAtFixedRate(String taskName, Runnable task, long initialDelayMs, long periodMs) {
			long firstRunAt = SystemClock.uptimeMillis() + initialDelayMs;
			mHandler.postAtTime(new Runnable() {
				private long mNextRunAt = firstRunAt;

				@Override
				public void run() {
					// The next time advances from the planned time, not from when this run
					// happened, and is posted before the task runs. With initialDelayMs 1000 and
					// periodMs 500, runs are planned at +1000, +1500 and +2000, however long each
					// one takes.
					mNextRunAt += periodMs;
					mHandler.postAtTime(this, mNextRunAt);
					HandlerScheduler.run(taskName, task);
				}
			}, firstRunAt);
		}

		public void shutdownNow() {
			mHandler.removeCallbacksAndMessages(null);
			mThread.quit();
		}

		private static void run(String taskName, Runnable task) {
			try {
				task.run();
			} catch (Throwable t) {
				log.error("HandlerScheduler | task: " + taskName, t);
			}
		}
	}
}
