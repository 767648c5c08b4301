package com.bravaro.dev.android.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.bravaro.dev.android.R;
import com.bravaro.dev.android.testing.PlayScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The TICKER media of a playlist scroll in the ticker bar (on top, as the playlist asks) while its
 * other media play in the flipper. (The RSS ticker bar is in FeedsPlayTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class TickerPlayTest {

    @Test
    public void tickerTextScrollsInTheBarOnTopWhileTheImagePlays() throws Exception {
        PlayScreen screen = new PlayScreen();
        String image = "{\"id\":\"101\",\"name\":\"red.png\",\"type\":\"IMAGE\",\"resource\":{}}";
        String ticker = "{\"id\":\"201\",\"name\":\"news.json\",\"type\":\"TICKER\",\"resource\":{}}";
        PlayScreen.writeMedia(image, PlayScreen.examplePng());
        PlayScreen.writeMedia(ticker, "{\"data\":{\"1\":{\"text\":\"Doors close at six\"}},\"config\":{\"direction\":\"r\"}}"
                .getBytes(StandardCharsets.UTF_8));
        PlayScreen.writeMeta("{\"playlist\":[{\"name\":\"Main\",\"pl_id\":1,\"ttop\":true,\"plm_list\":["
                + "{\"play_order\":1,\"duration\":3,\"media\":\"101\"},{\"play_order\":2,\"duration\":10,\"media\":\"201\"}]}],"
                + "\"media_list\":[" + image + "," + ticker + "],\"campaign\":{}}");
        screen.start();

        FrameLayout bar = (FrameLayout) screen.view(R.id.tickerFrame);
        assertTrue(screen.run(15000, () -> PlayScreen.texts(bar).contains("Doors close at six")));
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity);
        // the ticker never takes a turn in the flipper: the image follows itself, each turn for its 3 s
        // (while the ticker scrolls, frames follow the clock and do not run it ahead)
        assertTrue(screen.run(12000, () -> screen.played.size() >= 2));
        int n = screen.played.size();
        long start = System.currentTimeMillis();
        assertTrue(screen.run(12000, () -> screen.played.size() > n));
        assertTrue(System.currentTimeMillis() - start >= 2900);
        assertTrue(screen.played.stream().allMatch("red.png"::equals));
    }
}
