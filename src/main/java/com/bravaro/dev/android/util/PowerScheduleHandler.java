/*
 * Runs a single device-wide power schedule by turning a PowerSchedule's next off and on times into
 * delayed tasks on the shared non-UI handler. init and updateSchedule check device support, take a
 * partial wake lock and pass the JSON to setSchedule on that handler's thread. setSchedule first
 * cancels every task posted under POWER_TOKEN. It then posts a screen-off task at the next off
 * time and a reboot at the next on time, and that reboot is what brings the screen back. The off
 * task raises inOffState, which controls both the immediate wake-up when the schedule changes and
 * whether destroy releases the wake lock.
 */
package com.bravaro.dev.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.DomainEvent;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.vendor.CmdCtrl;
import com.bravaro.dev.android.vendor.CmdCtrlFactory;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.jdeferred.Promise;
import org.json.JSONArray;

/**
 * This class will take care of powerschedule
 * It has two use cases
 * * 1. PowerSchedule is updated by user.
 * * 2. Phone restarts
 *
 * For both, identifies invalid power schedules and stops it
 * And figures out, when to off screen, reboot and on screen again.
 */
public class PowerScheduleHandler {
    private static final String TAG = PowerScheduleHandler.class.getCanonicalName();

    private static final PowerScheduleHandler INSTANCE = new PowerScheduleHandler();

    /**
     * This object tags every posted power task, so removeCallbacksAndMessages(POWER_TOKEN) cancels
     * exactly those tasks and leaves other work on the shared handler alone.
     */
    private static final Object POWER_TOKEN = new Object();

    /**
     * Handler.postAtTime counts in SystemClock.uptimeMillis, which stops advancing in deep sleep.
     * Holding this partial lock keeps the CPU running so the timed tasks fire on schedule.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Only the off task sets this, and it sets it to true; nothing in this class sets it back to
     * false.
     */
    private boolean inOffState = false;

    private PowerScheduleHandler() {
    }

    public static PowerScheduleHandler getInstance() {
        return INSTANCE;
    }

    // Current time earlier than the build time means the clock is not set yet.
    private boolean isTimeWrong() {
        if (System.currentTimeMillis() < Build.TIME) {
            LogHandler.e(TAG, "init", "Time is not correct");
            return true;
        }
        return false;
    }

    /**
     * A null schedule or an unsupported device returns without taking a wake lock. The error is
     * logged only when a schedule exists but cannot be used. Async failures are only logged.
     */
    public void init(Display display, PowerManager powerManager) {
        try {
            JSONArray powerScheduleInput = display.getPowerSchedule();
            if (powerScheduleInput == null || cantUsePowerSchedule()) {
                if (powerScheduleInput != null)
                    LogHandler.e(TAG, "init", "PowerSchedule not supported");
                return;
            }

            acquireWakeLock(powerManager);
            setScheduleAsync(powerScheduleInput, display.getTz(), (result, error) -> {
                if(error != null) {
                    LogHandler.e(TAG, "init", "Async Exception while init PowerSchedule", error);
                }
            });
        } catch (Exception e) {
            LogHandler.e(TAG, "init", "Exception while init PowerSchedule", e);
            ZMUtil.sendCriticalError(e);
        }
    }

    private void setScheduleAsync(JSONArray data, TimeZone timeZone, PSCallback callback) {
        // setSchedule runs on the same non-UI handler it posts to, so cancelling and reposting
        // happen on one thread.
        PooledExecutors.getNonUiHandler().post(() -> {
            try {
                final PowerSchedule pw = setSchedule(data, timeZone);
                // pw is null when the input was null or invalid, because PowerSchedule.create
                // swallows those errors. error is set only for exceptions that escape setSchedule.
                callback.onResult(pw, null);
            } catch (Exception e) {
                callback.onResult(null, e);
            }
        });
    }

