/*
 * Singleton that schedules a daily maintenance restart of the app and drives Play Store in-app
 * updates. shcRebootAndAppUpdate works out a delay, starts a periodic Play Store check and
 * schedules one task. When that task runs, it either tries an unguided update or reboots. The
 * event field holds the callback of an immediate update flow that is in progress. doAppUpdate sets
 * it before launching the flow, and onActivityResult takes it and clears it; while it is set, new
 * update requests are refused. setActivityHolder must be called before any path that reads holder.
 */
package com.bravaro.dev.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.BuildConfig;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.MediaActivity;
import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.service.SyncService;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AppUpdateRebootManager {
    private static final String TAG = AppUpdateRebootManager.class.getCanonicalName() ;
    private static final AppUpdateRebootManager INSTANCE = new AppUpdateRebootManager() ;
    /**
     * Handle of the periodic Play Store check; it is cancelled and cleared once an update is
     * found, so polling stops.
     */
    private ScheduledFuture<?> pSUpdateCheckFuture ;

    private AppUpdateRebootManager(){

    }

    public static AppUpdateRebootManager getInstance() {
        return INSTANCE ;
    }

    /**
     * getContext, triggerManualUpdate and the guided update flow all dereference this without a
     * null check.
     */
    private ActivityHolder holder ;

    public void setActivityHolder(ActivityHolder holder) {
        this.holder = holder;
    }

    /**
     * Play Store present: starts the immediate update flow with staleness ignored. No Play Store:
     * opens the app's own upgrade screen.
     */
    public void triggerGuidedAppUpdate(AppUpdateEvent event) {
        if(ZMInstallerUtil.hasPlayStore()) {
            doAppUpdate(event, true);
        } else {
            triggerManualUpdate();
        }
    }

    /**
     * The deadline is kept on the uptime clock. For example, uptime 1,000,000 ms with a wait of
     * 600,000 ms stores 1,600,000.
     */
    private void setAppRestartSkipTime() {
        long waitTime = AgentProfile.getInstance().playStoreAutoUpdateWaitTime();
        long skipTime = SystemClock.uptimeMillis() + waitTime ;
        AgentPref.getInstance().appRestartSkipTime(skipTime);
        LogHandler.i(TAG, "setAppUpdateSkipTime", "Has new software build. Going to skip auto restart time for " +
                waitTime + " ms") ;
    }

    private void triggerManualUpdate() {
        holder.getCurrentActivity().startAppUpgradeActivity();
    }

    /**
     * The skip time is stored before the process is killed, because nothing after killProcess is
     * expected to run.
     */
    private void triggerSudoAutoUpdate() {
        setAppRestartSkipTime();
        LogHandler.i(TAG, "triggerSudoAutoUpdate", "Going to kill process");
        Process.killProcess(Process.myPid());
        System.exit(1) ;
    }

    /**
     * Reads the pending callback and clears it before doing anything else, so a later update
     * request is not blocked. RESULT_OK maps to OK, RESULT_CANCELED maps to USER_CANCELED, and any
     * other code maps to UPDATE_ERROR.
     */
    public void onActivityResult(int resultCode) {
        AppUpdateEvent event = this.event ;
        this.event = null ;
        if(event == null) {
            LogHandler.e(TAG, "onActivityResult", "AppUpdateEvent is null " + resultCode);
            return ;
        }
        if(resultCode != Activity.RESULT_OK) {
            LogHandler.e(TAG, "onActivityResult", "Auto update failure " + resultCode);
        }
        if(resultCode == Activity.RESULT_OK) {
            event.onEvent(EventType.OK);
        } else if(resultCode == Activity.RESULT_CANCELED) {
            event.onEvent(EventType.USER_CANCELED);
        } else {
            event.onEvent(EventType.UPDATE_ERROR);
        }
    }

    /**
     * Periodic check that only records that an update exists and refreshes the status; it never
     * starts an update flow.
     */
    private void casHasPlayStoreUpdate() {
        Context context = getContext();
        AppUpdateManager manager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> updateInfoTask = manager.getAppUpdateInfo();

        // This method has no callback of its own, so UPDATE_ALREADY_RUNNING goes to the callback
        // of the flow already in progress.
        if(event != null) {
            LogHandler.e(TAG, "casHasPlayStoreUpdate", "Update already running");
            event.onEvent(EventType.UPDATE_ALREADY_RUNNING);
            return ;
        }
        updateInfoTask.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                AppUpdateInfo info = task.getResult();
                int updateAvailableAndReady = info.updateAvailability();
                boolean canTriggerAutoUpdate = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);

                // An update counts only if an immediate update is allowed and the state is either
                // available or an update already in progress.
                if(canTriggerAutoUpdate && (updateAvailableAndReady == UpdateAvailability.UPDATE_AVAILABLE ||
                        updateAvailableAndReady == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS )) {
                    AgentPref.getInstance().setHasPlayStoreUpdate();
                    SyncService.updateStatus();
                    LogHandler.i(TAG, "casHasPlayStoreUpdate", "New Update available from " + BuildConfig.VERSION_NAME);
                    if(pSUpdateCheckFuture != null) {
                        // cancel(false) lets a check that is already running finish, but stops any
                        // further runs.
                        pSUpdateCheckFuture.cancel(false);
                        pSUpdateCheckFuture = null ;
                    }
                }
            }else {
                LogHandler.e(TAG, "casHasPlayStoreUpdate", "Got Exception ", task.getException());
            }
        });
    }

    /**
     * ignoreStaleness is true on the user-guided path and false on the scheduled path from
     * shcRebootAndAppUpdate.
     */
    private void doAppUpdate(AppUpdateEvent event, boolean ignoreStaleness) {
        Context context = getContext();
        AppUpdateManager manager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> updateInfoTask = manager.getAppUpdateInfo();

        // The busy check runs before the listener is attached, and the caller's own callback gets
        // UPDATE_ALREADY_RUNNING.
        if(this.event != null) {
            LogHandler.e(TAG, "doAppUpdate", "Update already running");
            event.onEvent(EventType.UPDATE_ALREADY_RUNNING);
            return ;
        }
        updateInfoTask.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                AppUpdateInfo info = task.getResult();
                int updateAvailableAndReady = info.updateAvailability();
                boolean canTriggerAutoUpdate = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
                Integer stalePack = info.clientVersionStalenessDays() ;
                // Staleness is null when the store has no value; it is treated as 0 days, so only
                // priority 5 can then force the restart below.
                if(stalePack == null ) {
                    stalePack = 0 ;
                }

                /*
                 * Update without user interaction: when not user initiated, a package that is
                 * stale for too long or has top update priority forces a restart so the
                 * Play Store can install the update.
                 *
                 * For manual update staleness days are ignored.
                 */
                if(!ignoreStaleness && updateAvailableAndReady == UpdateAvailability.UPDATE_AVAILABLE &&
                        (stalePack > AgentProfile.getInstance().getMaxGracefullyUpdateWaitDays()
                        || info.updatePriority() == 5)) {
                    // Example: with a maximum of 7 days, staleness 8 forces a restart, and
                    // staleness 3 at priority 5 also does. No callback is called, because the
                    // process ends here.
                    triggerSudoAutoUpdate();
                    return ;
                }

                // On the scheduled path this branch is never taken, so an update that is available
                // but not forced reaches the else branch. That branch reports
                // UPDATE_NOT_AVAILABLE, which the scheduled task treats as a reason to reboot.
                if(ignoreStaleness && canTriggerAutoUpdate &&
                        (updateAvailableAndReady == UpdateAvailability.UPDATE_AVAILABLE ||
                                updateAvailableAndReady == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS )) {
                    try {
                        // The callback is stored before the flow starts so that onActivityResult
                        // can find it. The skip time is set so that the automatic restart does not
                        // cut off the install.
                        this.event = event ;
                        Activity activity = holder.getCurrentActivity() ;
                        setAppRestartSkipTime();
                        // Request code 0x8f identifies this flow's result when it comes back to
                        // the activity.
                        manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE,
                                activity,  0x8f) ;
                    }catch (Exception e) {
                        // Cleared on failure so that a later update request is not refused as
                        // already running.
                        this.event = null ;
                        LogHandler.e(TAG, "doAppUpdate", "Exception while starting intent",e);
                        event.onEvent(EventType.UNABLE_TO_START_INTENT);
                    }
                } else {
                    LogHandler.e(TAG, "doAppUpdate", "Update not available " + updateAvailableAndReady +
                            " allow immediate update " + canTriggerAutoUpdate );
                    event.onEvent(EventType.UPDATE_NOT_AVAILABLE);
                    // On the guided path the user is still sent to the in-app upgrade screen when
                    // the store offers nothing.
                    if(ignoreStaleness) {
                        triggerManualUpdate();
                    }
                }
            }else {
                LogHandler.e(TAG, "doAppUpdate", "Got Exception ",task.getException());
                event.onEvent(EventType.UPDATE_ERROR);
                if(ignoreStaleness) {
                    triggerManualUpdate();
                }
            }
        });

    }

    public interface AppUpdateEvent {
        void onEvent(EventType type) ;
    }

    public enum EventType {
        OK, USER_CANCELED, UNABLE_TO_START_INTENT, UPDATE_NOT_AVAILABLE,
        UPDATE_ERROR, UPDATE_ALREADY_RUNNING, GUIDED_UPDATE_NOT_AVAILABLE
    }

    /**
     * Non-null only while an immediate update flow started by doAppUpdate is waiting for its
     * result.
     */
    private volatile AppUpdateEvent event ;

    /**
     * Returns a value from 0 to maxVal inclusive; for example, maxVal 120000 gives 0 to 120000 ms.
     */
    private int genRand(int maxVal) {
        return new Random().nextInt(1 + maxVal);
    }

    /**
     * Makes shcRebootAndAppUpdate run once. It is set even when scheduling threw, so a failed
     * attempt is not retried.
     */
    private boolean rebootScheduled = false ;

    /**
     * Moves the calendar to the given hour on its current date, with minutes, seconds and
     * milliseconds set to zero.
     */
    private long setHour(int hour, Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Before the restart hour, the restart is today at that hour; otherwise it is the next
     * midnight plus that many hours. With restart hour 3: at 01:10 it gives today 03:00, and at
     * 14:20 it gives tomorrow 03:00.
     */
    private long getNearestRestart(TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        int curHour = cal.get(Calendar.HOUR_OF_DAY);
        int restartHour = AgentProfile.getInstance().autoRebootHour();

        if (curHour < restartHour) {
            return setHour(restartHour, cal);
        }

        long nextDayTime =  getNextDayStart(tz);
        return nextDayTime + TimeUnit.HOURS.toMillis(restartHour);
    }

    private long getNextDayStart(TimeZone tz) {
        Calendar cal= Calendar.getInstance(tz);
        // Adding 24 hours and then zeroing the time fields gives the start of the following day in
        // the given zone.
        cal.add(Calendar.HOUR_OF_DAY,24);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private long compNextMaintenanceReboot() {
        long elapsed = System.currentTimeMillis();
        long next;
        // Only when the wall clock is past this fixed millisecond value is the reboot placed at a
        // local hour of the display's time zone. Otherwise a target on the uptime clock is used.
        if(elapsed > 1777721589092L) {
            Display disp = Display.getDisplay();
            TimeZone tz = disp.getTz();
            long nearestRestart = getNearestRestart(tz);
            next = nearestRestart - elapsed ;
        } else {
            next = AgentProfile.getInstance().autoRebootInMs();

            // The profile value is compared with uptime. Example: target 3,600,000 at uptime
            // 1,000,000 waits 2,600,000 ms. At uptime 4,000,000, which is past the target plus 5
            // minutes, it waits 5 minutes.
            if (SystemClock.uptimeMillis() > next + TimeUnit.MINUTES.toMillis(5)) {
                next = TimeUnit.MINUTES.toMillis(5);
            } else {
                next = next - SystemClock.uptimeMillis(); // Retry after
            }
        }
        // Adds 0 to 120,000 ms of random jitter on top of the computed delay.
        int rTimeSegMs  = (int) TimeUnit.MINUTES.toMillis(2);
        next = next +  genRand(rTimeSegMs) ;

        LogHandler.i(TAG, "schMaintenanceReboot", "Possible scheduled restart in " +
                ZMUtil.deltaTime(next) + " in ms " + next
                + " time right " + (elapsed > 1777721589092L)
        );
        return next ;
    }

    /**
     * Falls back to the application-wide context when no activity is current.
     */
    private Context getContext() {
        MediaActivity activity = holder.getCurrentActivity();
        return activity == null ? ContextHolder.getInstance().getContext() : activity.getApplicationContext() ;
    }

    /**
     * Runs only when the extra pstore flag is set, and polls every 5 minutes.
     */
    private void shcPlayStoreUpdateCheck() {
        if(!ZMUtil.getExtra().pstore) {
            return ;
        }
        PooledExecutors.ZMFutureTask task = new PooledExecutors.ZMFutureTask("PlayStoreUpdateCheck", 5L, true,
                TimeUnit.MINUTES, this::casHasPlayStoreUpdate);
        pSUpdateCheckFuture = PooledExecutors.scheduleWithFixedDelay(task, TimeUnit.MINUTES.toMillis(5));
    }

    /**
     * Schedules a single restart task. With Play Store enabled, the task first tries an unguided
     * update and reboots on any outcome other than OK. A forced update kills the process itself.
     */
    public void shcRebootAndAppUpdate() {
        if(rebootScheduled) {
            return ;
        }
        try {
            long next = compNextMaintenanceReboot();
            shcPlayStoreUpdateCheck();
            PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("RestartApp", next, TimeUnit.MILLISECONDS,
                            () -> {
                        if(ZMUtil.getExtra().pstore) {
                            doAppUpdate(state -> {
                                if(state != EventType.OK) {
                                    ZMUtil.maintenanceReboot(getContext());
                                }
                            }, false);
                        } else {
                            ZMUtil.maintenanceReboot(getContext());
                        }
            }));
        } catch (Exception ex) {
            LogHandler.e(TAG, "shcRebootAndAppUpdate", "!!! Critical !!! " +
                    "\n Unable to schedule App Reboot", ex);
        }
        rebootScheduled = true ;
    }
}
