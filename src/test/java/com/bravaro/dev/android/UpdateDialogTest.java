package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;
import com.bravaro.dev.android.testing.SuLog;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * A fresh player offers the newer public build the server has (versions compare part by part as
 * numbers), and on "update" downloads and installs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void offersTheNewerPublicBuildAndInstallsItOnUpdate() throws Exception {
        SuLog su = new SuLog();
        FileUtils.write(new File(standIn.folder, "build/build.json"),
                "{\"version\": \"8.10.0\", \"file\": \"signageplayer.apk\"}", StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(new File(standIn.folder, "build/signageplayer.apk"), new byte[200000]);
        Host host = new Host();
        host.launch(GenTokenActivity.class, new Intent(RuntimeEnvironment.getApplication(), GenTokenActivity.class));
        assertTrue(host.run(15000, () -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_update_message, "8.4.1", "8.10.0"),
                ((TextView) dialog.findViewById(R.id.toast_message)).getText().toString());

        dialog.findViewById(R.id.btn_update).performClick();
        assertTrue(host.run(20000, () -> su.since().contains("\npm install -r \"")));
    }
}