    private boolean cantUsePowerSchedule() {
        final CmdCtrl cmdCtrl = CmdCtrlFactory.getCmdCtrl();
        return isTimeWrong() || !cmdCtrl.supportsReboot() || !cmdCtrl.supportsPowerSchedule();
    }

    /**
     * On an unsupported device the promise resolves at once and nothing changes. Otherwise it
     * settles on the UI thread after setSchedule runs. An invalid schedule still resolves, because
     * setSchedule then only clears the old schedule.
     */
    public Promise<Void, Throwable, Void> updateSchedule(JSONArray data, PowerManager powerManager) {
        if (cantUsePowerSchedule()) {
            LogHandler.e(TAG, "updateSchedule", "PowerSchedule not supported");
            return ZMDeferredObject.getResolvedPromise(null);
        }

        acquireWakeLock(powerManager);
        ZMDeferredObject<Void, Throwable, Void> deferredObject = new ZMDeferredObject<>();
        setScheduleAsync(data, Display.getDisplay().getTz(), (result, error) -> {
            PooledExecutors.getUIHandler().post(() -> {
                if (error == null) {
                    deferredObject.resolve(null);
                    return;
                }
                deferredObject.reject(error);
            });
        });
        return deferredObject;
    }

    private void acquireWakeLock(PowerManager powerManager) {
        // lets acquire wakelock to prevent CPU from turning off.
        if (wakeLock != null && wakeLock.isHeld())
            return;
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Agent::WakelockAcquired");
        wakeLock.acquire();
    }

    public boolean isInOffState() {
        return inOffState;
    }

    private PowerSchedule setSchedule(JSONArray powerScheduleInput, TimeZone timeZone) {
        Handler handler = PooledExecutors.getNonUiHandler();
        // Removes any off or wake task left from the previous schedule before new ones are posted.
        handler.removeCallbacksAndMessages(POWER_TOKEN);

        LogHandler.i(TAG, "setSchedule", "set PowerSchedule for data " + (powerScheduleInput == null ? null : powerScheduleInput.toString()));
        final PowerSchedule pw = PowerSchedule.create(powerScheduleInput, timeZone);

        final CmdCtrl cmdCtrl = CmdCtrlFactory.getCmdCtrl();
        final Context context = ContextHolder.getInstance().getContext();

        // With no usable schedule, the vendor schedule is cleared and a screen that is currently
        // off is woken by an immediate reboot.
        if (pw == null) {
            clearOldPowerSch(cmdCtrl, context);
            if (inOffState)
                wakeScreenAt(System.currentTimeMillis());
            return null;
        }

        clearOldPowerSch(cmdCtrl, context);

        final ZMIOUtil.Tuple<Long, Long> nextOffOn = pw.getNextOffOn();

        checkAndWakeUpIfOff(nextOffOn);
        // The wake task is posted before the off task, and both carry POWER_TOKEN, so the next
        // setSchedule cancels them together.
        wakeScreenAt(nextOffOn.t2);
        offScreenAt(nextOffOn.t1, nextOffOn.t2, timeZone);
        LogHandler.i(TAG, "setSchedule", "Next Off time " + nextOffOn.t1 + " Next On Time " + nextOffOn.t2);

        return pw;
    }

    private void clearOldPowerSch(CmdCtrl cmdCtrl, Context context) {
        // Devices that support panel off keep their vendor schedule; all others have it cleared.
        if (cmdCtrl.supportsPanelOff()) {
            return;
        }
        cmdCtrl.clearPowerSchedule(context);
    }

    // Wakes the screen now when it is off and the next off time is still ahead.
    private void checkAndWakeUpIfOff(ZMIOUtil.Tuple<Long, Long> nextOffOn) {
        if (!inOffState) {
            return;
        }

        long nextOffTime = nextOffOn.t1;
        // During an off period getNextOffOn returns an off time already passed, so an off time
        // still ahead means the new schedule is in an on period.
        if (nextOffTime > System.currentTimeMillis())
            wakeScreenAt(System.currentTimeMillis());
    }

