/*
 * Static pass-through wrappers that build notification builders, notification channels and raw
 * CompletableFutures, and forward foreground-service starts to the platform, so callers reach
 * these APIs through one class. Each method only delegates, holding no state and adding no checks.
 */
package com.bravaro.dev.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CompletableFuture;

public final class ApiHelper {

	public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
		return new Notification.Builder(context, channelId);
	}

	public static NotificationChannel createNotificationChannel(String id, CharSequence name,
			int importance) {
		return new NotificationChannel(id, name, importance);
	}

	/**
	 * Returns the activity's own startForegroundService result, the component name of the service
	 * that was started.
	 */
	public static ComponentName startForegroundService(AppUpgradeActivity activity, Intent intent){
		return activity.startForegroundService(intent);
	}

	public static CompletableFuture createCompletableFuture() {
		return new CompletableFuture();
	}

	/**
	 * Does nothing and has no side effects.
	 */
	public static void noOp() {
	}

	/**
	 * The two startForeground overloads differ only in the service class they accept; both pass
	 * the id, notification and foreground service type through unchanged.
	 */
	public static void startForeground(PermissionCheckerService service, int id,
			Notification notification, int foregroundServiceType){
		service.startForeground(id, notification,
			foregroundServiceType);
	}

	public static void startForeground(WatchdogService service, int id,
									   Notification notification, int foregroundServiceType){
		service.startForeground(id, notification,
				foregroundServiceType);
	}
}
