package com.bravaro.dev.android;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;
import com.bravaro.dev.android.vendor.CmdCtrlFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** A display setting changed on the server reaches the running MediaActivity without a restart. */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsChangeTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void aNewNameAndVolumeReachTheRunningPlayer() throws Exception {
        Host host = new Host();
        MediaActivity activity = PairedPlayer.launch(host);
        assertTrue(host.run(30000, () -> "Lobby screen".equals(Display.getDisplay().getName())));

        File file = new File(standIn.folder, "displays.json");
        JSONObject d = new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        d.put("version", 2).put("name", "Hall screen").put("volume", 3);
        FileUtils.write(file, d.toString(), StandardCharsets.UTF_8);

        assertTrue(host.run(30000, () -> "Hall screen".equals(Display.getDisplay().getName())));
        // level 3 of 10 on the music stream (the device starts at another level)
        assertTrue(host.run(5000, () -> CmdCtrlFactory.getCmdCtrl().getVolume(activity) == 3));
        assertSame(activity, host.current);
    }
}
