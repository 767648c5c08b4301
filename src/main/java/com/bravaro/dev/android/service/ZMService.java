package com.bravaro.dev.android.service;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.util.PooledExecutors;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A periodic task on the shared pool: init() runs once, before the first process(); process()
 * then runs every period, counted from the end of the previous run.
 */
public abstract class ZMService {
	private static final String TAG = ZMService.class.getName();

	private final String name;
	private final long period;
	private final TimeUnit unit;

	/**
	 * Read and written only by the runs, which never overlap.
	 */
	private boolean initialized;

	private ScheduledFuture<?> future;

	ZMService(final String name, final long period, final TimeUnit unit) {
		this.name = name;
		this.period = period;
		this.unit = unit;
	}

	abstract void init();

	abstract void process() throws Exception;

	/**
	 * The first run starts at once. A second start while running does nothing.
	 */
	public synchronized void start() {
		if (future != null && !future.isDone()) {
			return;
		}

		LogHandler.i(TAG, "start", "Starting " + name);
		future = PooledExecutors.scheduleWithFixedDelay(
				new PooledExecutors.ZMFutureTask(name, period, true, unit, this::run), 0);
	}

	public synchronized void stop() {
		if (future == null) {
			return;
		}

		LogHandler.i(TAG, "stop", "Stopping " + name);
		future.cancel(false);
		future = null;
	}

	/**
	 * An exception is logged and the next run still happens; letting it out would cancel the
	 * schedule.
	 */
	private void run() {
		try {
			if (!initialized) {
				init();
				initialized = true;
			}

			process();
		}
		catch (Exception e) {
			LogHandler.e(TAG, "run", "Exception while processing " + name, e);
		}
	}
}
