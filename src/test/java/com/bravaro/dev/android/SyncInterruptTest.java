package com.bravaro.dev.android;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageSwitcher;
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

/** An INTERRUPT command from the server cuts in with the media tagged for it. */
@RunWith(RobolectricTestRunner.class)
public class SyncInterruptTest {
    private static final int RED = Color.rgb(200, 40, 40);
    private static final int BLUE = Color.rgb(40, 70, 200);

    @Rule
    public StandIn standIn = new StandIn(true);

    private static int shownColor(Host host) {
        View v = PairedPlayer.shown(host);
        ImageSwitcher s = v == null ? null : v.findViewById(R.id.image_switcher);
        return s != null && ((ImageView) s.getCurrentView()).getDrawable() instanceof BitmapDrawable d
                ? d.getBitmap().getPixel(80, 45) : 0;
    }

    @Test
    public void anInterruptPlaysTheTaggedMedia() throws Exception {
        // blue.png becomes interrupt media tagged ALERT: normal play shows red.png only
        File info = new File(standIn.folder, "media_info.json");
        JSONObject mi = new JSONObject(FileUtils.readFileToString(info, StandardCharsets.UTF_8));
        mi.getJSONObject("request").getJSONArray("media_list").getJSONObject(1)
                .put("interrupt_media", true).put("tags", new org.json.JSONArray().put("ALERT"));
        FileUtils.write(info, mi.toString(), StandardCharsets.UTF_8);

        Host host = new Host();
        PairedPlayer.launch(host);
        assertTrue(host.run(30000, () -> shownColor(host) == RED));

        FileUtils.write(new File(standIn.folder, "commands/alert.json"),
                "{\"event\":\"INTERRUPT\",\"data\":{\"tag\":\"ALERT\",\"duration\":60}}", StandardCharsets.UTF_8);
        assertTrue(host.run(8000, () -> shownColor(host) == BLUE));
    }
}
