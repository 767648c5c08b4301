package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A fresh player pairs with the content-server stand-in through the code shown on screen. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    private static String text(Host host, int id) {
        return ((TextView) host.current.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServersCodeAndMovesOnOnceApproved() throws Exception {
        Host host = new Host();
        host.launch(GenTokenActivity.class, new Intent(RuntimeEnvironment.getApplication(), GenTokenActivity.class));
        File pairing = new File(standIn.folder, "state/pairing");
        assertTrue(host.run(20000, () -> pairing.list() != null && pairing.list().length == 1));
        String code = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                pairing.listFiles()[0].toPath()))).getString("gen_token");
        assertTrue(host.run(10000, () -> code.equals(text(host, R.id.genToken))));

        assertTrue(new File(standIn.folder, "approve/" + code).createNewFile());
        assertTrue(host.run(30000, () -> host.current instanceof MediaActivity));
        assertFalse(Preference.getInstance().getToken().isEmpty());
        assertFalse(Preference.getInstance().getCUnique().isEmpty());
    }
}
