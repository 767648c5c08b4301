package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** A display the server has given no playlist asks to be associated. */
@RunWith(RobolectricTestRunner.class)
public class SyncNoPlaylistTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void aDisplayWithNoPlaylistShowsAssociateDisplay() throws Exception {
        File info = new File(standIn.folder, "media_info.json");
        JSONObject mi = new JSONObject(FileUtils.readFileToString(info, StandardCharsets.UTF_8));
        mi.getJSONObject("request").put("playlist", new JSONArray());
        FileUtils.write(info, mi.toString(), StandardCharsets.UTF_8);

        Host host = new Host();
        PairedPlayer.launch(host);
        // synced: the stand-in's display, with the player back on its placeholder
        assertTrue(host.run(30000, () -> Display.getDisplay().getMediaVersion() == 1
                && PairedPlayer.shown(host) != null && PairedPlayer.shown(host).findViewById(R.id.desc) != null));
        // the sync restarts the handler: its new placeholder reads the sync status when it starts
        host.run(2000, null);
        View welcome = PairedPlayer.shown(host);
        assertEquals(host.current.getString(R.string.associate_display),
                ((TextView) welcome.findViewById(R.id.desc)).getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.progress).getVisibility());
    }
}
