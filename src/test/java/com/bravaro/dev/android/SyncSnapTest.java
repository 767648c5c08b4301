package com.bravaro.dev.android;

import static org.junit.Assert.assertTrue;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** A SNAP command from the server uploads a screenshot to upload_snap with its sid. */
@RunWith(RobolectricTestRunner.class)
public class SyncSnapTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void aSnapRequestUploadsAScreenshot() throws Exception {
        Host host = new Host();
        PairedPlayer.launch(host);
        assertTrue(host.run(30000, () -> Display.getDisplay().getVersion() == 1));

        FileUtils.write(new File(standIn.folder, "commands/snap.json"),
                "{\"event\":\"SNAP\",\"sid\":\"s1\",\"video\":false}", StandardCharsets.UTF_8);
        File received = new File(standIn.folder, "received/upload_snap");
        assertTrue(host.run(20000, () -> received.list() != null && received.list().length == 1));
        File upload = received.listFiles()[0];
        File[] jpeg = upload.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertTrue(jpeg.length == 1 && jpeg[0].length() > 0);
        assertTrue(FileUtils.readFileToString(new File(upload, "request.txt"), StandardCharsets.UTF_8)
                .contains("param sid = s1"));
    }
}
