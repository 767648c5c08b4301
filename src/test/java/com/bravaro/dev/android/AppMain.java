package com.bravaro.dev.android;

import android.content.Intent;

import com.bravaro.dev.android.testing.Host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the player as Android would, inside Robolectric (not a test: surefire's includes don't match it):
 * WelcomeActivity from the launcher, then each activity or service that one starts, in turn (testing/Host).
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
        Host host = new Host();
        host.launch(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        host.run(Long.getLong("app.seconds", 60) * 1000, null);
        System.out.println("APP STOPPED in " + host.current.getClass().getSimpleName());
    }
}
