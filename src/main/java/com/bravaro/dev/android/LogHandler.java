package com.bravaro.dev.android;

import android.util.Log;

import androidx.annotation.Nullable;

import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.TimeRotatingFileHandler;
import com.bravaro.dev.android.util.ZipRotatingFileHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The app's log. Every line goes to android.util.Log; once init has run it also goes to
 * <tt>logs/&lt;name&gt;.txt</tt>, which is rotated by size and zipped into <tt>archive/</tt>.
 * Proof of play (logPOP) and display events (logDE) are JSON lines in
 * <tt>logs/&lt;name&gt;-events.txt</tt>, rotated by size or every hour.
 */
public class LogHandler {
    private static final String TAG = LogHandler.class.getName();

    private static final long LOG_BYTE_LIMIT = 1024 * 1024;
    private static final int LOG_FILE_COUNT = 5;
    private static final long EVENT_BYTE_LIMIT = 256 * 1024;
    private static final int EVENT_FILE_COUNT = 50;
    private static final long EVENT_ROTATION_TIME = TimeUnit.HOURS.toMillis(1);

    /**
     * Which process logs: the app itself or a service running in its own process. Each has its
     * own default file name, so two processes never write the same file.
     */
    public enum LogType {
        APP("android-app"),
        SERVICE("android-service");

        private final String defaultName;

        LogType(String defaultName) {
            this.defaultName = defaultName;
        }
    }

    private static volatile boolean initialized = false;
    private static Logger logger;
    private static Logger eventLogger;

    private LogHandler() {
    }

    /**
     * Opens the log files under StoragePaths.logPath(), which must be set. Only the first call
     * takes effect.
     *
     * @param name file name prefix; null takes the type's default name
     */
    public static synchronized void init(LogType type, @Nullable String name) throws IOException {
        if (initialized) {
            return;
        }
        String prefix = name == null ? type.defaultName : name;

        ZipRotatingFileHandler logFile = new ZipRotatingFileHandler(
                new ZipRotatingFileHandler.ZipRotatingConfig.ZipConfigBuilder(StoragePaths.logPath(),
                        StoragePaths.archivePath(), prefix, new LineFormatter())
                        .byteLimit(LOG_BYTE_LIMIT)
                        .logFileCount(LOG_FILE_COUNT)
                        .level(Level.ALL)
                        .build());
        TimeRotatingFileHandler eventFile = new TimeRotatingFileHandler(
                new TimeRotatingFileHandler.TimeConfig.TimeConfigBuilder(StoragePaths.logPath(),
                        prefix + "-events", new EventFormatter(), EVENT_ROTATION_TIME)
                        .byteLimit(EVENT_BYTE_LIMIT)
                        .logFileCount(EVENT_FILE_COUNT)
                        .build());

        logger = createLogger(prefix, logFile);
        eventLogger = createLogger(prefix + "-events", eventFile);
        initialized = true;
        // The log is archived at the profile's interval (minutes) whatever its size.
        long archiveMs = TimeUnit.MINUTES.toMillis(AgentProfile.getInstance().getForceArchiveTime());
        PooledExecutors.scheduleWithFixedDelay(new PooledExecutors.ZMFutureTask("ForceArchive", archiveMs,
                TimeUnit.MILLISECONDS, logFile::forceArchive), archiveMs);
    }

    private static Logger createLogger(String name, java.util.logging.Handler handler) {
        Logger l = Logger.getLogger(LogHandler.class.getName() + "." + name);
        // Lines already go to android.util.Log, so the root handlers are not used.
        l.setUseParentHandlers(false);
        l.setLevel(Level.ALL);
        l.addHandler(handler);
        return l;
    }

    public static boolean isInit() {
        return initialized;
    }

    public static void i(String tag, String method, String msg) {
        Log.i(tag, method + ": " + msg);
        write(Level.INFO, tag, method, msg, null);
    }

    public static void d(String tag, String method, String msg) {
        Log.d(tag, method + ": " + msg);
        write(Level.FINE, tag, method, msg, null);
    }

    public static void d(String tag, String method, String msg, Throwable t) {
        Log.d(tag, method + ": " + msg, t);
        write(Level.FINE, tag, method, msg, t);
    }

    public static void e(String tag, String method, String msg) {
        Log.e(tag, method + ": " + msg);
        write(Level.SEVERE, tag, method, msg, null);
    }

    public static void e(String tag, String method, String msg, Throwable t) {
        Log.e(tag, method + ": " + msg, t);
        write(Level.SEVERE, tag, method, msg, t);
    }

    private static void write(Level level, String tag, String method, String msg, @Nullable Throwable t) {
        Logger l = logger;
        if (l == null) {
            return;
        }
        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(tag);
        record.setSourceMethodName(method);
        record.setThrown(t);
        l.log(record);
    }

    /**
     * Proof of play: one JSON line for a media that has ended.
     */
    public static void logPOP(MediaWrapper mw) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "pop");
            json.put("media_id", mw.getMedia().getId());
            json.put("media_name", mw.getMedia().getName());
            json.put("pl_id", mw.getPlId());
            json.put("pl_name", mw.getPlName());
            json.put("vd_name", mw.getVdName());
            json.put("channel", mw.getChannelName());
            json.put("start", mw.getStart());
            json.put("end", mw.getEnd());
            json.put("played_ms", mw.getEnd() - mw.getStart());
            writeEvent(json);
        } catch (JSONException e) {
            e(TAG, "logPOP", "Unable to log proof of play for " + mw, e);
        }
    }

    /**
     * Display event: one JSON line with the event, its time and its data.
     */
    public static void logDE(DomainEvent event, JSONObject data) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "de");
            json.put("event", event.name());
            json.put("time", System.currentTimeMillis());
            json.put("data", data);
            writeEvent(json);
        } catch (JSONException e) {
            e(TAG, "logDE", "Unable to log display event " + event, e);
        }
    }

    private static void writeEvent(JSONObject json) {
        String line = json.toString();
        Log.i(TAG, line);
        Logger l = eventLogger;
        if (l != null) {
            l.log(Level.INFO, line);
        }
    }

    private static String levelChar(Level level) {
        if (level == Level.SEVERE) {
            return "E";
        }
        if (level == Level.INFO) {
            return "I";
        }
        return "D";
    }

    /**
     * <tt>2024-01-31 13:45:10.123 +0100 I [thread] tag method: msg</tt>, then the stack trace if
     * any. Each handler has its own instance and formats under the handler's lock.
     */
    private static final class LineFormatter extends Formatter {
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ENGLISH);

        @Override
        public String format(LogRecord r) {
            StringBuilder sb = new StringBuilder(128);
            sb.append(sdf.format(new Date(r.getMillis()))).append(' ')
                    .append(levelChar(r.getLevel())).append(" [")
                    .append(Thread.currentThread().getName()).append("] ")
                    .append(r.getLoggerName()).append(' ')
                    .append(r.getSourceMethodName()).append(": ")
                    .append(r.getMessage()).append('\n');
            if (r.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                r.getThrown().printStackTrace(pw);
                pw.flush();
                sb.append(sw);
            }
            return sb.toString();
        }
    }

    /**
     * The JSON line as it is.
     */
    private static final class EventFormatter extends Formatter {
        @Override
        public String format(LogRecord r) {
            return r.getMessage() + "\n";
        }
    }
}
