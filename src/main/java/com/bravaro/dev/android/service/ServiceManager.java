package com.bravaro.dev.android.service;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.util.MediaRPC;

/**
 * Starts the background work of the player once: the periodic services and the content sync.
 */
public class ServiceManager {
	private static final String TAG = ServiceManager.class.getName();

	private boolean started;

	/**
	 * The MediaRPC last handed to SyncService.
	 */
	private MediaRPC rpc;

	private ServiceManager() {
	}

	public static ServiceManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder {
		private static final ServiceManager INSTANCE = new ServiceManager();
	}

	/**
	 * Called on every resume of MediaActivity. The services start only on the first call; a
	 * MediaRPC other than the last one is handed on to FreezeWatcher and SyncService.
	 */
	public synchronized void startService(final MediaRPC rpc) {
		if (rpc == this.rpc) {
			return;
		}
		this.rpc = rpc;

		// The view monitor is needed by FreezeWatcher's first run, so it is set before the start.
		FreezeWatcher.getInstance().setViewMonitor(rpc);

		if (!started) {
			started = true;
			LogHandler.i(TAG, "startService", "Starting services");
			FreezeWatcher.getInstance().start();
			DeviceMonitorService.getInstance().start();
			AgentProfileService.getInstance().start();
		}

		SyncService.getInstance().start(rpc);
	}
}
