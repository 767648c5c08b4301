package com.bravaro.dev.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.BuildConfig;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.DomainEvent;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.HTTPJsonException;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.WatchdogService;
import com.bravaro.dev.android.WelcomeActivity;
import com.bravaro.dev.android.insync.TimeKeeper;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.vendor.CmdCtrl;
import com.bravaro.dev.android.vendor.CmdCtrlFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the whole app: root commands, device facts, the media-meta JSON and
 * the local media paths, time formatting, app restart and reboot, and error reporting.
 */
public final class ZMUtil {
    private static final String TAG = ZMUtil.class.getName();

    /**
     * The media-meta JSON (the media_info reply) lives in StoragePaths.mediaInfoPath() under this
     * name. Before the move to this name it was kept per channel as "<channel_id>.json".
     */
    private static final String MEDIA_META_FILE = "media_meta.json";
    private static final String HTML_APP_DATA_JSON = "data.json";
    private static final Object MM_LOCK = new Object();

    private static volatile Extra extra;
    private static boolean extraFetched;

    private ZMUtil() {
    }

    /**
     * Result of a background task: either a value or the exception that stopped it.
     */
    public static class AsyncResult<T> {
        private final T result;
        private final Exception error;

        public AsyncResult(T result) {
            this.result = result;
            this.error = null;
        }

        public AsyncResult(Exception error) {
            this.result = null;
            this.error = error;
        }

        public T getResult() {
            return result;
        }

        public boolean isError() {
            return error != null;
        }

        public Exception getError() {
            return error;
        }
    }

    /**
     * Flags from GET extra_info. pstore: the app is updated through the Play Store.
     */
    public static class Extra {
        public final boolean pstore;

        Extra(JSONObject json) {
            this.pstore = json.optBoolean("pstore", false);
        }
    }

    /**
     * Called on each pre-draw pass with the number of the pass, starting at 1; its return value is
     * the listener's.
     */
    public interface PreDrawEvent {
        boolean onPreDraw(int currentTry);
    }

    /*
     * Root and device
     */

