package com.bravaro.dev.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.HTTPJsonException;
import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.media.Structure;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The ZMUtil rules: HTTP helpers and their error replies, versions, the media-meta JSON and media paths. */
@RunWith(RobolectricTestRunner.class)
public class ZMUtilIOTest {
    private static File root;

    @Before
    public void setUp() throws Exception {
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        if (root == null) {
            root = Files.createTempDirectory("zmutil").toFile();
        }
        StoragePaths.init(new File(root, "ext").getPath(), new File(root, "int").getPath());
    }

    private static void reply(HttpServer server, String path, int code, String type, String body) {
        server.createContext(path, ex -> {
            // without a body given, a JSON request is echoed and anything else refused
            String sent = ex.getRequestHeaders().getFirst("Content-Type");
            boolean json = sent != null && sent.startsWith("application/json");
            byte[] out = body != null ? body.getBytes(StandardCharsets.UTF_8) : IOUtils.toByteArray(ex.getRequestBody());
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(body == null && !json ? 415 : code, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
    }

    @Test
    public void httpHelpersReadJsonAndTurnErrorRepliesIntoExceptions() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        reply(server, "/ok", 200, "application/json", "{\"a\":1}");
        reply(server, "/echo", 200, "application/json", null);
        reply(server, "/gone", 404, "application/json; charset=utf-8", "{\"zm-err\":700}");
        reply(server, "/boom", 500, "text/plain", "boom");
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            assertEquals(1, ZMIOUtil.getJson(Uri.parse(base + "/ok")).getInt("a"));
            assertEquals(2, ZMIOUtil.postJson(Uri.parse(base + "/echo"), new JSONObject().put("b", 2)).getInt("b"));

            HTTPJsonException e = assertThrows(HTTPJsonException.class, () -> ZMIOUtil.getJson(Uri.parse(base + "/gone")));
            assertEquals(404, e.getStatusCode());
            assertTrue(ZMUtil.hasZMErrorCode(e, 700));
            assertFalse(ZMUtil.hasZMErrorCode(e, 618));
            HTTPException plain = assertThrows(HTTPException.class, () -> ZMIOUtil.getString(Uri.parse(base + "/boom")));
            assertFalse(plain instanceof HTTPJsonException);
            assertEquals(500, plain.getStatusCode());

            File file = new File(root, "dl/file.json");
            ZMIOUtil.writeToFile(Uri.parse(base + "/ok"), file);
            assertEquals("{\"a\":1}", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            assertThrows(HTTPJsonException.class, () -> ZMIOUtil.writeToFile(Uri.parse(base + "/gone"), file));
            assertFalse(file.exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void versionsMediaMetaJsonAndMediaPaths() throws Exception {
        assertEquals(1, ZMUtil.versionCompare("8.10", "8.9"));
        assertEquals(0, ZMUtil.versionCompare("8.4", "8.4.0"));
        assertEquals(-1, ZMUtil.versionCompare("8.4.1", "8.5"));

        // the seed written at pairing is what Display reads before the first sync
        ZMUtil.createDummyMMJSON(1, "Europe/Berlin UTC+01:00");
        Display seed = new Display(ZMUtil.getMediaMetaData());
        assertEquals(1, seed.getOrientation());
        assertEquals("Europe/Berlin", seed.getTz().getID());
        assertEquals(0, seed.getVersion());

        // a synced file is reset to a seed that keeps orientation and timezone only
        JSONObject synced = ZMUtil.getMediaMetaData().put("version", 7).put("orientation", 2)
                .put("timezone", "Asia/Tokyo UTC+09:00");
        synced.getJSONObject("request").getJSONArray("media_list")
                .put(new JSONObject("{\"id\":\"101\",\"name\":\"red.png\",\"type\":\"IMAGE\",\"resource\":{}}"));
        FileUtils.write(ZMUtil.getMediaMetaFile(), synced.toString(), StandardCharsets.UTF_8);
        assertEquals(1, ZMUtil.getAllMediaList().size());
        ZMUtil.resetMMjson();
        Display reset = new Display(ZMUtil.getMediaMetaData());
        assertEquals(0, reset.getVersion());
        assertEquals(2, reset.getOrientation());
        assertEquals("Asia/Tokyo", reset.getTz().getID());
        assertTrue(ZMUtil.getAllMediaList().isEmpty());

        String media = StoragePaths.mediaFolder();
        assertEquals(new File(media, "101.png").getPath(), ZMUtil.getMediaPath(new Structure.Media(
                new JSONObject("{\"id\":\"101\",\"name\":\"Red.PNG\",\"type\":\"IMAGE\",\"resource\":{}}"))));
        assertEquals(new File(media, "102.zip").getPath(), ZMUtil.getMediaPath(new Structure.Media(
                new JSONObject("{\"id\":\"102\",\"name\":\"Weather\",\"type\":\"HTML_APP\",\"resource\":{}}"))));
    }
}
