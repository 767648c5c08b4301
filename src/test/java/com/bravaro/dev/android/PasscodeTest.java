package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The back button's Setting entry is guarded by the passcode on a paired player. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    private static void enterCode(String code) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.passwordText)).setText(code);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // a frame passes (the click waits behind the dialog's next layout)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void settingAsksForThePasscodeAndRefusesAWrongOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileUtils.writeStringToFile(new File(standIn.folder, "agent_profile.json"),
                "{\"version\": 1, \"need_passcode\": true}", StandardCharsets.UTF_8);
        PairedPlayer.pair();
        Host host = new Host();
        MediaActivity media = (MediaActivity) host.launch(MediaActivity.class, new Intent(app, MediaActivity.class));
        // the player takes the server's profile
        assertTrue(host.run(20000, () -> AgentProfile.getInstance().getVersion() == 1));
        assertTrue(AgentProfile.getInstance().needPasscode());

        media.getOnBackPressedDispatcher().onBackPressed();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf("Setting"));

        enterCode("wrong");
        assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // the code is the last 6 digits of the org's hashCode
        media.getOnBackPressedDispatcher().onBackPressed();
        menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf("Setting"));
        String code = String.valueOf(PairedPlayer.ORG.hashCode());
        enterCode(code.substring(code.length() - 6));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
