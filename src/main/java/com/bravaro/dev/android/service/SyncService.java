package com.bravaro.dev.android.service;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.BuildConfig;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.media.FeedsHandler;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.media.Structure.Media;
import com.bravaro.dev.android.notification.Result;
import com.bravaro.dev.android.notification.SyncNotification;
import com.bravaro.dev.android.util.MediaCacheManager;
import com.bravaro.dev.android.util.MediaRPC;
import com.bravaro.dev.android.util.PixelCopyCapture;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.RestURL;
import com.bravaro.dev.android.util.ZMIOUtil;
import com.bravaro.dev.android.util.ZMUtil;
import com.bravaro.dev.android.vast.CacheService;
import com.bravaro.dev.android.vendor.CmdCtrl;
import com.bravaro.dev.android.vendor.CmdCtrlFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the display's content and settings in step with the server and carries out the server's
 * remote actions.
 * <p>
 * Server messages (the content-server stand-in in stubs/server answers them):
 * <ul>
 * <li>GET displays: one JSON object with the display settings that media/Display reads at the top
 * level of the media-meta JSON: orientation, transition, version, name, channel_id, channel_name,
 * media_version (required), volume, in_sync, show_wel_anim, dbk, tags, power_schedule, customVar,
 * timezone, language, logo {logo_id, logo_size, logo_dualLogo, logo_position, logo_file_size},
 * latitude, longitude, announcement. "version" changes on every change of the display, and
 * "media_version" on every change of its content.</li>
 * <li>GET media_info: {"request": {"playlist": [...], "media_list": [...], "default_media": {"id"},
 * "campaign": {...}, "layouts": {...}}}, as schedule/MainMediaAgent and ZtemplatePlayerV3 read it.
 * The stored media-meta JSON is the displays object with this "request" added.</li>
 * <li>GET media/&lt;media id&gt;: the file of a persistable media (IMAGE, VIDEO, PDF, HTML, TICKER,
 * HTML_APP) of request.media_list or of a layout's media_list. A file whose local path ends with
 * ".zip", and every HTML or HTML_APP file, is a zip that is unpacked into a folder (an HTML or
 * HTML_APP zip holds index.html at its top).</li>
 * <li>GET current_logo: the logo image; GET rss_logo/&lt;feed id&gt;: the logo of an RSS feed;
 * GET extra_info: a JSON object kept in AgentPref (for example {"pstore": false}).</li>
 * <li>POST displays: the player's state, see {@link #updateStatus()}.</li>
 * <li>disp_events: "&lt;id&gt; SUBSCRIBE A_SYNC display &lt;version&gt;", version being the last
 * synced "version" (the server answers at once when its own differs). Each reply is one JSON
 * object {"event": "...", ...}; an empty reply counts as SYNC:
 * <ul>
 * <li>{"event": "SYNC"}: fetch displays and media_info and apply them.</li>
 * <li>{"event": "INTERRUPT", "data": {"tag": "ALERT", "duration": 60}}: MediaRPC.onReqInterrupt.</li>
 * <li>{"event": "REBOOT", "req_id": "r1"}: reboot; the next status carries "reboot_req_id".</li>
 * <li>{"event": "SNAP", "sid": "s1", "video": false}: screenshot (or screen video) POSTed as
 * multipart field "file" to upload_snap?sid=s1&amp;video=false.</li>
 * <li>{"event": "LOG_UPLOAD"}: the log files zipped and POSTed as field "file" to uploadlog.</li>
 * <li>{"event": "INSTALL", "url": "...", "pkg": "...", "activity": "...", "start": true}: download
 * and install the package.</li>
 * </ul>
 * After a sync the player sends "-&lt;id&gt; RESOURCE A_SYNC display &lt;media_version&gt;" (not
 * tracked, its reply is ignored). A failure reply "PLEASE TRY AFTER SOME TIME" makes the player
 * subscribe again after 60 s.</li>
 * </ul>
 */
public class SyncService {
    private static final String TAG = SyncService.class.getName();
    private static final SyncService INSTANCE = new SyncService();
    private static final ProgressListenerManager PROGRESS_LISTENER_MANAGER = new ProgressListenerManager();

    private static final String SYNC_SERVICE = "display";
    private static final String BUSY_RESP = "PLEASE TRY AFTER SOME TIME";
    private static final String REQUEST = "request";

