package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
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

/** With the server away the pairing screen shows the network error, and pairs once it is back. */
@RunWith(RobolectricTestRunner.class)
public class PairingReconnectTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    private static String text(Host host, int id) {
        return ((TextView) host.current.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheNetworkErrorWhileTheServerIsAwayAndReconnects() throws Exception {
        standIn.stop();
        Host host = new Host();
        host.launch(GenTokenActivity.class, new Intent(RuntimeEnvironment.getApplication(), GenTokenActivity.class));
        String err = RuntimeEnvironment.getApplication().getString(R.string.new_display_config_network_err);
        assertTrue(host.run(20000, () -> err.equals(text(host, R.id.genToken))));

        standIn.start();
        File pairing = new File(standIn.folder, "state/pairing");
        // the player retries every 10 s
        assertTrue(host.run(30000, () -> pairing.list() != null && pairing.list().length == 1));
        assertTrue(host.run(10000, () -> !err.equals(text(host, R.id.genToken))));
        assertEquals(GenTokenActivity.class, host.current.getClass());
    }
}
