/*
 * Foreground service that keeps querying an agent configuration content provider at a fixed delay
 * taken from the starting intent, discarding each result. onCreate promotes it to the foreground
 * on Android 8 and later. onStartCommand either starts a single-thread scheduler once or, for the
 * STOP action, shuts everything down and kills its own process. START_NOT_STICKY means the system
 * does not recreate it after it is killed.
 */
package com.bravaro.dev.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WatchdogService extends Service {

    private static final String TAG = WatchdogService.class.getCanonicalName();
    private static final String URI = "content://com.bravaro.dev.android.zconf.AgentConfProvider/agentconf";
    private ScheduledThreadPoolExecutor exec = null;
    public static final String ACTION_STOP="STOP";

    public WatchdogService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        Log.i(TAG,"onStartCommand called " +action);
        if (action != null && action.equals(ACTION_STOP)) {
            stop();
        } else {
            // The null check keeps repeated start commands from adding a second schedule, so the
            // interval from the first start wins; it defaults to 15000 ms, and the first query
            // runs immediately.
            if(exec == null){
                long interval = intent.getLongExtra("interval", 15000);
                exec = new ScheduledThreadPoolExecutor(1);
                exec.scheduleWithFixedDelay(this::resolveQuery,0, interval, TimeUnit.MILLISECONDS);
            }
        }
        return Service.START_NOT_STICKY;
    }

    private void stop() {
        try {
            Log.i(TAG,"Going to Stop");
            stopForeground(true);
            stopSelf();
            if(exec != null) exec.shutdown();
            // Ends the whole process this service runs in, not just the service and its executor.
            Process.killProcess(Process.myPid());
        }catch (Exception ex){
            Log.e(TAG,"stop",ex);
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG,"onCreate called");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = createNotification(mNotifyMgr, this,"Watchdog");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14 and later need a foreground service type, here special use.
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(1, notification);
            }
        }
    }

    private Notification createNotification(NotificationManager mNotifyMgr, Context context, String status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The app name serves as channel id; creating a channel that already exists leaves it
            // in place.
            String CHANNEL_ID = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    status,
                    NotificationManager.IMPORTANCE_DEFAULT);

            mNotifyMgr.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle("zm")
                    .setContentText(status)
                    .setAutoCancel(true)
                    .build();
            return notification;
        }

        // Only reached below Android 8, where onCreate never calls this.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"onDestroy called");
    }

    private void resolveQuery() {
        Log.i(TAG,"Going to resolve query");
        Uri u = Uri.parse(URI);
        ContentResolver r = getApplication().getContentResolver();
        try {
            // The cursor is closed at once, so only the query call itself matters; catching here
            // keeps an exception from cancelling the scheduled repeats.
            Cursor c = r.query(u, null, null, null, null);
            if(c  != null) c.close();
        } catch (Exception ex) {
            Log.e(TAG,"resolveQuery",ex);
        }
    }
}
