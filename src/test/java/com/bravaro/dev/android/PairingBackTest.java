package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Back on the pairing screen of a fresh player opens the menu; pairing then goes on to play. */
@RunWith(RobolectricTestRunner.class)
public class PairingBackTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void backBeforePairingShowsTheMenuThenThePlayerPairsAndPlays() throws Exception {
        Host host = new Host();
        GenTokenActivity pairing = (GenTokenActivity) host.launch(GenTokenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GenTokenActivity.class));
        assertTrue(host.run(20000, () -> ((TextView) pairing.findViewById(R.id.genToken)).getText().length() == 6));
        String code = ((TextView) pairing.findViewById(R.id.genToken)).getText().toString();

        pairing.getOnBackPressedDispatcher().onBackPressed();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Home", "Setting", "Display Name", "Upgrade", "Back"), Arrays.asList(menu.getItems()));
        menu.clickOnItem(2);
        assertEquals("", ShadowToast.getTextOfLatestToast());

        assertTrue(new File(standIn.folder, "approve/" + code).createNewFile());
        assertTrue(host.run(30000, () -> host.current instanceof MediaActivity));
        assertTrue(host.run(30000, () -> {
            ImageSwitcher s = PairedPlayer.shown(host) == null ? null : PairedPlayer.shown(host).findViewById(R.id.image_switcher);
            return s != null && ((ImageView) s.getCurrentView()).getDrawable() instanceof BitmapDrawable;
        }));
    }
}
