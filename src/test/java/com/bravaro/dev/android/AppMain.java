package com.bravaro.dev.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * Starts the player as Android would, inside Robolectric (not a test: surefire's includes don't match it).
 * It launches WelcomeActivity, then plays the host's part: each activity or service that one starts is
 * created and resumed in turn, while the main looper's clock follows the wall clock.
 * Run time in seconds: -Dapp.seconds (default 60).
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppMain.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Robolectric's main thread and the player's threads are not daemons: exit explicitly.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the player may draw over other apps, as on a signage box set up for it
        ShadowSettings.setCanDrawOverlays(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, WelcomeActivity.class);
        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 60) * 1000;
        Activity current = start(launch);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("APP SYSTEM SCREEN " + next);
            } else if (next != null) {
                current = start(next);
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
            }
        }
        System.out.println("APP STOPPED in " + (current == null ? "-" : current.getClass().getSimpleName()));
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("APP START " + cls.getSimpleName() + " " + intent);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        System.out.println("APP START SERVICE " + cls.getSimpleName());
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }
}