    /**
     * Runs the command through "su -c" and returns its output (stdout and stderr). A non-zero exit,
     * or no su at all, throws IOException.
     */
    public static String runCmdAsRoot(String cmd) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("Command '" + cmd + "' exited with " + exitCode + ". Output " + output);
        }
        return output;
    }

    /**
     * android.os.SystemProperties.get(key) through reflection; null when it cannot be read.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            return (String) sp.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            LogHandler.e(TAG, "getSystemProperty", "Unable to read system property " + key, e);
        }
        return null;
    }

    /**
     * The primary ABI, kept in AgentPref once read, so the build type asked for stays the same.
     */
    public static String getCPUArch() {
        String arch = AgentPref.getInstance().getArch();
        if (arch == null) {
            arch = Build.SUPPORTED_ABIS[0];
            AgentPref.getInstance().setArch(arch);
        }
        return arch;
    }

    public static boolean isAmazonStick() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("AFT");
    }

    public static boolean isInstalledFromPlayStore(Activity activity) {
        String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        return "com.android.vending".equals(installer) || "com.google.android.feedback".equals(installer);
    }

    /**
     * True for the boxes that HDMIInPlayer has an HDMI-in view for.
     */
    public static boolean hdmiInBox() {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
        return "realtek".equals(manufacturer) || "zidoo".equals(manufacturer) || "zidoo_x9s".equals(model)
                || manufacturer.startsWith("mstar") || manufacturer.startsWith("sony")
                || "iadea".equals(manufacturer);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /*
     * Media-meta JSON and local paths
     */

    /**
     * The media-meta JSON file, which SyncService writes. Before StoragePaths.init its folder is
     * worked out from the context, since media_info is always under the internal files dir.
     */
    public static File getMediaMetaFile() {
        String folder = StoragePaths.mediaInfoPath();
        if (folder == null) {
            folder = FilenameUtils.concat(StorageUtil.getInternalBase(ContextHolder.getInstance().getContext()), "media_info");
        }
        return new File(folder, MEDIA_META_FILE);
    }

    /**
     * Written to a ".part" file and renamed, so a reader never sees half a file.
     */
    public static void writeMediaMetaData(JSONObject json) throws IOException {
        synchronized (MM_LOCK) {
            File file = getMediaMetaFile();
            File tmp = new File(file.getPath() + ".part");
            FileUtils.write(tmp, json.toString(), StandardCharsets.UTF_8);
            if (!tmp.renameTo(file)) {
                throw new IOException("Unable to rename " + tmp + " to " + file);
            }
        }
    }

    /**
     * Reads the media-meta JSON. Before pairing writes it, the seed (orientation 0, Display's
     * default timezone); an unreadable file throws ZMRuntimeException.
     */
    public static JSONObject getMediaMetaData() throws JSONException {
        String data;
        synchronized (MM_LOCK) {
            File file = getMediaMetaFile();
            if (!file.exists()) {
                return dummyMMJSON(0, null);
            }
            try {
                data = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new ExceptionSuit.ZMRuntimeException("Unable to read media meta data " + file, e);
            }
        }
        return new JSONObject(data);
    }

    /**
     * Seed media-meta JSON written at pairing: the display fields Display needs, version 0 and
     * empty lists, so the first sync replaces it.
     */
    public static void createDummyMMJSON(int orientation, String timezone) throws JSONException, IOException {
        writeMediaMetaData(dummyMMJSON(orientation, timezone));
    }

    private static JSONObject dummyMMJSON(int orientation, String timezone) throws JSONException {
        JSONObject request = new JSONObject()
                .put("playlist", new JSONArray())
                .put("media_list", new JSONArray())
                .put("campaign", new JSONObject());
        JSONObject json = new JSONObject()
                .put("orientation", orientation)
                .put("transition", TransitionType.NO_TRANSITION.name())
                .put("version", 0)
                .put("name", "")
                .put("channel_id", 0)
                .put("channel_name", "")
                .put("media_version", 0)
                .put("timezone", timezone)
                .put("request", request);
        return json;
    }

    /**
     * The local media are gone: the media-meta JSON is replaced by a seed with the same
     * orientation and timezone, so the next sync fetches everything again.
     */
    public static void resetMMjson() {
        try {
            File file = getMediaMetaFile();
            if (!file.exists()) {
                return;
            }
            JSONObject old = getMediaMetaData();
            LogHandler.i(TAG, "resetMMjson", "Resetting media meta data " + file);
            createDummyMMJSON(old.getInt("orientation"), old.getString("timezone"));
        } catch (Exception e) {
            LogHandler.e(TAG, "resetMMjson", "Unable to reset media meta data", e);
        }
    }

    /**
     * Moves the media-meta JSON kept per channel ("<channel_id>.json") to its current name.
     */
    public static void moveMediaMetaFileToNewPath(int channelId) {
        synchronized (MM_LOCK) {
            File newFile = getMediaMetaFile();
            File oldFile = new File(newFile.getParentFile(), channelId + ".json");
            if (!oldFile.exists()) {
                return;
            }
            try {
                FileUtils.deleteQuietly(newFile);
                FileUtils.moveFile(oldFile, newFile);
                LogHandler.i(TAG, "moveMediaMetaFileToNewPath", "Moved " + oldFile + " to " + newFile);
            } catch (IOException e) {
                LogHandler.e(TAG, "moveMediaMetaFileToNewPath", "Unable to move " + oldFile + " to " + newFile, e);
            }
        }
    }

    /**
     * Every media of request.media_list in the media-meta JSON.
     */
    public static List<Structure.Media> getAllMediaList() throws JSONException {
        JSONArray array = getMediaMetaData().getJSONObject("request").getJSONArray("media_list");
        List<Structure.Media> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(new Structure.Media(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * media/present/<id>.<ext>, the extension taken from the media name ("a.gif", "b.zip"). HTML
     * and HTML_APP are always zips. A zip is unpacked into media/present/<id>/.
     */
    public static String getMediaPath(Structure.Media media) {
        Structure.MediaType type = media.getType();
        String ext = type == Structure.MediaType.HTML || type == Structure.MediaType.HTML_APP
                ? "zip" : FilenameUtils.getExtension(media.getName());
        String name = ext.isEmpty() ? media.getId() : media.getId() + "." + ext.toLowerCase(Locale.ENGLISH);
        return FilenameUtils.concat(StoragePaths.mediaFolder(), name);
    }

    /**
     * The fetched data of an HTML app, inside its unpacked folder: media/present/<id>/data.json.
     */
    public static String getHTMLAppDataJsonPath(Structure.Media media) {
        return FilenameUtils.concat(FilenameUtils.concat(StoragePaths.mediaFolder(), media.getId()), HTML_APP_DATA_JSON);
    }

    public static File getLogoFile(String logoId) {
        return new File(StoragePaths.logoFolder(), logoId);
    }

    public static String getRssLogoPath(long feedId) {
        return FilenameUtils.concat(StoragePaths.rssLogoFolder(), Long.toString(feedId));
    }

    /**
     * The cache share of the external storage: getCachePercentage() of what is free plus what the
     * cache already holds, at most getMaxCacheSize().
     */
    public static long getAvailableCacheStorage() {
        AgentProfile profile = AgentProfile.getInstance();
        long free = StoragePaths.getExternalStats().getAvailableBytes();
        File cache = new File(StoragePaths.cacheFolder());
        long used = cache.exists() ? FileUtils.sizeOfDirectory(cache) : 0;
        return Math.min(((free + used) * profile.getCachePercentage()) / 100L, profile.getMaxCacheSize());
    }

    /**
     * A JSON object from key, value pairs: getJson("id", id, "name", name).
     */
    public static JSONObject getJson(String... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            LogHandler.e(TAG, "getJson", "Unable to create json", e);
        }
        return json;
    }

    /**
     * Flags of GET extra_info, cached in AgentPref. The first call in a process returns the cached
     * flags and fetches fresh ones in the background.
     */
    public static Extra getExtra() {
        Extra e = extra;
        if (e == null) {
            e = new Extra(parseExtra(AgentPref.getInstance().getExtraInfo()));
            extra = e;
        }
        fetchExtra();
        return e;
    }

    private static JSONObject parseExtra(String cached) {
        if (cached != null) {
            try {
                return new JSONObject(cached);
            } catch (JSONException ex) {
                LogHandler.e(TAG, "getExtra", "Unable to parse extra info " + cached, ex);
            }
        }
        return new JSONObject();
    }

    private static synchronized void fetchExtra() {
        if (extraFetched) {
            return;
        }
        extraFetched = true;
        PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("ExtraInfo", 0, TimeUnit.SECONDS, () -> {
            try {
                updateExtra();
            } catch (Exception ex) {
                LogHandler.e(TAG, "fetchExtra", "Unable to fetch extra info", ex);
            }
        }));
    }

    /**
     * Fetches GET extra_info and keeps it, in AgentPref and for getExtra().
     */
    public static void updateExtra() throws IOException, HTTPException, JSONException {
        JSONObject json = ZMIOUtil.getJson(RestURL.getExtraInfo());
        AgentPref.getInstance().setExtraInfo(json);
        extra = new Extra(json);
    }

    /*
     * Time
     */

    /**
     * Start of the current day in tz, in epoch ms, by TimeKeeper time.
     */
    public static long getDayStart(TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(TimeKeeper.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * (current - start) in seconds, e.g. "1.250s".
     */
    public static String nanoToSec(long current, long start) {
        return String.format(Locale.ENGLISH, "%.3fs", (current - start) / 1e9);
    }

    /**
     * An epoch-ms time relative to now, e.g. "5 minutes ago".
     */
    public static String timeAgo(long timeMs) {
        return DateUtils.getRelativeTimeSpanString(timeMs, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * A duration in ms as days, hours, minutes and seconds, e.g. "1d 2h 3m 4s".
     */
    public static String deltaTime(long ms) {
        long abs = Math.abs(ms);
        long days = TimeUnit.MILLISECONDS.toDays(abs);
        long hours = TimeUnit.MILLISECONDS.toHours(abs) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(abs) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(abs) % 60;
        StringBuilder b = new StringBuilder(ms < 0 ? "-" : "");
        if (days > 0) b.append(days).append("d ");
        if (days > 0 || hours > 0) b.append(hours).append("h ");
        if (days > 0 || hours > 0 || minutes > 0) b.append(minutes).append("m ");
        return b.append(seconds).append('s').toString();
    }

    /**
     * A duration in ms that ended now, as a time relative to now, e.g. "2 hours ago".
     */
    public static String deltaTimeAgo(long ms) {
        return timeAgo(System.currentTimeMillis() - ms);
    }

    /**
     * Time since boot, not counting deep sleep.
     */
    public static String getUptime() {
        return deltaTime(SystemClock.uptimeMillis());
    }

    /**
     * Compares dotted versions part by part as numbers ("8.10" is after "8.9"); a missing part is
     * 0. Returns -1, 0 or 1.
     */
    public static int versionCompare(String v1, String v2) {
        String[] p1 = v1.trim().split("\\.");
        String[] p2 = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            String a = i < p1.length ? p1[i] : "0";
            String b = i < p2.length ? p2[i] : "0";
            int res;
            try {
                res = Long.compare(Long.parseLong(a), Long.parseLong(b));
            } catch (NumberFormatException e) {
                res = a.compareTo(b);
            }
            if (res != 0) {
                return Integer.signum(res);
            }
        }
        return 0;
    }

    /**
     * The ticker bar takes size percent of the screen height.
     */
    public static int calcTickerBarHeightPxFromSize(DisplayMetrics metrics, int size) {
        return (metrics.heightPixels * size) / 100;
    }

    /*
     * Promises
     */

    /**
     * Resolves when every promise has resolved and rejects with the first failure. Null entries
     * count as resolved.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Promise<Void, Throwable, Void> resolve(Promise[] promises) {
        final ZMDeferredObject<Void, Throwable, Void> deferred = new ZMDeferredObject<>();
        final AtomicInteger pending = new AtomicInteger(promises.length);
        if (promises.length == 0) {
            deferred.resolve(null);
        }
        for (Promise promise : promises) {
            if (promise == null) {
                if (pending.decrementAndGet() == 0) {
                    deferred.resolve(null);
                }
                continue;
            }
            promise.then(result -> {
                if (pending.decrementAndGet() == 0) {
                    deferred.resolve(null);
                }
            }).fail(error -> deferred.rejectIfPending(error instanceof Throwable
                    ? (Throwable) error : new Exception(String.valueOf(error)), 0));
        }
        return deferred.promise();
    }

    /*
     * App lifecycle
     */

    /**
     * Starts WatchdogService with the profile's interval when the profile wants it, and stops a
     * running one when it does not.
     */
    public static void startWatchDog(Context context, ActivityManager am) {
        boolean running = isServiceRunning(am, WatchdogService.class);
        Intent intent = new Intent(context, WatchdogService.class);
        if (AgentProfile.getInstance().needWatchdog()) {
            if (running) {
                return;
            }
            intent.putExtra("interval", AgentProfile.getInstance().watchdogIntervalInMs());
            LogHandler.i(TAG, "startWatchDog", "Starting watchdog");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else if (running) {
            LogHandler.i(TAG, "startWatchDog", "Watchdog not needed. Stopping it");
            intent.setAction(WatchdogService.ACTION_STOP);
            context.startService(intent);
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean isServiceRunning(ActivityManager am, Class<?> service) {
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * False while an auto-restart skip time (uptime ms in AgentPref) is still ahead.
     */
    public static boolean canAppRestart(boolean noLiveActivity) {
        long skipTill = AgentPref.getInstance().appRestartSkipTime();
        boolean can = SystemClock.uptimeMillis() > skipTill;
        if (!can && noLiveActivity) {
            LogHandler.i(TAG, "canAppRestart", "Skipping app restart for " + deltaTime(skipTill - SystemClock.uptimeMillis()));
        }
        return can;
    }

    /**
     * Skips the auto restart for AgentProfile.autoRestartSkipTime(), as the user left the app on
     * purpose.
     */
    public static void setSkipAutoRestartTime() {
        AgentPref.getInstance().appRestartSkipTime(SystemClock.uptimeMillis() + AgentProfile.getInstance().autoRestartSkipTime());
    }

    /**
     * Starts the launcher activity in a new task.
     */
    public static void startApp(Context context, DomainEvent event, String msg) {
        LogHandler.i(TAG, "startApp", "Starting app for " + event + ". " + msg);
        launch(context);
    }

    private static void launch(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Logs the event, starts the launcher activity and ends this process, so the app comes back
     * in a fresh one.
     */
    public static void restartApp(Context context, DomainEvent event, String msg) {
        LogHandler.logDE(event, getJson("msg", msg));
        LogHandler.i(TAG, "restartApp", "Restarting app for " + event + ". " + msg);
        launch(context);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Reboots through the vendor CmdCtrl. Where that cannot reboot, the app is restarted instead.
     */
    public static void reboot(Context context, DomainEvent event) {
        LogHandler.logDE(event, getJson("uptime", getUptime()));
        if (!cmdCtrlReboot(context)) {
            restartApp(context, event, "Reboot not possible");
        }
    }

    /**
     * The daily maintenance reboot, when the agent profile wants it.
     */
    public static void maintenanceReboot(Context context) {
        if (!AgentProfile.getInstance().needMaintenanceReboot()) {
            LogHandler.i(TAG, "maintenanceReboot", "Maintenance reboot disabled by agent profile");
            return;
        }
        LogHandler.i(TAG, "maintenanceReboot", "Going for maintenance reboot. Uptime " + getUptime());
        if (!cmdCtrlReboot(context)) {
            LogHandler.i(TAG, "maintenanceReboot", "Reboot not possible. Restarting app");
            launch(context);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private static boolean cmdCtrlReboot(Context context) {
        try {
            CmdCtrl cmdCtrl = CmdCtrlFactory.getCmdCtrl();
            if (!cmdCtrl.supportsReboot()) {
                LogHandler.e(TAG, "reboot", "Reboot not supported by " + cmdCtrl);
                return false;
            }
            cmdCtrl.reboot(context);
            return true;
        } catch (Exception e) {
            LogHandler.e(TAG, "reboot", "Unable to reboot", e);
        }
        return false;
    }

    public static void forceGC() {
        System.gc();
    }

    /**
     * Gives the app's data dir back to the app's uid (as root), e.g. after files were written by a
     * root process.
     */
    public static void changeDataDirOwner() {
        try {
            Context context = ContextHolder.getInstance().getContext();
            String dataDir = context.getApplicationInfo().dataDir;
            int uid = android.os.Process.myUid();
            runCmdAsRoot("chown -R " + uid + ":" + uid + " " + dataDir);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Unable to change data dir owner", e);
        }
    }

    /*
     * Reporting
     */

    /**
     * POSTs the error to the server in the background, within AgentPref's daily limit.
     */
    public static void sendCriticalError(Throwable t) {
        try {
            PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("SendCriticalError", 0, TimeUnit.SECONDS, () -> {
                try {
                    AgentPref pref = AgentPref.getInstance();
                    if (!pref.canSendCriticalErr()) {
                        return;
                    }
                    pref.incCriErrCount();
                    StringWriter stack = new StringWriter();
                    t.printStackTrace(new PrintWriter(stack));
                    JSONObject json = new JSONObject()
                            .put("error", String.valueOf(t))
                            .put("stack", stack.toString())
                            .put("version", BuildConfig.VERSION_NAME)
                            .put("time", System.currentTimeMillis());
                    ZMIOUtil.postJson(RestURL.getError(), json);
                } catch (Exception e) {
                    LogHandler.e(TAG, "sendCriticalError", "Unable to send critical error", e);
                }
            }));
        } catch (Exception e) {
            LogHandler.e(TAG, "sendCriticalError", "Unable to schedule critical error", e);
        }
    }

    /**
     * True when the error JSON carries "zm-err" equal to code.
     */
    public static boolean hasZMErrorCode(HTTPJsonException e, int code) {
        JSONObject err = e.getErrJson();
        return err != null && err.has("zm-err") && err.optInt("zm-err", -1) == code;
    }

    /**
     * Zips the logs with a debug report (thread stacks, view tree, memory and, unless the freeze
     * is a known one, a screen snap) into the temp folder and returns the zip.
     */
    public static File collectDebugLogs(ViewMonitor vm, boolean knownFreeze) throws IOException {
        long now = System.currentTimeMillis();
        File temp = new File(StoragePaths.externalTemp());
        List<File> files = new ArrayList<>();

        File[] logs = new File(StoragePaths.logPath()).listFiles(File::isFile);
        if (logs != null) {
            for (File log : logs) {
                files.add(log);
            }
        }

        StringBuilder report = new StringBuilder();
        report.append("time ").append(now).append(" uptime ").append(getUptime())
                .append(" knownFreeze ").append(knownFreeze).append("\n\n");
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            report.append("Thread ").append(entry.getKey()).append(' ').append(entry.getKey().getState()).append('\n');
            for (StackTraceElement ste : entry.getValue()) {
                report.append("\tat ").append(ste).append('\n');
            }
            report.append('\n');
        }
        if (vm != null) {
            try {
                report.append("Memory ").append(vm.getMemInfo()).append("\n\n");
                report.append("View tree\n").append(vm.getViewTree()).append('\n');
            } catch (Exception e) {
                report.append("Unable to read views ").append(e).append('\n');
            }
        }
        File reportFile = new File(temp, "zm_debug_" + now + ".txt");
        FileUtils.write(reportFile, report.toString(), StandardCharsets.UTF_8);
        files.add(reportFile);

        if (vm != null && !knownFreeze) {
            File snap = new File(temp, "zm_snap_" + now + ".png");
            // The snap is drawn by the main thread, which may be the one frozen; it is waited for
            // a while only.
            Thread snapThread = new Thread(() -> {
                try {
                    vm.takeImageSnap(snap);
                } catch (Exception e) {
                    LogHandler.e(TAG, "collectDebugLogs", "Unable to take snap", e);
                }
            }, "ZMDebugSnap");
            snapThread.setDaemon(true);
            snapThread.start();
            try {
                snapThread.join(TimeUnit.SECONDS.toMillis(10));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (snap.exists()) {
                files.add(snap);
            }
        }

        File zip = new File(temp, "zm_debug_" + now + ".zip");
        ZMIOUtil.zip(files.toArray(new File[0]), zip,
                e -> LogHandler.e(TAG, "collectDebugLogs", "Exception while zipping debug logs", e));
        FileUtils.deleteQuietly(reportFile);
        FileUtils.deleteQuietly(new File(temp, "zm_snap_" + now + ".png"));
        return zip;
    }

    /**
     * POSTs the debug zip to zm_debug_upload and deletes it once sent.
     */
    public static void uploadZMDebugLogs(File zip, boolean freeze, String extra)
            throws IOException, HTTPException, JSONException {
        ZMIOUtil.upload(RestURL.zmDebugUpload(freeze, extra), zip, null);
        LogHandler.i(TAG, "uploadZMDebugLogs", "Uploaded " + zip);
        FileUtils.deleteQuietly(zip);
    }

    /*
     * Views
     */

    /**
     * One line per view, indented by depth: class, id name, visibility and bounds.
     */
    public static String getViewHierarchy(View root) {
        StringBuilder b = new StringBuilder();
        appendView(b, root, 0);
        return b.toString();
    }

    private static void appendView(StringBuilder b, View view, int depth) {
        for (int i = 0; i < depth; i++) {
            b.append("  ");
        }
        b.append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                b.append(" id/").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                b.append(" id/").append(view.getId());
            }
        }
        b.append(view.getVisibility() == View.VISIBLE ? " V" : view.getVisibility() == View.INVISIBLE ? " I" : " G")
                .append(" [").append(view.getLeft()).append(',').append(view.getTop()).append("][")
                .append(view.getRight()).append(',').append(view.getBottom()).append("]\n");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendView(b, group.getChildAt(i), depth + 1);
            }
        }
    }

    /**
     * Stops and destroys the WebView; with removeBrowser it is first taken out of parent.
     */
    public static void destroyWebView(ViewGroup parent, WebView webView, boolean removeBrowser) {
        if (webView == null) {
            return;
        }
        webView.stopLoading();
        if (removeBrowser && parent != null) {
            parent.removeView(webView);
        }
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * Adds a pre-draw listener to the view that hands event the number of the pass. The caller
     * removes the returned listener.
     */
    public static ViewTreeObserver.OnPreDrawListener registerPreDrawEvent(View view, PreDrawEvent event) {
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            private int currentTry = 0;

            @Override
            public boolean onPreDraw() {
                return event.onPreDraw(++currentTry);
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(listener);
        return listener;
    }
}
