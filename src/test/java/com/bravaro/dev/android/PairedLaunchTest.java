package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;
import com.bravaro.dev.android.zconf.AgentConfProvider;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** A paired player goes from the launcher to MediaActivity, which starts the watchdog; it checks the app each interval. */
@RunWith(RobolectricTestRunner.class)
public class PairedLaunchTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void pairedPlayerReachesMediaAndStartsTheWatchdog() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // stored as GenTokenActivity stores a completed pairing
        PairedPlayer.pair();
        String profile = "{\"version\": 1, \"need_watchdog\": true, \"watchdog_interval\": 1000}";
        AgentProfile.getInstance().updateAgentProfile(new JSONObject(profile));
        FileUtils.writeStringToFile(new File(standIn.folder, "agent_profile.json"), profile, StandardCharsets.UTF_8);

        Host host = new Host();
        host.launch(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, WelcomeActivity.class));
        assertTrue(host.run(20000, () -> host.current instanceof MediaActivity));

        // the watchdog (needed by default) runs as a foreground service with its own channel
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue(host.run(10000, () -> nm.getNotificationChannel(app.getString(R.string.app_name)) != null));
        assertEquals("Watchdog", nm.getNotificationChannel(app.getString(R.string.app_name)).getName());
        // its queries of the agentconf provider come from the app's own package and find MediaActivity alive
        assertTrue(host.run(5000, () -> ShadowLog.getLogsForTag(AgentConfProvider.class.getName()).stream()
                .filter(l -> l.msg.contains("hasLiveActivity true")).count() >= 3));
    }
}
