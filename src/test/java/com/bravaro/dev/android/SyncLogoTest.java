package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The display's logo is fetched from the server and shown over the content where the display says. */
@RunWith(RobolectricTestRunner.class)
public class SyncLogoTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    private static ImageView logo(Host host) {
        ViewGroup main = host.current.findViewById(R.id.mainMediaView);
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof ImageView v) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void theLogoIsFetchedAndShownTopLeft() throws Exception {
        File logoFile = new File(standIn.folder, "current_logo.png");
        FileUtils.copyFile(new File(standIn.folder, "media/101.png"), logoFile);
        File displays = new File(standIn.folder, "displays.json");
        JSONObject d = new JSONObject(FileUtils.readFileToString(displays, StandardCharsets.UTF_8));
        d.put("logo", new JSONObject().put("logo_id", "L1").put("logo_position", "TOP_LEFT")
                .put("logo_size", 80).put("logo_file_size", logoFile.length()));
        FileUtils.write(displays, d.toString(), StandardCharsets.UTF_8);

        Host host = new Host();
        PairedPlayer.launch(host);
        assertTrue(host.run(30000, () -> logo(host) != null && logo(host).getDrawable() instanceof BitmapDrawable));
        assertEquals(logoFile.length(), new File(StoragePaths.logoFolder(), "L1").length());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) logo(host).getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.START, lp.gravity);
        assertEquals(40, lp.topMargin);
        assertEquals(70, lp.leftMargin);
    }
}
