package com.bravaro.dev.android.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import com.bravaro.dev.android.R;
import com.bravaro.dev.android.testing.PlayScreen;
import com.bravaro.dev.android.vast.CacheService;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J18: a VAST item of the playlist is fetched ahead from the ad server (here on localhost), its image
 * creative plays in its place, and the ad's impression URL is requested once it has played.
 */
@RunWith(RobolectricTestRunner.class)
public class VastPlayTest {
    /** Requests the ad server got: path, query and api key. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private NanoHTTPD adServer;

    @After
    public void stop() {
        adServer.stop();
    }

    private void serveAds(byte[] png) throws Exception {
        adServer = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession s) {
                requests.add(s.getMethod() + " " + s.getUri() + "?" + s.getQueryParameterString() + " " + s.getHeaders().get("x-api-key"));
                String base = "http://localhost:" + getListeningPort();
                if (s.getUri().equals("/vast.xml")) {
                    return newFixedLengthResponse(Response.Status.OK, "application/xml", "<VAST version=\"4.0\"><Ad id=\"a1\"><InLine>"
                            + "<AdSystem>local</AdSystem><AdServingId>s1</AdServingId><AdTitle>Spring sale</AdTitle>"
                            + "<Impression id=\"i1\"><![CDATA[" + base + "/impression]]></Impression>"
                            + "<Creatives><Creative id=\"c1\" adId=\"a1\"><Linear><Duration>00:00:03</Duration><MediaFiles>"
                            + "<MediaFile id=\"m1\" delivery=\"progressive\" type=\"image/png\" width=\"160\" height=\"90\" isCacheable=\"true\">"
                            + "<![CDATA[" + base + "/ad.png]]></MediaFile></MediaFiles></Linear></Creative></Creatives>"
                            + "</InLine></Ad></VAST>");
                }
                if (s.getUri().equals("/ad.png") && s.getMethod() == Method.HEAD) { // NanoHTTPD would send a body
                    Response head = newFixedLengthResponse(Response.Status.OK, "image/png", "");
                    head.addHeader("content-length", String.valueOf(png.length));
                    return head;
                }
                if (s.getUri().equals("/ad.png")) {
                    return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
                }
                return newFixedLengthResponse(Response.Status.OK, "image/gif", "");
            }
        };
        adServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @Test
    public void theAdCreativePlaysInPlaceOfTheVastItemAndItsImpressionIsSent() throws Exception {
        PlayScreen screen = new PlayScreen();
        CacheService.getInstance().init(); // as SyncService.start does before any sync
        serveAds(PlayScreen.examplePng());
        String red = "{\"id\":\"101\",\"name\":\"red.png\",\"type\":\"IMAGE\",\"resource\":{}}";
        PlayScreen.writeMedia(red, PlayScreen.examplePng());
        PlayScreen.writeMeta("{\"playlist\":[{\"name\":\"Main\",\"pl_id\":1,\"plm_list\":["
                + "{\"play_order\":1,\"duration\":3,\"media\":\"101\"},{\"play_order\":2,\"duration\":3,\"freq\":4,\"media\":\"501\"}]}],"
                + "\"media_list\":[" + red + ",{\"id\":\"501\",\"name\":\"ads\",\"type\":\"VAST\",\"resource\":{\"id\":\"ssp1\","
                + "\"url\":\"http://localhost:" + adServer.getListeningPort() + "/vast.xml?dn={{sy_d_name}}&fixed=1\","
                + "\"meta\":{\"token\":\"k1\",\"maxFetchInterval\":1}}}],\"campaign\":{}}");
        screen.start();

        assertTrue(screen.run(40000, () -> screen.played.contains("m1")));
        // the creative, kept in the ad cache, is shown as an image
        assertTrue(((ViewFlipper) screen.view(R.id.flipper)).getCurrentView().findViewById(R.id.image_switcher) != null);
        assertEquals("GET /vast.xml?dn=Lobby%20screen&fixed=1 k1", requests.get(0));
        assertTrue(screen.failed.isEmpty());
        assertTrue(screen.run(15000, () -> requests.stream().anyMatch(r -> r.startsWith("GET /impression"))));
    }
}
