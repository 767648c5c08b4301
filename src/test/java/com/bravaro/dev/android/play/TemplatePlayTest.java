package com.bravaro.dev.android.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ViewFlipper;

import com.bravaro.dev.android.R;
import com.bravaro.dev.android.testing.PlayScreen;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A ZTEMPLATE media plays its zones (request.layouts) side by side, each with its own MediaHandler,
 * and ends when every zone has completed, so the next item of the playlist follows.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplatePlayTest {

    @Test
    public void twoZonesPlayTheirMediaThenTheNextItemFollows() throws Exception {
        PlayScreen screen = new PlayScreen();
        String red = "{\"id\":\"101\",\"name\":\"red.png\",\"type\":\"IMAGE\",\"resource\":{}}";
        String blue = "{\"id\":\"102\",\"name\":\"blue.png\",\"type\":\"IMAGE\",\"resource\":{}}";
        String ticker = "{\"id\":\"201\",\"name\":\"news.json\",\"type\":\"TICKER\",\"resource\":{}}";
        PlayScreen.writeMedia(red, PlayScreen.examplePng());
        PlayScreen.writeMedia(blue, FileUtils.readFileToByteArray(new File("stubs/server/example/media/102.png")));
        PlayScreen.writeMedia(ticker, "{\"data\":{\"1\":{\"text\":\"Doors close at six\"}}}".getBytes(StandardCharsets.UTF_8));
        String zones = "{\"width\":1920,\"height\":1080,\"layouts\":["
                + "{\"name\":\"main\",\"top\":0,\"left\":0,\"width\":1920,\"height\":980},"
                + "{\"name\":\"bar\",\"top\":980,\"left\":0,\"width\":1920,\"height\":100}],"
                + "\"main\":{\"media_list\":[" + blue.replace("}}", "},\"play_order\":1,\"duration\":3}") + "]},"
                + "\"bar\":{\"media_list\":[" + ticker.replace("}}", "},\"play_order\":1,\"duration\":3}") + "]}}";
        PlayScreen.writeMeta("{\"playlist\":[{\"name\":\"Main\",\"pl_id\":1,\"plm_list\":["
                + "{\"play_order\":1,\"duration\":10,\"media\":\"300\"},{\"play_order\":2,\"duration\":30,\"media\":\"101\"}]}],"
                + "\"media_list\":[{\"id\":\"300\",\"name\":\"lobby template\",\"type\":\"ZTEMPLATE\",\"resource\":{}}," + red + "],"
                + "\"layouts\":{\"300\":" + zones + "},\"campaign\":{}}");
        screen.start();

        ViewFlipper flipper = (ViewFlipper) screen.view(R.id.flipper);
        assertTrue(screen.run(15000, () -> screen.played.contains("lobby template")));
        List<ViewFlipper> zoneViews = new ArrayList<>();
        ViewGroup template = (ViewGroup) flipper.getCurrentView();
        for (int i = 0; i < template.getChildCount(); i++) {
            if (template.getChildAt(i) instanceof ViewFlipper) {
                zoneViews.add((ViewFlipper) template.getChildAt(i));
            }
        }
        assertEquals(2, zoneViews.size());
        assertTrue(screen.run(5000, () -> zoneViews.get(0).getCurrentView() != null
                && zoneViews.get(0).getCurrentView().findViewById(R.id.image_switcher) instanceof ImageSwitcher
                && PlayScreen.texts(zoneViews.get(1)).contains("Doors close at six")));
        assertEquals(View.VISIBLE, zoneViews.get(1).getVisibility());
        assertTrue(screen.run(15000, () -> screen.played.contains("red.png")));
    }
}
