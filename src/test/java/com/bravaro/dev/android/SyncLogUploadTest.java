package com.bravaro.dev.android;

import static org.junit.Assert.assertTrue;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A LOG_UPLOAD command from the server uploads the player's log files, zipped, to uploadlog. */
@RunWith(RobolectricTestRunner.class)
public class SyncLogUploadTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void aLogUploadRequestUploadsTheLogFilesZipped() throws Exception {
        Host host = new Host();
        PairedPlayer.launch(host);
        assertTrue(host.run(30000, () -> Display.getDisplay().getVersion() == 1));

        FileUtils.write(new File(standIn.folder, "commands/log.json"), "{\"event\":\"LOG_UPLOAD\"}",
                StandardCharsets.UTF_8);
        File received = new File(standIn.folder, "received/uploadlog");
        assertTrue(host.run(20000, () -> received.list() != null && received.list().length == 1));
        File[] zips = received.listFiles()[0].listFiles((dir, name) -> name.endsWith(".zip"));
        assertTrue(zips.length == 1);
        try (ZipFile zip = new ZipFile(zips[0])) {
            ZipEntry log = zip.getEntry("android-app.txt");
            // the app's log, up to the request itself
            assertTrue(IOUtils.toString(zip.getInputStream(log), StandardCharsets.UTF_8).contains("LOG_UPLOAD"));
        }
    }
}