    private static final String STATUS_NO_MANS_LAND = "NO-MANS-LAND";
    private static final String STATUS_SYNCING = "SYNCING";
    private static final String STATUS_SYNCED = "SYNCED";

    private static final String EVENT_SYNC = "SYNC";
    private static final String EVENT_INTERRUPT = "INTERRUPT";
    private static final String EVENT_REBOOT = "REBOOT";
    private static final String EVENT_SNAP = "SNAP";
    private static final String EVENT_LOG_UPLOAD = "LOG_UPLOAD";
    private static final String EVENT_INSTALL = "INSTALL";

    private final SyncNotification syncNotification = new SyncNotification();
    private final AtomicBoolean syncRunning = new AtomicBoolean(false);
    private final AtomicBoolean subscribed = new AtomicBoolean(false);
    private volatile boolean syncPending;
    private volatile boolean started;
    private volatile MediaRPC rpc;
    /**
     * The "version" of the last applied displays reply, sent as the after value of the
     * subscription.
     */
    private volatile long lastVersion;

    private SyncService() {
    }

    public static SyncService getInstance() {
        return INSTANCE;
    }

    public static ProgressListenerManager getProgressListenerManager() {
        return PROGRESS_LISTENER_MANAGER;
    }

    /**
     * Reports the player's state to the server on the pool, so it may be called from any thread.
     */
    public static void updateStatus() {
        PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("SyncService.updateStatus", 0,
                TimeUnit.SECONDS, INSTANCE::postStatus));
    }

    /**
     * The first call subscribes to A_SYNC and runs a sync; later calls only take the new MediaRPC.
     */
    public synchronized void start(MediaRPC rpc) {
        this.rpc = rpc;
        if (started) {
            return;
        }
        started = true;
        LogHandler.i(TAG, "start", "Starting SyncService");

        CacheService.getInstance().init();
        lastVersion = Display.getDisplay().getVersion();
        subscribe();
        requestSync();
        updateStatus();
    }

    /**
     * Replies that come after this are dropped. The subscription itself stays, since
     * SyncNotification offers no unsubscribe.
     */
    public synchronized void stop() {
        LogHandler.i(TAG, "stop", "Stopping SyncService");
        started = false;
    }

    private void subscribe() {
        if (!subscribed.compareAndSet(false, true)) {
            return;
        }
        try {
            syncNotification.registerSync(SYNC_SERVICE, () -> Long.toString(lastVersion), this::onReply);
        } catch (RuntimeException e) {
            subscribed.set(false);
            LogHandler.e(TAG, "subscribe", "Unable to subscribe for sync", e);
        }
    }

    private void onReply(Result result) {
        if (!result.isSuccess()) {
            // A failure ends the subscription in NotificationClient.
            subscribed.set(false);
            LogHandler.e(TAG, "onReply", "failure response " + result);
            if (BUSY_RESP.equals(result.getResp())) {
                PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("SyncService.resubscribe", 60,
                        TimeUnit.SECONDS, this::subscribe));
            }
            return;
        }
        if (!started) {
            LogHandler.i(TAG, "onReply", "Stopped, dropping " + result);
            return;
        }
        try {
            String resp = result.getResp();
            final JSONObject event = resp == null || resp.trim().isEmpty()
                    ? new JSONObject().put("event", EVENT_SYNC) : new JSONObject(resp);
            handleEvent(event);
        } catch (Exception e) {
            LogHandler.e(TAG, "onReply", "exception while processing " + result, e);
        }
    }

    /**
     * The work runs on the pool: MediaRPC calls block until the UI thread is done.
     */
    private void handleEvent(final JSONObject event) throws JSONException {
        final String type = event.getString("event");
        LogHandler.i(TAG, "handleEvent", "Got event " + event);
        switch (type) {
            case EVENT_SYNC -> requestSync();
            case EVENT_INTERRUPT -> {
                final JSONObject data = event.getJSONObject("data");
                runTask("SyncService.interrupt", () -> callRpc("onReqInterrupt", () -> rpc.onReqInterrupt(data)));
            }
            case EVENT_REBOOT -> {
                final String reqId = event.getString("req_id");
                runTask("SyncService.reboot", () -> reboot(reqId));
            }
            case EVENT_SNAP -> {
                final String sid = event.getString("sid");
                final boolean video = event.optBoolean("video", false);
                runTask("SyncService.snap", () -> snapAndUpload(sid, video));
            }
            case EVENT_LOG_UPLOAD -> runTask("SyncService.logUpload", this::uploadLogs);
            case EVENT_INSTALL -> runTask("SyncService.install", () -> install(event));
            default -> LogHandler.e(TAG, "handleEvent", "unknown sync event " + event);
        }
    }

    private void runTask(String name, Runnable r) {
        PooledExecutors.schedule(new PooledExecutors.ZMFutureTask(name, 0, TimeUnit.SECONDS, r));
    }

    /**
     * Only one sync runs at a time; a request that comes while one runs makes it run once more.
     */
    private void requestSync() {
        syncPending = true;
        if (syncRunning.compareAndSet(false, true)) {
            runTask("SyncService.sync", this::syncLoop);
        }
    }

    private void syncLoop() {
        boolean failed = false;
        try {
            while (syncPending && started) {
                syncPending = false;
                try {
                    sync();
                    failed = false;
                } catch (Exception e) {
                    LogHandler.e(TAG, "syncLoop", "Exception while syncing", e);
                    failed = true;
                }
            }
        } finally {
            syncRunning.set(false);
        }
        if (!started) {
            return;
        }
        // A request that came after the loop ended starts a new run; a failed sync is tried again
        // after a minute.
        if (syncPending) {
            requestSync();
        } else if (failed) {
            PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("SyncService.retrySync", 1,
                    TimeUnit.MINUTES, this::requestSync));
        }
    }

    private void sync() throws Exception {
        final JSONObject mediaMeta = ZMIOUtil.getJson(RestURL.displays());
        final JSONObject mediaInfo = ZMIOUtil.getJson(RestURL.mediaMetaData());
        mediaMeta.put(REQUEST, mediaInfo.getJSONObject(REQUEST));

        // Parsing first rejects a reply that the player could not use.
        final Display newDisplay = new Display(mediaMeta);
        final List<Media> mediaList = getMediaList(mediaMeta.getJSONObject(REQUEST));
        final boolean noPlaylist = mediaMeta.getJSONObject(REQUEST).getJSONArray("playlist").length() == 0;
        final Display display = Display.getDisplay();
        final boolean contentChanged = display.getMediaVersion() != newDisplay.getMediaVersion()
                || display.getChannelId() != newDisplay.getChannelId();

        LogHandler.i(TAG, "sync", "Got display " + newDisplay + " media " + mediaList.size()
                + " contentChanged " + contentChanged);

        final int downloaded = downloadMedia(mediaList, noPlaylist);
        fetchLogo(newDisplay);
        fetchRssLogos(mediaList, contentChanged);
        fetchExtraInfo();
        ZMUtil.writeMediaMetaData(mediaMeta);

        applySettings(display, newDisplay);
        display.updateVersion(newDisplay.getVersion(), newDisplay.getAnnouncementVersion());
        lastVersion = newDisplay.getVersion();

        boolean synced = true;
        if (contentChanged || downloaded > 0) {
            synced = callRpc("sync", () -> rpc.sync(newDisplay));
        }
        // Files are dropped only once the player has left the old content.
        if (synced) {
            removeUnusedMedia(mediaList);
        }
        if (!noPlaylist) {
            PROGRESS_LISTENER_MANAGER.update(100, STATUS_SYNCED);
        }

        syncNotification.resource(SYNC_SERVICE, Long.toString(newDisplay.getMediaVersion()), false);
        updateStatus();
    }

    /**
     * The media of request.media_list and of each layout's regions, once per id.
     */
    private List<Media> getMediaList(JSONObject request) throws JSONException {
        final Map<String, Media> map = new LinkedHashMap<>();
        final JSONArray mediaArr = request.getJSONArray("media_list");
        for (int i = 0; i < mediaArr.length(); i++) {
            Media media = new Media(mediaArr.getJSONObject(i));
            map.put(media.getId(), media);
        }

        final JSONObject layouts = request.optJSONObject("layouts");
        if (layouts != null) {
            final JSONArray names = layouts.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                final JSONObject layoutMeta = layouts.getJSONObject(names.getString(i));
                final JSONArray regions = layoutMeta.getJSONArray("layouts");
                for (int r = 0; r < regions.length(); r++) {
                    final String region = regions.getJSONObject(r).getString("name");
                    final JSONArray lmArr = layoutMeta.getJSONObject(region).getJSONArray("media_list");
                    for (int m = 0; m < lmArr.length(); m++) {
                        Media media = new Media(lmArr.getJSONObject(m));
                        map.put(media.getId(), media);
                    }
                }
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * HTML and HTML_APP media are served from their own folder, media/present/&lt;id&gt;/.
     */
    private static boolean isWebBundle(Media media) {
        return media.getType() == Structure.MediaType.HTML || media.getType() == Structure.MediaType.HTML_APP;
    }

    /**
     * A zip (ZMUtil.getMediaPath gives every web bundle one) is unpacked into its own folder.
     */
    private static boolean needsUnpack(String path) {
        return path.endsWith(".zip");
    }

    /**
     * Where a media is kept: the file at its path, or the folder its zip is unpacked into
     * (media/present/&lt;id&gt;).
     */
    private static File getLocalFile(Media media) {
        final String path = media.getUri();
        return new File(needsUnpack(path) ? FilenameUtils.removeExtension(path) : path);
    }

    /**
     * A web bundle is there once its index.html is; its folder alone may hold only an HTML app's
     * data.json.
     */
    private static boolean isPresent(Media media) {
        final File localFile = getLocalFile(media);
        return isWebBundle(media) ? new File(localFile, "index.html").exists() : localFile.exists();
    }

    /**
     * Downloads every persistable media that is not on disk yet, into media/temp and then into
     * place. Returns how many were fetched.
     */
    private int downloadMedia(List<Media> mediaList, boolean noPlaylist) throws Exception {
        final List<Media> missing = new ArrayList<>();
        for (Media media : mediaList) {
            if (media.isPersistable() && !isPresent(media)) {
                missing.add(media);
            }
        }

        if (noPlaylist) {
            PROGRESS_LISTENER_MANAGER.update(0, STATUS_NO_MANS_LAND);
        } else if (!missing.isEmpty()) {
            PROGRESS_LISTENER_MANAGER.update(0, STATUS_SYNCING);
        }

        final int total = missing.size();
        for (int index = 0; index < total; index++) {
            final Media media = missing.get(index);
            final int done = index;
            downloadMediaFile(media, percent -> {
                if (!noPlaylist) {
                    PROGRESS_LISTENER_MANAGER.update(Math.min(99, (done * 100 + percent) / total), STATUS_SYNCING);
                }
            });
        }
        return total;
    }

    private void downloadMediaFile(Media media, ZMIOUtil.UploadProgress progress) throws Exception {
        final String path = media.getUri();
        final File target = new File(path);
        final File localFile = getLocalFile(media);
        final MediaCacheManager cache = MediaCacheManager.getInstance();

        // A file dropped by an earlier sync may still be in the media cache.
        if (!needsUnpack(path) && cache.hasFile(target.getName())) {
            cache.moveFileFromCache(target.getName(), target.getParent());
            if (target.exists()) {
                LogHandler.i(TAG, "downloadMediaFile", "Took " + media + " from cache");
                return;
            }
        }

        final File tmpFile = new File(StoragePaths.migFolder(), target.getName());
        LogHandler.i(TAG, "downloadMediaFile", "Going to download " + media + " to " + localFile);
        ZMIOUtil.writeToFile(RestURL.mediaFile(new FilePointer(media.getId())), tmpFile, progress, null);

        try {
            if (needsUnpack(path)) {
                final File tmpDir = new File(StoragePaths.migFolder(), localFile.getName() + ".dir");
                FileUtils.deleteQuietly(tmpDir);
                unzip(tmpFile, tmpDir);
                // An HTML app's folder may already hold its fetched data.json, which is kept.
                if (localFile.isDirectory()) {
                    FileUtils.copyDirectory(tmpDir, localFile);
                    FileUtils.deleteQuietly(tmpDir);
                } else {
                    FileUtils.deleteQuietly(localFile);
                    FileUtils.moveDirectory(tmpDir, localFile);
                }
            } else {
                FileUtils.deleteQuietly(localFile);
                FileUtils.moveFile(tmpFile, localFile);
            }
        } finally {
            FileUtils.deleteQuietly(tmpFile);
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        FileUtils.forceMkdir(dir);
        final String base = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                final File out = new File(dir, entry.getName());
                // An entry must stay inside the folder.
                if (!out.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Bad zip entry " + entry.getName() + " in " + zip);
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(out);
                } else {
                    // Leaves the zip stream open for the next entry.
                    FileUtils.copyToFile(in, out);
                }
            }
        }
    }

    /**
     * Entries of the media folder that no current media uses go to the media cache (files) or are
     * deleted (folders and files the cache refuses).
     */
    private void removeUnusedMedia(List<Media> mediaList) {
        final Set<String> keep = new HashSet<>();
        for (Media media : mediaList) {
            if (media.isPersistable()) {
                keep.add(getLocalFile(media).getName());
            }
        }
        final File[] files = new File(StoragePaths.mediaFolder()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (keep.contains(file.getName())) {
                continue;
            }
            try {
                LogHandler.i(TAG, "removeUnusedMedia", "Removing " + file);
                if (file.isDirectory() || !MediaCacheManager.getInstance().camToCache(file, true)) {
                    FileUtils.deleteQuietly(file);
                }
            } catch (IOException e) {
                LogHandler.e(TAG, "removeUnusedMedia", "Exception while removing " + file, e);
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Fetched when the logo is missing or its size differs from logo_file_size.
     */
    private void fetchLogo(Display display) {
        final String logoId = display.getLogoId();
        if (logoId == null) {
            return;
        }
        try {
            final File logoFile = ZMUtil.getLogoFile(logoId);
            final Long size = display.getLogoFileSize();
            if (logoFile.exists() && (size == null || size == logoFile.length())) {
                return;
            }
            downloadTo(RestURL.logo(), logoFile);
        } catch (Exception e) {
            LogHandler.e(TAG, "fetchLogo", "Exception while fetching logo " + logoId, e);
        }
    }

    /**
     * Logos of RSS feeds, fetched when missing or when the content changed.
     */
    private void fetchRssLogos(List<Media> mediaList, boolean contentChanged) {
        for (Media media : mediaList) {
            if (media.getType() != Structure.MediaType.FEEDS) {
                continue;
            }
            try {
                final FeedsHandler.FeedInfo feedInfo = new FeedsHandler.FeedInfo(media);
                if (feedInfo.type != FeedsHandler.FeedType.RSS && feedInfo.type != FeedsHandler.FeedType.RSS_TICKER) {
                    continue;
                }
                final File logoFile = new File(ZMUtil.getRssLogoPath(feedInfo.feedId));
                if (logoFile.exists() && !contentChanged) {
                    continue;
                }
                downloadTo(RestURL.getRssLogo(feedInfo), logoFile);
            } catch (Exception e) {
                LogHandler.e(TAG, "fetchRssLogos", "Exception while fetching logo of " + media, e);
            }
        }
    }

    private void fetchExtraInfo() {
        try {
            ZMUtil.updateExtra();
        } catch (Exception e) {
            LogHandler.e(TAG, "fetchExtraInfo", "Exception while fetching extra info", e);
        }
    }

    /**
     * Downloads next to the file and renames, so a reader never sees a half-written file.
     */
    private static void downloadTo(Uri uri, File file) throws Exception {
        final File tmpFile = new File(file.getParentFile(), file.getName() + ".part");
        ZMIOUtil.writeToFile(uri, tmpFile);
        FileUtils.deleteQuietly(file);
        FileUtils.moveFile(tmpFile, file);
    }

    /**
     * Compares each setting with the running display and sends the changed ones to MediaActivity,
     * which updates the running display.
     */
    private void applySettings(Display display, Display nd) {
        if (!Objects.equals(display.getName(), nd.getName())) {
            callRpc("updateNameChange", () -> rpc.updateNameChange(nd.getName()));
        }
        if (display.getOrientation() != nd.getOrientation()) {
            callRpc("updateOrientation", () -> rpc.updateOrientation(nd.getOrientation()));
        }
        if (display.getVolume() != nd.getVolume()) {
            callRpc("updateVolumeChange", () -> rpc.updateVolumeChange(nd.getVolume()));
        }
        if (!Objects.equals(display.getLogoId(), nd.getLogoId()) || display.getLp() != nd.getLp()
                || display.getLogoSize() != nd.getLogoSize() || display.getDualLogo() != nd.getDualLogo()
                || !Objects.equals(display.getLogoFileSize(), nd.getLogoFileSize())) {
            callRpc("updateLogoChange", () -> rpc.updateLogoChange(nd.getLogoId(), nd.getLp(),
                    nd.getLogoSize(), nd.getDualLogo(), nd.getLogoFileSize()));
        }
        if (display.getTransitionType() != nd.getTransitionType()) {
            callRpc("updateTransitionChange", () -> rpc.updateTransitionChange(nd.getTransitionType()));
        }
        if (!Objects.equals(display.getTimezone(), nd.getTimezone())) {
            callRpc("updateTimeZone", () -> rpc.updateTimeZone(nd.getTimezone()));
        }
        // Compared after the timezone, since the schedule is read in the display's timezone.
        if (!Objects.equals(String.valueOf(display.getPowerSchedule()), String.valueOf(nd.getPowerSchedule()))) {
            callRpc("updatePowerSchedule", () -> rpc.updatePowerSchedule(nd.getPowerSchedule()));
        }
        if (!Objects.equals(display.getLanguage(), nd.getLanguage())) {
            callRpc("updateLanguage", () -> rpc.updateLanguage(nd.getLanguage()));
        }
        if (!display.getTags().toString().equals(nd.getTags().toString())) {
            callRpc("updateTags", () -> rpc.updateTags(nd.getTags()));
        }
        if (display.isBackDisabled() != nd.isBackDisabled()) {
            callRpc("updateDisableBack", () -> rpc.updateDisableBack(nd.isBackDisabled()));
        }
        if (!display.getCustomVar().toString().equals(nd.getCustomVar().toString())) {
            callRpc("updateCustomVar", () -> rpc.updateCustomVar(nd.getCustomVar()));
        }
        if (display.getLatitude() != nd.getLatitude() || display.getLongitude() != nd.getLongitude()) {
            callRpc("updateLatLon", () -> rpc.updateLatLon(nd.getLatitude(), nd.getLongitude()));
        }
        if (display.isInSync() != nd.isInSync()) {
            callRpc("updateInSync", () -> rpc.updateInSync(nd.isInSync()));
        }
        if (display.showWelAnim() != nd.showWelAnim()) {
            callRpc("updateShowWelAnim", () -> rpc.updateShowWelAnim(nd.showWelAnim()));
        }
    }

    /**
     * A failed call (for example no MediaActivity) is logged; the running display then keeps the
     * old value and the next sync tries again.
     */
    private boolean callRpc(String method, Runnable call) {
        try {
            if (rpc == null) {
                throw new ExceptionSuit.ZMRuntimeException("MediaRPC is null");
            }
            call.run();
            return true;
        } catch (RuntimeException e) {
            LogHandler.e(TAG, "callRpc", "Exception while calling " + method, e);
            return false;
        }
    }

    /**
     * The request id is kept until the player is up again; the first status after that reports
     * it.
     */
    private void reboot(String reqId) {
        try {
            AgentPref.getInstance().rebootReqId(reqId);
            Context context = ContextHolder.getInstance().getContext();
            CmdCtrlFactory.getCmdCtrl().reboot(context);
        } catch (Exception e) {
            LogHandler.e(TAG, "reboot", "Unable to reboot for request " + reqId, e);
            AgentPref.getInstance().getAndClearLastRebootReq();
        }
    }

    /**
     * Video comes from the vendor; an image from the vendor when it can, else from the window.
     */
    private void snapAndUpload(String sid, boolean video) {
        File snapFile = null;
        try {
            final CmdCtrl cmdCtrl = CmdCtrlFactory.getCmdCtrl();
            final String name = "snap_" + System.currentTimeMillis();
            if (video) {
                if (!cmdCtrl.supportsVideoSnap()) {
                    throw new ExceptionSuit.ZMRuntimeException("Video snap not supported");
                }
                snapFile = cmdCtrl.takeVideoSnap(name);
            } else if (cmdCtrl.supportsImgSnap()) {
                snapFile = cmdCtrl.takeImgSnap(name);
            } else {
                snapFile = PixelCopyCapture.captureToFile(name + ".jpg");
            }
            ZMIOUtil.upload(RestURL.snapUpload(sid, video), snapFile, null);
            LogHandler.i(TAG, "snapAndUpload", "Uploaded snap " + sid);
        } catch (Exception e) {
            LogHandler.e(TAG, "snapAndUpload", "Exception while taking snap " + sid, e);
        } finally {
            FileUtils.deleteQuietly(snapFile);
        }
    }

    private void uploadLogs() {
        final File zip = new File(StoragePaths.externalTemp(), "logs_" + System.currentTimeMillis() + ".zip");
        try {
            final File[] logs = new File(StoragePaths.logPath()).listFiles(File::isFile);
            ZMIOUtil.zip(logs, zip, e -> LogHandler.e(TAG, "uploadLogs", "Exception while zipping logs", e));
            ZMIOUtil.upload(RestURL.logUpload(), zip, null);
            LogHandler.i(TAG, "uploadLogs", "Uploaded logs");
        } catch (Exception e) {
            LogHandler.e(TAG, "uploadLogs", "Exception while uploading logs", e);
        } finally {
            FileUtils.deleteQuietly(zip);
        }
    }

    private void install(JSONObject event) {
        try {
            new DownloadAndInstall(Uri.parse(event.getString("url")), event.getString("pkg"),
                    event.optString("activity", null), event.optBoolean("start", true), null).install();
        } catch (Exception e) {
            LogHandler.e(TAG, "install", "Exception while installing " + event, e);
        }
    }

    /**
     * A reboot request id is taken out of AgentPref only here and put back when the post fails.
     */
    private void postStatus() {
        String rebootReqId = null;
        try {
            final Display display = Display.getDisplay();
            final JSONObject status = new JSONObject()
                    .put("build", BuildConfig.VERSION_NAME)
                    .put("version", display.getVersion())
                    .put("media_version", display.getMediaVersion())
                    .put("sync_status", PROGRESS_LISTENER_MANAGER.status)
                    .put("sync_progress", PROGRESS_LISTENER_MANAGER.progress)
                    .put("play_store_update", AgentPref.getInstance().hasPlayStoreUpdate())
                    .put("uptime", SystemClock.elapsedRealtime());
            rebootReqId = AgentPref.getInstance().getAndClearLastRebootReq();
            if (rebootReqId != null) {
                status.put("reboot_req_id", rebootReqId);
            }
            ZMIOUtil.postJson(RestURL.displays(), status);
            LogHandler.i(TAG, "postStatus", "Posted status " + status);
        } catch (Exception e) {
            LogHandler.e(TAG, "postStatus", "Exception while posting status", e);
            if (rebootReqId != null) {
                AgentPref.getInstance().rebootReqId(rebootReqId);
            }
        }
    }

    /**
     * Identifies a file on the server, fetched from media/&lt;id&gt;.
     */
    public static final class FilePointer {
        private final String id;

        FilePointer(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return "FilePointer{id='" + id + "'}";
        }
    }

    /**
     * Gets the sync progress in percent and the sync status: "NO-MANS-LAND" (no playlist),
     * "SYNCING" or "SYNCED".
     */
    public interface ProgressListener {
        void onProgress(int progress, String status);
    }

    public static final class ProgressListenerManager {
        private final ConcurrentLinkedQueue<ProgressListener> listeners = new ConcurrentLinkedQueue<>();
        private volatile int progress;
        private volatile String status;

        private ProgressListenerManager() {
        }

        /**
         * Returns {progress, status} as they are now, or null before the first sync reported.
         */
        public Object[] addListener(ProgressListener listener) {
            listeners.add(listener);
            final String s = status;
            return s == null ? null : new Object[]{progress, s};
        }

        public void removeListener(ProgressListener listener) {
            listeners.remove(listener);
        }

        private void update(int progress, String status) {
            // Unchanged values are not sent again.
            if (progress == this.progress && status.equals(this.status)) {
                return;
            }
            this.progress = progress;
            this.status = status;
            for (ProgressListener listener : listeners) {
                try {
                    listener.onProgress(progress, status);
                } catch (Exception e) {
                    LogHandler.e(TAG, "update", "Exception in listener " + listener, e);
                }
            }
        }
    }
}
