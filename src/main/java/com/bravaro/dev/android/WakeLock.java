/*
 * Keeps at most one screen wake lock in a static field. acquire releases any previous lock before
 * creating one that wakes the screen and keeps it bright; release drops it.
 */
package com.bravaro.dev.android;

import android.content.Context;
import android.os.PowerManager;

public class WakeLock {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context){
        if(wakeLock != null) wakeLock.release();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK|
                        PowerManager.ACQUIRE_CAUSES_WAKEUP|
                        PowerManager.ON_AFTER_RELEASE|
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK, WakeLock.class.getCanonicalName());

        wakeLock.acquire();
    }

    public static void release(){
        if(wakeLock != null) wakeLock.release();
        wakeLock = null;
    }

}
