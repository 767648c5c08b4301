package com.bravaro.dev.android;

import static org.junit.Assert.assertTrue;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;
import com.bravaro.dev.android.testing.SuLog;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/** A REBOOT command from the server reboots through the vendor control; the next status reports its id. */
@RunWith(RobolectricTestRunner.class)
public class SyncRebootTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    /** Every status the player posted, one body after the other. */
    private String statuses() {
        File received = new File(standIn.folder, "received/displays");
        StringBuilder all = new StringBuilder();
        if (received.isDirectory()) {
            Collection<File> bodies = FileUtils.listFiles(received, new String[]{"json"}, true);
            for (File body : bodies) {
                try {
                    all.append(FileUtils.readFileToString(body, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return all.toString();
    }

    @Test
    public void aRebootRequestRebootsAsRootAndTheNextStatusCarriesItsId() throws Exception {
        SuLog su = new SuLog();
        Host host = new Host();
        PairedPlayer.launch(host);
        assertTrue(host.run(30000, () -> Display.getDisplay().getVersion() == 1));

        FileUtils.write(new File(standIn.folder, "commands/reboot.json"),
                "{\"event\":\"REBOOT\",\"req_id\":\"r1\"}", StandardCharsets.UTF_8);
        assertTrue(host.run(20000, () -> ("\n" + su.since()).contains("\nreboot\n")));

        // the player is up again (here it never went down) and syncs: its next status reports the request
        assertTrue(new File(standIn.folder, "displays.json").setLastModified(System.currentTimeMillis() + 2000));
        assertTrue(host.run(20000, () -> statuses().contains("\"reboot_req_id\":\"r1\"")));
    }
}
