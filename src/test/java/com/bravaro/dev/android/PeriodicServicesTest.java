package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import com.bravaro.dev.android.service.AgentProfileService;
import com.bravaro.dev.android.service.FreezeWatcher;
import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** The periodic services MediaActivity starts through ServiceManager, each on its period. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicServicesTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    /** Seconds until the service's next run. */
    private static long nextRunIn(Object service) {
        return ((ScheduledFuture<?>) ReflectionHelpers.getField(service, "future")).getDelay(TimeUnit.SECONDS);
    }

    @Test
    public void profileIsRefreshedAndAManualVolumeChangeReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PairedPlayer.pair();
        AgentProfile.getInstance().updateAgentProfile(new JSONObject("{\"version\": 1, \"need_passcode\": true}"));
        FileUtils.writeStringToFile(new File(standIn.folder, "agent_profile.json"),
                "{\"version\": 2, \"need_passcode\": false}", StandardCharsets.UTF_8);
        // 12 of 15 is 8 on the player's 0..10 scale; the display's volume is 10
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);

        Host host = new Host();
        host.launch(MediaActivity.class, new Intent(app, MediaActivity.class));
        File received = new File(standIn.folder, "received/display_settings");
        assertTrue(host.run(30000, () -> AgentProfile.getInstance().getVersion() == 2
                && received.list() != null && received.list().length > 0));
        assertFalse(AgentProfile.getInstance().needPasscode());
        File body = new File(received.listFiles()[0], "body.json");
        assertEquals(8, new JSONObject(FileUtils.readFileToString(body, StandardCharsets.UTF_8)).getInt("volume"));

        Object monitor = ReflectionHelpers.callStaticMethod(
                Class.forName("com.bravaro.dev.android.service.DeviceMonitorService"), "getInstance");
        assertTrue(host.run(10000, () -> nextRunIn(monitor) > 0 && nextRunIn(AgentProfileService.getInstance()) > 0
                && nextRunIn(FreezeWatcher.getInstance()) > 0));
        assertEquals(30, Math.round(nextRunIn(AgentProfileService.getInstance()) / 60.0));
        assertEquals(2, Math.round(nextRunIn(monitor) / 60.0));
        assertEquals(1, Math.round(nextRunIn(FreezeWatcher.getInstance()) / 60.0));
    }
}
