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
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * An INSTALL command from the server downloads the package and installs it (as root here), then starts
 * the activity named, if any.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncInstallTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void anInstallRequestDownloadsAndInstallsThePackage() throws Exception {
        SuLog su = new SuLog();
        Host host = new Host();
        PairedPlayer.launch(host);
        assertTrue(host.run(30000, () -> Display.getDisplay().getVersion() == 1));

        FileUtils.writeByteArrayToFile(new File(standIn.folder, "files/app.apk"), new byte[100000]);
        String install = "{\"event\":\"INSTALL\",\"url\":\"https://localhost:" + StandIn.port()
                + "/files/app.apk\",\"pkg\":\"com.example.app\"";
        FileUtils.write(new File(standIn.folder, "commands/1.json"),
                install + ",\"activity\":\"com.example.app.Main\"}", StandardCharsets.UTF_8);
        String installed = "\npm install -r \"" + Pattern.quote(StoragePaths.externalTemp()) + "/[^/\"]+\\.apk\"";
        assertTrue(host.run(20000, () -> su.since().matches("(?s).*" + installed
                + " && am start -n com.example.app/com.example.app.Main\n.*")));

        // the activity is optional: without it the package is only installed
        SuLog su2 = new SuLog();
        FileUtils.write(new File(standIn.folder, "commands/2.json"), install + "}", StandardCharsets.UTF_8);
        assertTrue(host.run(20000, () -> ("\n" + su2.since()).matches("(?s).*" + installed + "\n.*")));
    }
}
