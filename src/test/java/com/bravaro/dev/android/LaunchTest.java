package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How an unpaired player starts: the launcher's welcome screen, MainActivity's routing. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void freshInstallGoesFromWelcomeThroughMainToPairing() throws Exception {
        Host host = new Host();
        long start = SystemClock.uptimeMillis();
        host.launch(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        String appName = host.current.getString(R.string.app_name);
        assertEquals("Welcome to " + appName,
                ((TextView) host.current.findViewById(R.id.welcomeText)).getText().toString());
        assertTrue(host.run(15000, () -> host.current instanceof MainActivity));
        // without a token the welcome animation runs its first-run length, 3 s
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        assertTrue(host.run(10000, () -> host.current instanceof GenTokenActivity));
    }

    @Test
    public void upgradeExtraOpensAppUpgrade() throws Exception {
        Host host = new Host();
        host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("upgrade", "needUpgrade"));
        assertTrue(host.run(10000, () -> host.current instanceof AppUpgradeActivity));
    }
}
