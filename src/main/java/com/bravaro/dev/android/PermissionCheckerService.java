/*
 * Runs as a started service that, when created, sets up storage paths and logging and shows a
 * foreground notification on API 26 and later. It then checks a subclass-defined permission every
 * second on one background thread. Once the check passes, it opens MainActivity in a fresh task
 * with extras from the subclass, then stops itself and kills the whole process. Subclasses supply
 * the check, the extras and the notification text, and may override the restart mode returned from
 * each start command.
 */
package com.bravaro.dev.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.bravaro.dev.android.util.StorageUtil;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class PermissionCheckerService extends Service {

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Setup failures are only written to the Android log, so the service still comes up when
     * storage cannot be resolved.
     */
    private void init() {
        try {
            ContextHolder.getInstance().setContext(getApplicationContext());
            String externalDirPath = StorageUtil.getExternalBase(this);
            String internalDirPath = StorageUtil.getInternalBase(this);
            StoragePaths.init(externalDirPath, internalDirPath);
            LogHandler.init(LogHandler.LogType.SERVICE, "android-service");
        } catch (IOException | ExceptionSuit.NoStorageException e) {
            Log.e(TAG, "Exception while init for log", e);
        }
    }

    private ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
    private final String TAG = getClass().getName();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // After stop() the executor is shut down and would reject new tasks, so a fresh one
        // replaces it; each start command also adds another fixed-delay task, and with one thread
        // these run in turn.
        if (exec.isShutdown() || exec.isTerminated()) {
            exec = new ScheduledThreadPoolExecutor(1);
        }
        exec.scheduleWithFixedDelay(this::checkPermission, 0, 1000, TimeUnit.MILLISECONDS);
        return getStartCommand();
    }

    protected int getStartCommand() {
        return START_STICKY;
    }

    private void checkPermission() {
        // Runs on the executor thread; stop() follows the launch so polling ends together with the
        // process.
        if (hasPermission()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            setExtra(intent);
            startActivity(intent);
            stop();
        } else {
            LogHandler.d(TAG, "checkPermission", "Permission not granted yet");
        }
    }

    protected abstract boolean hasPermission();

    protected abstract void setExtra(final Intent intent);

    protected abstract String getNotificationText();

    public void stop() {
        try {
            LogHandler.i(TAG, "stop", "Going to Stop");
            // Foreground state and the service are released before the executor is interrupted and
            // the process killed; any exception along the way is only logged.
            stopForeground(true);
            stopSelf();
            if (exec != null) {
                exec.shutdownNow();
            }
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        } catch (Exception e) {
            LogHandler.e(TAG, "stop", "Exception while stopping the service", e);
        }
    }

    @Override
    public void onCreate() {
        init();
        LogHandler.i(TAG, "onCreate", "onCreate called");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = createNotification(notificationManager, this, getNotificationText());
            // From API 34 a foreground service type must be passed, and special use is declared
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(1, notification);
            }
        }
    }

    private Notification createNotification(NotificationManager notificationManager, Context context, String text) {
        // The channel id is the app name, and the same text serves as channel name, title and
        // body.
        String id = getString(R.string.app_name);
        notificationManager.createNotificationChannel(new NotificationChannel(id, text, NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder builder = new Notification.Builder(context, id);
        return builder.setContentTitle(getNotificationText())
                .setContentText(text).setAutoCancel(true).build();
    }
}
