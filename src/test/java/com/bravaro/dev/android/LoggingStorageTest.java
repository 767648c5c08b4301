package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.util.TimeRotatingFileHandler;
import com.bravaro.dev.android.util.ZipRotatingFileHandler;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

/** The storage tree and log files the first screen sets up, proof of play, and log rotation. */
@RunWith(RobolectricTestRunner.class)
public class LoggingStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final Formatter LINE = new Formatter() {
        @Override
        public String format(LogRecord r) {
            return r.getMessage() + "\n";
        }
    };

    private static void log(java.util.logging.Handler h, int lines) {
        for (int i = 0; i < lines; i++) {
            h.publish(new LogRecord(Level.INFO, "line of about forty bytes, number " + i));
        }
    }

    private static List<String> names(File dir) {
        return Arrays.stream(dir.listFiles()).map(File::getName).sorted().collect(Collectors.toList());
    }

    @Test
    public void firstScreenCreatesTheStorageTreeAndLogsProofOfPlay() throws Exception {
        Host host = new Host();
        host.launch(WelcomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));

        File base = new File(StoragePaths.logPath()).getParentFile();
        assertTrue(base.getPath(), base.getPath().endsWith("Android/data/com.bravaro.dev.android/files/deezbox"));
        for (String dir : new String[]{"temp", "logs", "archive", "rss_logo", "cache", "video_img_cache", "media/temp",
                "media/present", "rw_feeds/twitter/handle_img", "rw_feeds/instagram/handle_img",
                "rw_feeds/facebook/handle_img", "rw_feeds/rss/handle_img"}) {
            assertTrue(dir, new File(base, dir).isDirectory());
        }
        File internal = RuntimeEnvironment.getApplication().getFilesDir();
        for (String dir : new String[]{"media_info", "logo", "dns_cache"}) {
            assertTrue(dir, new File(internal, dir).isDirectory());
        }
        assertTrue(FileUtils.readFileToString(new File(base, "logs/android-app.txt"), StandardCharsets.UTF_8)
                .contains("initLogHandler: LogInit"));

        MediaWrapper mw = new MediaWrapper(new Structure.Media(new JSONObject("{\"id\":\"101\",\"name\":\"red.png\","
                + "\"type\":\"IMAGE\",\"resource\":{}}")), 10, 1, "Main", "Lobby", "News", false, false, 0);
        mw.start();
        mw.end();
        LogHandler.logPOP(mw);
        List<String> events = FileUtils.readLines(new File(base, "logs/android-app-events.txt"), StandardCharsets.UTF_8);
        JSONObject pop = new JSONObject(events.get(events.size() - 1));
        assertEquals("pop", pop.getString("type"));
        assertEquals("101", pop.getString("media_id"));
        assertEquals(1, pop.getLong("pl_id"));
        assertEquals(mw.getEnd() - mw.getStart(), pop.getLong("played_ms"));
    }

    @Test
    public void zipHandlerRotatesBySizeArchivesEveryLogFileCountAndKeepsArchiveCount() throws Exception {
        File logs = tmp.newFolder("logs"), archive = tmp.newFolder("archive");
        ZipRotatingFileHandler h = new ZipRotatingFileHandler(new ZipRotatingFileHandler.ZipRotatingConfig.ZipConfigBuilder(
                logs.getPath(), archive.getPath(), "app", LINE).byteLimit(100).logFileCount(2).archiveFileCount(2).build());
        // 3 lines pass 100 bytes: one rotated file stays as text
        log(h, 3);
        assertEquals(2, names(logs).size());
        assertEquals(0, names(archive).size());
        // the second rotated file makes logFileCount: both go into one zip
        log(h, 3);
        assertEquals(List.of("app.txt"), names(logs));
        assertEquals(1, names(archive).size());
        try (ZipFile zip = new ZipFile(new File(archive, names(archive).get(0)))) {
            assertEquals(2, zip.size());
            assertTrue(zip.stream().allMatch(e -> e.getName().matches("app[1-9][0-9]+\\.txt")));
        }
        log(h, 12);
        assertEquals(2, names(archive).size());
        h.close();
    }

    @Test
    public void timeHandlerRotatesBySizeAndAfterItsTimeAndKeepsLogFileCount() throws Exception {
        File logs = tmp.newFolder("events");
        TimeRotatingFileHandler h = new TimeRotatingFileHandler(new TimeRotatingFileHandler.TimeConfig.TimeConfigBuilder(
                logs.getPath(), "ev", LINE, 60_000).byteLimit(100).logFileCount(2).build());
        log(h, 1);
        assertEquals(0, h.getOldFiles().length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        log(h, 1);
        assertEquals(1, h.getOldFiles().length);
        log(h, 12);
        assertEquals(2, h.getOldFiles().length);
        h.close();
    }
}
