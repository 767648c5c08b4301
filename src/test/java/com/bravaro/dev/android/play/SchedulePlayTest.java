package com.bravaro.dev.android.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravaro.dev.android.testing.PlayScreen;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Which playlist plays. A DAILY scheduled playlist plays inside its window and the default one
 * after it; a remote interrupt plays the media tagged for it, then the default playlist goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulePlayTest {
    private static final String RED = "{\"id\":\"101\",\"name\":\"red.png\",\"type\":\"IMAGE\",\"resource\":{}}";
    private static final String BLUE = "{\"id\":\"102\",\"name\":\"blue.png\",\"type\":\"IMAGE\",\"resource\":{}";
    private PlayScreen screen;

    @Before
    public void media() throws Exception {
        screen = new PlayScreen();
        PlayScreen.writeMedia(RED, PlayScreen.examplePng());
        PlayScreen.writeMedia(BLUE + "}", FileUtils.readFileToByteArray(new File("stubs/server/example/media/102.png")));
    }

    @Test
    public void scheduledPlaylistPlaysInItsWindowThenTheDefault() throws Exception {
        // a daily window from this minute (a schedule keeps hour and minute of fstart) to 12 s from now
        long now = System.currentTimeMillis();
        long end = now + 12000;
        long fstop = end + now % 60000;
        PlayScreen.writeMeta("{\"playlist\":[{\"name\":\"Default\",\"pl_id\":1,\"plm_list\":["
                + "{\"play_order\":1,\"duration\":2,\"media\":\"101\"}]},"
                + "{\"name\":\"Now\",\"pl_id\":2,\"n_schedule\":{\"type\":\"DAILY\",\"days\":127,\"fstart\":" + now
                + ",\"fstop\":" + fstop + "},\"plm_list\":[{\"play_order\":1,\"duration\":2,\"media\":\"102\"}]}],"
                + "\"media_list\":[" + RED + "," + BLUE + "}],\"campaign\":{}}");
        screen.start();

        assertTrue(screen.run(10000, () -> !screen.played.isEmpty()));
        assertEquals("blue.png", screen.played.get(0));
        assertTrue(screen.run(25000, () -> screen.played.contains("red.png")));
        assertTrue(System.currentTimeMillis() >= end);
        assertFalse(screen.played.subList(screen.played.indexOf("red.png"), screen.played.size()).contains("blue.png"));
    }

    @Test
    public void interruptPlaysTheTaggedMediaForItsDuration() throws Exception {
        String alert = BLUE + ",\"interrupt_media\":true,\"tags\":[\"ALERT\"]}";
        PlayScreen.writeMeta("{\"playlist\":[{\"name\":\"Default\",\"pl_id\":1,\"plm_list\":["
                + "{\"play_order\":1,\"duration\":30,\"media\":\"101\"},{\"play_order\":2,\"duration\":2,\"media\":\"102\"}]}],"
                + "\"media_list\":[" + RED + "," + alert + "],\"campaign\":{}}");
        screen.start();
        assertTrue(screen.run(10000, () -> screen.played.contains("red.png")));

        long at = System.currentTimeMillis();
        screen.handler.onReqInterrupt(new JSONObject("{\"tag\":\"ALERT\",\"duration\":8}"));
        assertTrue(screen.run(5000, () -> screen.played.contains("blue.png")));
        // the red image (30 s) was cut; after the 8 s window the default playlist goes on
        assertTrue(screen.run(15000, () -> screen.played.lastIndexOf("red.png") > screen.played.indexOf("blue.png")));
        assertTrue(System.currentTimeMillis() - at >= 8000);
    }
}
