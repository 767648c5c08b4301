package com.bravaro.dev.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;
import com.bravaro.dev.android.testing.SuLog;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** A paired player's upgrade screen downloads the newer build the server offers, checks it and installs it. */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void downloadsAndInstallsTheNewerBuild() throws Exception {
        SuLog su = new SuLog();
        FileUtils.write(new File(standIn.folder, "build/build.json"),
                "{\"version\": \"8.5.0\", \"file\": \"signageplayer.apk\"}", StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(new File(standIn.folder, "build/signageplayer.apk"), new byte[200000]);
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        Preference.getInstance().setTokenCUnique("t9-token", "t9-org");

        Host host = new Host();
        host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("upgrade", "needUpgrade"));
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "signage_build/signageplayer.app_from8.4.1.apk");
        assertTrue(host.run(20000, () -> su.since().contains("\npm install -r \"" + apk.getAbsolutePath()
                + "\" && am start -n com.bravaro.dev.android/com.bravaro.dev.android.MainActivity\n")));
        assertTrue(apk.length() == 200000);
    }
}
