/*
 * Creates ScheduledThreadPoolExecutors with an optional per-task time limit and tracks them, so
 * shutdownNow interrupts every pool made since the last call. The limit works through two hooks.
 * beforeExecute arms a timer on a shared watchdog thread that cancels the task's Future with
 * interruption, and afterExecute disarms it on the same worker thread.
 */
package com.norratia.cordova.plugin.shared;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Makes the plugin's thread pools and shuts them all down at once.
 */
public class ScheduledThreadPoolManager {

	private final List<ScheduledThreadPoolWithTimeout> mPools = new ArrayList<>();

	public synchronized ScheduledThreadPoolWithTimeout newScheduledThreadPool(int corePoolSize, Integer timeoutMs) {
		ScheduledThreadPoolWithTimeout pool = new ScheduledThreadPoolWithTimeout(corePoolSize, timeoutMs);
		mPools.add(pool);
		return pool;
	}

	public synchronized void shutdownNow() {
		for (ScheduledThreadPoolWithTimeout pool : mPools) {
			pool.shutdownNow();
		}
		mPools.clear();
	}

	/**
	 * A task that runs for longer than timeoutMs is cancelled and its thread interrupted; a null
	 * timeout sets no limit.
	 */
	public static class ScheduledThreadPoolWithTimeout extends ScheduledThreadPoolExecutor {

		private static final ScheduledExecutorService sWatchdog = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "ScheduledThreadPoolWithTimeout");
			// A daemon thread, so the watchdog alone never keeps the JVM running.
			thread.setDaemon(true);
			return thread;
		});

		private final Integer mTimeoutMs;
		/**
		 * Kept per worker thread, since a pool of several threads runs several tasks at once, each
		 * with its own timer.
		 */
		private final ThreadLocal<ScheduledFuture<?>> mRunningTimeout = new ThreadLocal<>();

		ScheduledThreadPoolWithTimeout(int corePoolSize, Integer timeoutMs) {
			super(corePoolSize);
			mTimeoutMs = timeoutMs;
		}

		@Override
		protected void beforeExecute(Thread thread, Runnable task) {
			super.beforeExecute(thread, task);
			if (mTimeoutMs != null) {
				// The cast holds because this executor runs every task as a ScheduledFuture. With
				// a 5000 ms limit, a task still running after 5 s is cancelled and its thread
				// interrupted.
				mRunningTimeout.set(sWatchdog.schedule(() -> ((Future<?>) task).cancel(true), mTimeoutMs, TimeUnit.MILLISECONDS));
			}
		}

		@Override
		protected void afterExecute(Runnable task, Throwable t) {
			ScheduledFuture<?> timeout = mRunningTimeout.get();
			if (timeout != null) {
				// Disarming matters most for periodic tasks, whose Future stays undone between
				// runs: a leftover timer would cancel the whole schedule.
				timeout.cancel(false);
				mRunningTimeout.remove();
			}
			super.afterExecute(task, t);
		}
	}
}
