package com.bravaro.dev.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.testing.StandIn;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The disp_events line formats, and a subscription that outlives a server restart. */
@RunWith(RobolectricTestRunner.class)
public class NotificationChannelTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    @Test
    public void commandLinesAndRepliesFollowTheWireFormat() throws Exception {
        assertEquals("3 SUBSCRIBE FEED 42 0\r\n", Command.createCommand(3, CommandType.SUBSCRIBE, ServiceType.FEED, "42", "0"));
        String[] after = {"5"};
        SubCommand sub = new SubCommand(4, ServiceType.HTML_APP, "7", () -> after[0]);
        after[0] = "6";
        assertEquals("4 SUBSCRIBE HTML_APP 7 6\r\n", sub.getCommand());

        CommandParser parser = new CommandParser();
        Result r = parser.parse("{\"event\":\"NEW_FEED\"}\r\n{\"event\":\"FEED_META\"}\r\n7 OK\r\n");
        assertEquals(7, r.getId());
        assertTrue(r.isSuccess());
        assertEquals("{\"event\":\"NEW_FEED\"}\r\n{\"event\":\"FEED_META\"}", r.getResp());
        r = parser.parse("7 OK\r\n");
        assertTrue(r.isSuccess());
        assertEquals("", r.getResp());
        r = parser.parse("PLEASE TRY AFTER SOME TIME\r\n9 ERR busy\r\n");
        assertEquals(9, r.getId());
        assertFalse(r.isSuccess());
        assertEquals("PLEASE TRY AFTER SOME TIME", r.getResp());
        assertFalse(parser.parse("9 OKAY\r\n").isSuccess());
        for (String bad : new String[]{"7 OK", "x OK\r\n", "", "\r\n"}) {
            assertThrows(bad, ExceptionSuit.ParserException.class, () -> parser.parse(bad));
        }
    }

    @Test
    public void aSubscriptionIsReplayedWithItsCurrentAfterValueOnReconnect() throws Exception {
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        File app = new File(standIn.folder, "app/html/7.json");
        FileUtils.write(app, "{\"version\": 2}", StandardCharsets.UTF_8);
        BlockingQueue<Result> replies = new LinkedBlockingQueue<>();
        String[] version = {"1"};
        HTMLAppNotification.getInstance().subscribe("7", replies::add, () -> version[0]);

        Result r = replies.poll(15, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals(2, new JSONObject(r.getResp()).getInt("version"));
        version[0] = "2";

        // the server goes away and comes back: only a replayed SUBSCRIBE brings the next version
        standIn.stop();
        FileUtils.write(app, "{\"version\": 3}", StandardCharsets.UTF_8);
        Thread.sleep(1000);
        standIn.start();
        r = replies.poll(40, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals(3, new JSONObject(r.getResp()).getInt("version"));
    }
}