    /**
     * Converts an epoch time to the uptime base that postAtTime uses. An event due in 5000 ms at
     * uptime 100000 gives 105000. An event due now or in the past returns 0, which postAtTime
     * treats as already due.
     */
    private long getAsUptime(long nextTime) {
        long delta = nextTime - System.currentTimeMillis();
        if (delta < 1)
            return 0;

        return SystemClock.uptimeMillis() + delta;
    }

    private void offScreenAt(long nextOffTime, final long nextOnTime, final TimeZone timeZone) {
        Handler handler = PooledExecutors.getNonUiHandler();

        long uptimeMillis = getAsUptime(nextOffTime);
        final long currentUpTime = SystemClock.uptimeMillis();
        final long newUpTime = currentUpTime + TimeUnit.MINUTES.toMillis(2);
        // An off time that has passed or is less than two minutes away is moved to two minutes
        // from now. During an off period the off time is in the past, so the screen goes dark
        // after this grace period.
        if (uptimeMillis <= newUpTime) {
            LogHandler.i(TAG, "offScreenAt", "Uptime is immediate, so adding 2 min graceTime. Current UpTime " +
                    currentUpTime + " Computed " + uptimeMillis + " New UpTime " + newUpTime);
            uptimeMillis = newUpTime;
        }
        final long nextOnUpTime = getAsUptime(nextOnTime);
        // If the on time does not come after the adjusted off time, for example when on is one
        // minute away, no off task is posted and only the wake task remains.
        if (nextOnUpTime <= uptimeMillis) {
            LogHandler.i(TAG, "offScreenAt", "onUptime <= newOffUpTime" + nextOnUpTime + " <= " + uptimeMillis + ". Avoiding offTime for today");
            return;
        }

        long offUptime = uptimeMillis;
        handler.postAtTime(() -> {
            try {
                CmdCtrl cmdCtrl = CmdCtrlFactory.getCmdCtrl();
                final Context context = ContextHolder.getInstance().getContext();
                cmdCtrl.setScreenOFF(context, nextOnTime);
                LogHandler.i(TAG, "offScreenAt", "Turning Off screen. Time " + nextOffTime + " Uptime " + offUptime);
                inOffState = true;

                ScreenState.getInstance().setScreenOff(true);

                // Records nextOnUpTime through appRestartSkipTime after the screen goes off.
                AgentPref.getInstance().appRestartSkipTime(nextOnUpTime);
            } catch (Exception e) {
                LogHandler.e(TAG, "offScreenAt", "Unable to offScreen at " + offUptime, e);
            }
        }, POWER_TOKEN, offUptime);
    }

    private void wakeScreenAt(long nextOnTime) {
        CmdCtrlFactory.getCmdCtrl();

        Handler handler = PooledExecutors.getNonUiHandler();
        long upTime = getAsUptime(nextOnTime);

        // At the on time the device reboots with D_POWER_SCH_ON. In this class, that reboot is the
        // only way the screen is woken.
        handler.postAtTime(() -> {
            LogHandler.i(TAG, "wakeScreenAt", "Going to wake screen by Reboot " + nextOnTime + " Uptime " + upTime);
            final Context context = ContextHolder.getInstance().getContext();
            ZMUtil.reboot(context, DomainEvent.D_POWER_SCH_ON);
        }, POWER_TOKEN, upTime);
    }

    public void destroy() {
        LogHandler.i(TAG, "destroy", "Going to release wakeLock. inOffState " + inOffState);
        // While the screen is off, the wake lock stays held so the pending wake-up reboot can
        // still fire. Otherwise the lock is released and the field cleared.
        if (inOffState || wakeLock == null)
            return;

        wakeLock.release();
        wakeLock = null;
    }

    /**
     * setScheduleAsync calls this once, on the non-UI handler thread.
     */
    interface PSCallback {
        void onResult(PowerSchedule pw, Throwable error);
    }
}
