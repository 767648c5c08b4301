package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.testing.StandIn;
import com.bravaro.dev.android.util.MediaCacheManager;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * New content from the server: an HTML bundle is unpacked into its folder, a media the display no longer
 * uses goes into the media cache, and it comes back from there when the server lists it again.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncContentChangeTest {
    @Rule
    public StandIn standIn = new StandIn(true);

    private void publish(JSONObject request, long version) throws Exception {
        File info = new File(standIn.folder, "media_info.json");
        FileUtils.write(info, new JSONObject().put("request", request).toString(), StandardCharsets.UTF_8);
        File displays = new File(standIn.folder, "displays.json");
        JSONObject d = new JSONObject(FileUtils.readFileToString(displays, StandardCharsets.UTF_8));
        FileUtils.write(displays, d.put("version", version).put("media_version", version).toString(), StandardCharsets.UTF_8);
    }

    @Test
    public void unpacksBundlesAndKeepsDroppedMediaInTheCache() throws Exception {
        Host host = new Host();
        PairedPlayer.launch(host);
        File present = new File(StoragePaths.mediaFolder());
        assertTrue(host.run(30000, () -> Display.getDisplay().getMediaVersion() == 1));
        assertTrue(new File(present, "102.png").isFile());

        JSONObject first = new JSONObject(FileUtils.readFileToString(
                new File(standIn.folder, "media_info.json"), StandardCharsets.UTF_8)).getJSONObject("request");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(standIn.folder, "media/103.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>hi</html>".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject second = new JSONObject(first.toString());
        second.getJSONArray("playlist").getJSONObject(0).put("plm_list", new JSONArray()
                .put(new JSONObject().put("play_order", 1).put("duration", 10).put("media", "101")));
        second.put("media_list", new JSONArray().put(first.getJSONArray("media_list").get(0))
                .put(new JSONObject().put("id", "103").put("name", "page.html").put("type", "HTML").put("resource", new JSONObject())));
        publish(second, 2);
        assertTrue(host.run(30000, () -> Display.getDisplay().getMediaVersion() == 2));
        assertEquals("<html>hi</html>", FileUtils.readFileToString(new File(present, "103/index.html"), StandardCharsets.UTF_8));
        assertTrue(host.run(5000, () -> !new File(present, "102.png").exists()));
        assertEquals(1, FileUtils.listFiles(new File(StoragePaths.cacheFolder()), new String[]{"png"}, true).size());

        // the server no longer has the file: it can only come from the cache
        assertTrue(new File(standIn.folder, "media/102.png").delete());
        publish(first, 3);
        assertTrue(host.run(30000, () -> Display.getDisplay().getMediaVersion() == 3));
        assertTrue(new File(present, "102.png").length() > 0);
        // and the cache no longer lists it
        assertFalse(MediaCacheManager.getInstance().hasFile("102.png"));
    }
}
