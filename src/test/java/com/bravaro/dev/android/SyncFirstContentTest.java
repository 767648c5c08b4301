package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A paired player fetches its playlist's files, shows the sync progress, then plays the first image. */
@RunWith(RobolectricTestRunner.class)
public class SyncFirstContentTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void downloadsThePlaylistShowsProgressAndPlaysTheFirstImage() throws Exception {
        Host host = new Host();
        PairedPlayer.launch(host);
        List<String> progress = new ArrayList<>();
        BitmapDrawable[] image = new BitmapDrawable[1];
        assertTrue(host.run(30000, () -> {
            View v = PairedPlayer.shown(host);
            TextView p = v == null ? null : v.findViewById(R.id.progress);
            if (p != null && p.getVisibility() == View.VISIBLE) {
                progress.add(p.getText().toString());
            }
            ImageSwitcher s = v == null ? null : v.findViewById(R.id.image_switcher);
            if (s != null && ((ImageView) s.getCurrentView()).getDrawable() instanceof BitmapDrawable d) {
                image[0] = d;
            }
            return image[0] != null;
        }));
        File media = new File(StoragePaths.mediaFolder());
        assertTrue(new File(media, "101.png").length() > 0 && new File(media, "102.png").length() > 0);
        assertFalse(progress.isEmpty());
        assertTrue(progress.toString(), progress.get(0).matches("\\d+%"));
        // red.png (200, 40, 40) is the playlist's first item, blue.png (40, 70, 200) the second
        assertEquals(Color.rgb(200, 40, 40), image[0].getBitmap().getPixel(80, 45));
    }
}
