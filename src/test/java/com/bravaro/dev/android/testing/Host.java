package com.bravaro.dev.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the player under Robolectric: a device with mounted shared storage and free space,
 * on which the player may draw over other apps; activities and services that the player starts are created in turn;
 * the main looper's clock follows the wall clock, so the player's own threads and its UI keep pace, and frames
 * follow that clock. The shadows in robolectric.properties play the rest, for every run and test.
 */
public final class Host {
    public Activity current;

    public Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowSettings.setCanDrawOverlays(true);
        // 8 GiB free (Robolectric reports no space unless told), so the caches get their share
        ShadowStatFs.registerStats("/", 4 << 20, 2 << 20, 2 << 20);
        // frames follow the clock: an endless animation (a ticker) must not run the clock ahead
        ShadowChoreographer.setPaused(true);
        DeviceCodecs.add();
    }

    public Activity launch(Class<? extends Activity> cls, Intent intent) {
        System.out.println("APP START " + cls.getSimpleName() + " " + intent);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        // an activity that finishes in onCreate goes no further, as on Android
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        current = c.get();
        return current;
    }

    /** Runs the player for ms of wall-clock time, starting what it starts; stops early once until holds. */
    public boolean run(long ms, BooleanSupplier until) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (until != null && until.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("APP SYSTEM SCREEN " + next);
            } else if (next != null) {
                launch(activityClass(next), next);
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                System.out.println("APP START SERVICE " + service.getComponent().getShortClassName());
                Robolectric.buildService(serviceClass(service), service).create().startCommand(0, 1);
            }
        }
        return until != null && until.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent i) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent i) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
    }
}
