package com.bravaro.dev.android.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import com.bravaro.dev.android.R;
import com.bravaro.dev.android.testing.PlayScreen;
import com.bravaro.dev.android.testing.StandIn;
import com.bravaro.dev.android.vast.CacheService;
import com.bravaro.dev.android.vast.SSPCacheManager;

import fi.iki.elonen.NanoHTTPD;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A VAST item of the playlist is fetched ahead from the ad server (its request, with the display's name and
 * the api key, sent on to the stand-in's files/, which answers the creative's HEAD before its GET on one
 * connection), its image creative plays in its place, and the ad's impression URL is requested once it has played.
 */
@RunWith(RobolectricTestRunner.class)
public class VastPlayTest {
    @Rule
    public StandIn standIn = new StandIn(false);
    /** Requests the recorder got (path, query, api key): the ad request, which it sends on to files/, and the impression. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final NanoHTTPD recorder = new NanoHTTPD("127.0.0.1", 0) {
        @Override
        public Response serve(IHTTPSession s) {
            requests.add(s.getUri() + "?" + s.getQueryParameterString() + " " + s.getHeaders().get("x-api-key"));
            if (s.getUri().equals("/vast.xml")) {
                Response r = newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "");
                r.addHeader("Location", "https://localhost:" + StandIn.port() + "/files/vast.xml");
                return r;
            }
            return newFixedLengthResponse(Response.Status.OK, "image/gif", "");
        }
    };

    @After
    public void stop() {
        recorder.stop();
    }

    @Test
    public void theAdCreativePlaysInPlaceOfTheVastItemAndItsImpressionIsSent() throws Exception {
        PlayScreen screen = new PlayScreen();
        CacheService.getInstance().init(); // as SyncService.start does before any sync
        recorder.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        String files = "https://localhost:" + StandIn.port() + "/files/";
        FileUtils.writeByteArrayToFile(new File(standIn.folder, "files/ad.png"), PlayScreen.examplePng());
        FileUtils.write(new File(standIn.folder, "files/vast.xml"), "<VAST version=\"4.0\"><Ad id=\"a1\"><InLine>"
                + "<AdSystem>local</AdSystem><AdServingId>s1</AdServingId><AdTitle>Spring sale</AdTitle>"
                + "<Impression><![CDATA[http://localhost:" + recorder.getListeningPort() + "/impression]]></Impression>"
                + "<Creatives><Creative id=\"c1\" adId=\"a1\"><Linear><Duration>00:00:03.000</Duration><MediaFiles>"
                + "<MediaFile id=\"m1\" delivery=\"progressive\" type=\"image/png\" width=\"160\" height=\"90\" isCacheable=\"true\">"
                + "<![CDATA[" + files + "ad.png]]></MediaFile></MediaFiles></Linear></Creative></Creatives>"
                + "</InLine></Ad></VAST>", StandardCharsets.UTF_8);
        String red = "{\"id\":\"101\",\"name\":\"red.png\",\"type\":\"IMAGE\",\"resource\":{}}";
        PlayScreen.writeMedia(red, PlayScreen.examplePng());
        PlayScreen.writeMeta("{\"playlist\":[{\"name\":\"Main\",\"pl_id\":1,\"plm_list\":["
                + "{\"play_order\":1,\"duration\":3,\"media\":\"101\"},{\"play_order\":2,\"duration\":3,\"freq\":4,\"media\":\"501\"}]}],"
                + "\"media_list\":[" + red + ",{\"id\":\"501\",\"name\":\"ads\",\"type\":\"VAST\",\"resource\":{\"id\":\"ssp1\","
                + "\"url\":\"http://localhost:" + recorder.getListeningPort() + "/vast.xml?dn={{sy_d_name}}&fixed=1\","
                + "\"meta\":{\"token\":\"k1\",\"maxFetchInterval\":1}}}],\"campaign\":{}}");
        screen.start();

        assertTrue(screen.run(40000, () -> screen.played.contains("m1")));
        // the creative, kept in the ad cache (its HEAD then its GET), is shown as an image
        assertTrue(SSPCacheManager.getInstance().hasFile("localhost_" + UUID.nameUUIDFromBytes((files + "ad.png").getBytes()) + "_ad.png"));
        assertTrue(((ViewFlipper) screen.view(R.id.flipper)).getCurrentView().findViewById(R.id.image_switcher) != null);
        assertEquals("/vast.xml?dn=Lobby%20screen&fixed=1 k1", requests.get(0));
        assertTrue(screen.failed.isEmpty());
        assertTrue(screen.run(15000, () -> requests.stream().anyMatch(r -> r.startsWith("/impression"))));
    }
}
