package com.bravaro.dev.android.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.bravaro.dev.android.R;
import com.bravaro.dev.android.testing.PlayScreen;
import com.bravaro.dev.android.testing.StandIn;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * FEEDS media play as cards whose items arrive through the FEED notifications of the stand-in
 * (feeds/<id>.json, disp_events), an RSS ticker feed beside them in the ticker bar; an empty feed is
 * skipped for the next item.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsPlayTest {
    @Rule
    public StandIn standIn = new StandIn(false);

    private static String feed(String id, String name, String type) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"type\":\"FEEDS\",\"resource\":{\"type\":\"" + type
                + "\",\"url\":\"https://localhost/feeds?id=" + id + "&handle_id=h" + id + "&handle_name=" + name + "\"}}";
    }

    private void items(String id, String data) throws Exception {
        FileUtils.write(new File(standIn.folder, "feeds/" + id + ".json"), "{\"meta\":{},\"data\":" + data + "}",
                StandardCharsets.UTF_8);
    }

    @Test
    public void rssTickerAndRssAndSocialCardsShowTheirItemsAndAnEmptyFeedIsSkipped() throws Exception {
        PlayScreen screen = new PlayScreen();
        FileUtils.copyFile(new File("stubs/server/example/media/101.png"), new File(standIn.folder, "files/u.png"));
        items("7", "[{\"pointer\":1,\"title\":\"Harbour opens at nine\",\"time\":1700000000000}]");
        items("8", "[{\"pointer\":1,\"user_name\":\"lobby\",\"message\":\"Hello from the lobby\",\"time\":1700000000000,"
                + "\"user_pic\":\"https://localhost:" + StandIn.port() + "/files/u.png\"}]");
        items("9", "[]");
        items("12", "[{\"pointer\":1,\"title\":\"Ferry runs late\"}]");
        String red = "{\"id\":\"101\",\"name\":\"red.png\",\"type\":\"IMAGE\",\"resource\":{}}";
        PlayScreen.writeMedia(red, PlayScreen.examplePng());
        // the image first gives the feeds time to arrive
        PlayScreen.writeMeta("{\"playlist\":[{\"name\":\"Main\",\"pl_id\":1,\"plm_list\":["
                + "{\"play_order\":1,\"duration\":2,\"media\":\"101\"},{\"play_order\":2,\"duration\":3,\"media\":\"7\"},"
                + "{\"play_order\":3,\"duration\":3,\"media\":\"8\"},{\"play_order\":4,\"duration\":3,\"media\":\"9\"},"
                + "{\"play_order\":5,\"duration\":10,\"media\":\"12\"}]}],"
                + "\"media_list\":[" + red + "," + feed("7", "harbour", "rss") + "," + feed("8", "lobby", "twitter") + ","
                + feed("9", "quiet", "rss") + "," + feed("12", "headlines", "rss_ticker") + "],\"campaign\":{}}");
        screen.start();

        ViewFlipper flipper = (ViewFlipper) screen.view(R.id.flipper);
        FrameLayout bar = (FrameLayout) screen.view(R.id.tickerFrame);
        assertTrue(screen.run(20000, () -> PlayScreen.texts(bar).contains("Ferry runs late")));
        assertTrue(screen.run(40000, () -> PlayScreen.texts(flipper).contains("Harbour opens at nine")));
        assertTrue(screen.run(15000, () -> PlayScreen.texts(flipper).contains("Hello from the lobby")));
        assertTrue(screen.run(5000, () -> screen.played.contains("lobby"))); // its user picture loaded too
        // the empty feed fails (EmptyFeed) and the next item plays
        assertTrue(screen.run(15000, () -> screen.failed.contains("quiet")));
        int n = screen.played.size();
        assertTrue(screen.run(15000, () -> screen.played.size() > n));
        assertEquals("red.png", screen.played.get(n));
    }
}
