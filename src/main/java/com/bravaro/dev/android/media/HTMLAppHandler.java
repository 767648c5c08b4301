/*
 * Keeps the on-disk data file of each HTML app media item current and decides whether that media
 * may be shown. init and onModified schedule background work that records each media in a map of
 * MediaHolders keyed by media id. That work picks a poll, one-time or do-nothing fetcher from the
 * media's conf.fetch.type, runs it, and subscribes a ChangeListener for push notifications on the
 * app id taken from the media URL. Every fetch writes the server response plus a local fetch
 * timestamp to the data file, and notifies the EventListeners registered for that app id when the
 * version changes. canShow checks the conf version, that the data file exists, and each configured
 * validator.
 */
package com.bravaro.dev.android.media;

import android.net.Uri;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.media.Structure.Media;
import com.bravaro.dev.android.notification.HTMLAppNotification;
import com.bravaro.dev.android.util.HTTPException;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.RestURL;
import com.bravaro.dev.android.util.ZMIOUtil;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTMLAppHandler {
    /**
     * Only a conf whose "ver" equals this value passes validate; any other version throws with the
     * exception's last flag set to true, unlike the not-ready and validator failures, which pass
     * false.
     */
    private static final int PARSER_VERSION = 1;
    private static final HTMLAppHandler INSTANCE = new HTMLAppHandler();
    private static final String TAG = HTMLAppHandler.class.getName();
    private static final String VERSION_KEY = "version";

    /**
     * Set in the finally of _init whether or not it failed; until then onModified only records the
     * event in listModified.
     */
    private volatile boolean initComplete;
    private volatile boolean listModified;
    private final PollFetcher pollFetcher = new PollFetcher();
    private final OneTimeFetcher oneTimeFetcher = new OneTimeFetcher();
    private final DummyFetcher dummyFetcher = new DummyFetcher();
    /**
     * Media id to holder; _init and _onModified add entries and _onModified removes them, and the
     * fetchers look up holders here to store their scheduled futures.
     */
    private final Map<String, MediaHolder> map = new ConcurrentHashMap<>();
    /**
     * Lets only the first init call schedule _init.
     */
    private final AtomicBoolean init = new AtomicBoolean(false);
    /**
     * Key under which fetchAndWriteDataJson stores System.currentTimeMillis() in the data file;
     * the poll fetcher and DataFreshnessValidator read it back.
     */
    private static final String LAST_AGENT_FETCH_KEY = "zm_last_agent_fetch";
    /**
     * App id to EventListeners; add and remove synchronize on this map so creating and dropping
     * queues don't race, while notifyEventListener reads it without the lock.
     */
    private final Map<String,ConcurrentLinkedQueue<EventListener>> listenerMap = new ConcurrentHashMap<>();

    /**
     * Called on the fetching thread after a fetch writes a data file whose version differs from
     * the previous one.
     */
    public interface EventListener{
        void onNewData();
    }

    public static HTMLAppHandler getInstance() {
        return INSTANCE;
    }

    private HTMLAppHandler() {
    }

    /**
     * Runs _init on a pool thread with zero delay; later calls are ignored even if the first run
     * failed.
     */
    public void init(List<? extends Media> list) {
        if (init.compareAndSet(false,true)) {
            PooledExecutors
                    .schedule(new PooledExecutors.ZMFutureTask("HTMLAppHandler.init", 0, TimeUnit.SECONDS, () -> _init(list)));
        }
    }

    /**
     * Returns normally when the media may be shown, and signals otherwise only through the
     * exceptions thrown by validate.
     */
    public void canShow(Media media) throws JSONException, IOException, ExceptionSuit.HTMLValidatorException {
        validate(media);
    }

    /**
     * Media whose URLs carry the same id parameter share one listener queue; if the url can't be
     * read, the listener is filed under "-1".
     */
    public void addEventListener(Media media, EventListener eventListener) {
        String appId = getHTMLAppId(media);

        synchronized (listenerMap) {
            ConcurrentLinkedQueue<EventListener> list = listenerMap.get(appId);

            if (list == null) {
                list = new ConcurrentLinkedQueue<>();
                listenerMap.put(appId, list);
            }

            list.add(eventListener);
        }
    }

    public void removeEventListener(Media media, EventListener eventListener) {
        String appId = getHTMLAppId(media);

        synchronized (listenerMap) {
            ConcurrentLinkedQueue<EventListener> list = listenerMap.get(appId);

            if (list == null) {
                return;
            }

            list.remove(eventListener);

            // Drops the empty queue so that a later add creates a fresh one inside the same lock.
            if(list.isEmpty()) {
                listenerMap.remove(appId);
            }
        }
    }

    /**
     * Iterates the concurrent queue without the lock, so listeners added or removed meanwhile may
     * or may not be called. An exception from one listener stops the rest and reaches the catch in
     * fetchAndWriteDataJson.
     */
    private void notifyEventListener(String appId) {
        ConcurrentLinkedQueue<EventListener> list = listenerMap.get(appId);

        if (list != null) {
            for (EventListener l : list) {
                l.onNewData();
            }
        }
    }

    /**
     * Maps a validator "type" string to its singleton; an unknown type throws an unchecked
     * ZMRuntimeException, which validate lets escape to canShow's caller.
     */
    private HTMLAppValidator getValidator(final String type) {
        HTMLAppValidator ret;

        switch (type) {
            case "data_freshness":
                ret = DataFreshnessValidator.INSTANCE;
                break;
            case "current_time":
                ret = CurrentTimeValidator.INSTANCE;
                break;

            default:
                throw new ExceptionSuit.ZMRuntimeException("Unknown validator type" + type);
        }

        return ret;
    }

    /**
     * Checks in order that conf.ver equals PARSER_VERSION, that the data file exists, and that
     * every entry of conf.validators passes. The first failure throws, so later validators don't
     * run; missing keys throw JSONException. An empty validators array passes once the first two
     * checks hold.
     */
    private void validate(final Media m)
            throws JSONException, RuntimeException, IOException, ExceptionSuit.HTMLValidatorException {
        JSONObject conf = m.getResource().getJSONObject("conf");

        int version = conf.getInt("ver");

        if (version != PARSER_VERSION) {
            throw new ExceptionSuit.HTMLValidatorException(m.getName(), "Version " + version + " not yet supported", true);
        }

        File dataJson = new File(ZMUtil.getHTMLAppDataJsonPath(m));

        if (!dataJson.exists()) {
            throw new ExceptionSuit.HTMLValidatorException(m.getName(), "Media " + m + "not ready", false);
        }

        JSONArray validatorsJson = conf.getJSONArray("validators");

        for (int index = 0; index < validatorsJson.length(); index++) {
            JSONObject o = validatorsJson.getJSONObject(index);
            String type = o.getString("type");

            if (!getValidator(type).isValid(m, o)) {
                throw new ExceptionSuit.HTMLValidatorException(m.getName(), "Didn't satisfy validator " + type, false);
            }
        }
    }

    /**
     * Registers each holder with version 0 before fetching, because the fetchers look up the
     * holder to store their scheduled future; it then records the returned version and subscribes.
     * One exception ends the loop, and the media left unregistered are picked up as new by the
     * next modify event.
     */
    private void _init(List<? extends Media> list) {
        LogHandler.i(TAG, "_init", "Going to init HTMLAppHandler");

        try {
            for (int index = 0; index < list.size(); index++) {
                Media o = list.get(index);
                String appId = getHTMLAppId(o);

                MediaHolder mh = new MediaHolder(o, appId, 0L);

                map.put(o.getId(), mh);

                Fetcher fetcher = getFetcher(o);
                long version = fetcher.fetch(o);

                mh.getListener().updateVersion(version);
                mh.getListener().subscribe();
            }
        } catch (Exception e) {
            LogHandler.e(TAG, "_init", "Exception while init", e);
        } finally {
            // Set even on failure, so later modify events are not deferred forever.
            initComplete = true;

            // Replays a modify event that arrived while init ran; its list was not kept, so the
            // current full media list is loaded instead.
            if (listModified) {
                triggerModified();
            }
        }
    }

    private void triggerModified() {
        // Cleared first; this runs synchronously on the init thread rather than being scheduled.
        listModified = false;

        try {
            LogHandler.i(TAG, "triggerModified", "Got modified event before init complete");
            _onModified(ZMUtil.getAllMediaList());
        } catch (Exception e) {
            LogHandler.e(TAG, "triggerModified", "Exception while process old modified event", e);
        }
    }

    /**
     * Before init completes, the given list is discarded and only a flag is set.
     */
    public void onModified(List<? extends Media> list) {
        if (!initComplete) {
            listModified = true;

            return;
        }

        PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("HTMLAppHandler.onModified", 0, TimeUnit.SECONDS,
                () -> _onModified(list)));
    }

    /**
     * Diffs the list against map by media id: ids only in the list get fresh holders, ids only in
     * map are removed, and ids in both are left untouched even if their conf changed. Example: map
     * {A,B} and list [B,C] give newAddedList [C] and toRemove [A]. The fetchers run before removed
     * entries leave map, because processDelete needs the holder to cancel its future.
     */
    private void _onModified(List<? extends Media> list) {
        Set<String> processed = new HashSet<>();

        List<Media> newAddedList = new ArrayList<>();
        List<String> toRemove = new ArrayList<>();
        boolean foundChange = false;

        for (int index = 0; index < list.size(); index++) {
            Media media = list.get(index);

            if (map.containsKey(media.getId())) {
                processed.add(media.getId());
            } else {
                newAddedList.add(media);
            }
        }

        // Any holder whose id was not seen in the list counts as removed.
        for (MediaHolder mh : map.values()) {
            if (!processed.contains(mh.media.getId())) {
                foundChange = true;
                toRemove.add(mh.media.getId());
            }
        }

        for (Media o : newAddedList) {
            try {
                map.put(o.getId(), new MediaHolder(o, getHTMLAppId(o), 0L));
                LogHandler.i(TAG, "onModified", "Added new " + o);
            } catch (Exception e) {
                LogHandler.e(TAG, "_onModified", "Exception while tyring to put new media " + o, e);
            }

            foundChange = true;
        }

        if(foundChange) {
            notifyFetchers(newAddedList, toRemove);
        }

        // Removal comes after notifyFetchers so that the delete handling could still find each
        // holder.
        for (String mediaId : toRemove) {
            MediaHolder mh = map.remove(mediaId);
            Media m = mh == null ? null : mh.media;

            LogHandler.i(TAG, "onModified", "Removed non-existing " + m);
        }
    }

    /**
     * Reads conf.fetch.type: "poll" and "one_time" map to the shared fetcher instances, and any
     * other type, or any exception while reading the conf, falls back to dummyFetcher, so callers
     * always get a non-null fetcher.
     */
    private Fetcher getFetcher(Media media) {
        try {
            JSONObject conf = media.getResource().getJSONObject("conf");
            JSONObject fetch = conf.getJSONObject("fetch");

            String type = fetch.getString("type");
            Fetcher request;

            switch (type) {
                case "poll":
                    request = pollFetcher;

                    break;
                case "one_time":
                    request = oneTimeFetcher;

                    break;
                default:
                    LogHandler.e(TAG, "getFetcher", "Unknown fetch type" + type + " for media " + media);

                    // Dummy try to fulfil contract silently
                    request = dummyFetcher;
            }

            return request;
        } catch (Exception e) {
            LogHandler.e(TAG, "getFetcher", "!!! Critical !!!\nException while trying to find fetcher for " + media, e);

            return dummyFetcher;
        }
    }

    /**
     * Runs synchronously on the calling thread. For each added media it fetches, stores the
     * returned version in the listener and subscribes; for each removed id it cancels any
     * scheduled fetch through the fetcher chosen from the current conf, then unsubscribes.
     */
    private void notifyFetchers(final List<Media> newAddedList, List<String> toRemove) {
        for (Media media : newAddedList) {
            Fetcher fetcher = getFetcher(media);
            long version = fetcher.fetch(media);
            ChangeListener changeListener = map.get(media.getId()).getListener();

            changeListener.updateVersion(version);
            changeListener.subscribe();
        }

        for (String mediaId : toRemove) {
            MediaHolder mh = map.get(mediaId);

            if(mh == null) {
                LogHandler.e(TAG, "notifyFetchers", "Missing mh for " + mediaId);

                continue;
            }

            Fetcher fetcher = getFetcher(mh.media);

            fetcher.processDelete(mh);
            mh.getListener().unsubscribe();
        }
    }

    /**
     * Returns the "id" query parameter of the resource "url", so a url ending in "?id=42&x=1"
     * yields "42". It returns "-1" when the url key is missing, and what Uri.getQueryParameter
     * gives (null when absent) otherwise.
     */
    private String getHTMLAppId(Media media) {
        try {
            String url = media.getResource().getString("url");
            Uri parse = Uri.parse(url);

            return parse.getQueryParameter("id");
        } catch (JSONException e) {
            LogHandler.e(TAG, "getHTMLAppId", "Unable to get appId for media " + media);

            // Try to carry on
            return "-1";
        }
    }

    /**
     * Downloads the app's JSON, stamps it with the local fetch time, writes it to a ".part" file
     * and renames that over the data file, so the file is replaced in one step rather than written
     * in place. Network, write and rename failures propagate. Listeners are notified only when the
     * response "version" (0 if absent) differs from oldVersion: with old 3, a new 3 notifies
     * nobody and a new 4 does.
     */
    private long fetchAndWriteDataJson(final Media media, long oldVersion)
            throws JSONException, HTTPException, IOException, URISyntaxException {
        String appId = getHTMLAppId(media);
        String dataJsonPath = ZMUtil.getHTMLAppDataJsonPath(media);
        File finalFile = new File(dataJsonPath);
        File tmpFile = new File(finalFile + ".part");
        JSONObject response = ZMIOUtil.getJson(RestURL.getHTMLAppData(appId));

        response.put(LAST_AGENT_FETCH_KEY, System.currentTimeMillis());

        FileUtils.write(tmpFile, response.toString(), StandardCharsets.UTF_8);

        if (!tmpFile.renameTo(finalFile)) {
            throw new IOException("Unable to rename " + dataJsonPath + " to " + finalFile);
        }

        long version = response.optLong(VERSION_KEY, 0);

        if (version != oldVersion) {
            try {
                notifyEventListener(appId);
            } catch (Exception e) {
                LogHandler.e(TAG, "fetchAndWriteDataJson", "Exception while trying to notify change for " + appId, e);
            }
        }

        return version;
    }

    /**
     * Returns (last fetch time, version) from the data file. A missing, unreadable or unparsable
     * file, or one without the fetch key, yields (0, 0), which the poll fetcher treats as overdue.
     */
    private ZMIOUtil.Tuple<Long, Long> getLastFetchAndVersion(File file) {
        if (!file.exists()) {
            return new ZMIOUtil.Tuple<>(0L, 0L);
        }

        try {
            final String versionStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(versionStr);

            return new ZMIOUtil.Tuple<>(json.getLong(LAST_AGENT_FETCH_KEY), json.optLong(VERSION_KEY, 0L));
        } catch (IOException | JSONException e) {
            LogHandler.e(TAG, "getLastAgentFetch", "Exception while trying to read " + file, e);

            // Don't do anything to the caller
            return new ZMIOUtil.Tuple<>(0L, 0L);
        }
    }

    /**
     * Per-media state kept in map: the listener created with the app id, and sessionObj, which
     * holds the ScheduledFuture of the media's next poll or retry so processDelete can cancel it.
     */
    private static class MediaHolder {
        final Media media;
        final ChangeListener listener;
        /**
         * Replaced on every scheduling, so only the latest future is kept.
         */
        Object sessionObj;

        private MediaHolder(final Media media, String appId, long version) {
            this.media = media;
            listener = new ChangeListener(media, appId, version);
        }

        public Object getSessionObj() {
            return sessionObj;
        }

        public void setSessionObj(final Object sessionObj) {
            this.sessionObj = sessionObj;
        }

        public ChangeListener getListener() {
            return listener;
        }
    }

    /**
     * fetch returns the version of the data file it ends up with, which the caller hands to the
     * ChangeListener.
     */
    private interface Fetcher {
        long fetch(final Media media);

        /**
         * Cancels the last stored future with interruption; a null slot means nothing was
         * scheduled.
         */
        default void processDelete(MediaHolder mh) {
            if(mh.getSessionObj() != null) {
                ScheduledFuture s = (ScheduledFuture) mh.getSessionObj();

                LogHandler.i(TAG, "processDelete", "Going to cancel ScheduleFuture " + s);
                ((ScheduledFuture<?>) mh.sessionObj).cancel(true);
            }
        }
    }

    /**
     * Refetches every conf.fetch.interval milliseconds, rescheduling itself after each attempt.
     */
    private class PollFetcher implements Fetcher {
        private final String TAG = PollFetcher.class.getName();

        @Override
        public long fetch(final Media media) {
            LogHandler.i(TAG, "fetch", "Going to fetch " + media);
            return fetchAndSchNext(media);
        }

        /**
         * Fetches only when the interval since the stored fetch time has passed; otherwise it
         * returns the stored version and waits out the remainder. Example: last fetch at 1000,
         * interval 600000 and now 301000 give a wait of 300000 ms with no fetch. After a fetch or
         * a failed fetch the wait is one full interval, and if an exception comes before the
         * interval is read it is 30 minutes.
         */
        private long fetchAndSchNext(final Media media) {
            long fetchIn = -1;
            long version = 0;
            long lastFetch;
            long fetchInterval;
            long now = -1;

            try {
                File f = new File(ZMUtil.getHTMLAppDataJsonPath(media));
                ZMIOUtil.Tuple<Long, Long> t = getLastFetchAndVersion(f);

                lastFetch = t.t1;
                version = t.t2;
                fetchInterval = getFetchInterval(media);
                fetchIn = fetchInterval;
                now = System.currentTimeMillis();

                if (lastFetch + fetchInterval > now) {
                    fetchIn = (lastFetch + fetchInterval) - now;

                    return version;
                }

                version = fetchAndWriteDataJson(media, version);
            } catch (Exception e) {
                LogHandler.e(TAG, "fetch", "Exception while trying to fetch " + media, e);
            } finally {
                // The finally reschedules on every path, including the early return and failures,
                // which keeps the poll chain alive.
                scheduleNext(media, fetchIn);
            }

            return version;
        }

        /**
         * Schedules nothing once the media's holder is gone from map, which ends the chain for
         * removed media; -1 means no interval was computed and becomes 30 minutes.
         */
        private void scheduleNext(final Media media, long next) {
            MediaHolder mh = map.get(media.getId());

            if (mh == null) {
                LogHandler.e(TAG, "scheduleNext", "MediaHolder for " + media + " is missing. So not scheduling");

                return;
            }

            if (next == -1) {
                next = TimeUnit.MINUTES.toMillis(30);
            }

            ScheduledFuture<?> future = PooledExecutors
                    .schedule(new PooledExecutors.ZMFutureTask(media.getName() + "FetchTask", next, TimeUnit.MILLISECONDS,
                            () -> fetchAndSchNext(media)));

            mh.setSessionObj(future);

            LogHandler.i(TAG, "scheduleNext", "Scheduled " + future + " at " + next);
        }

        /**
         * The interval is read in milliseconds; a missing or non-numeric value falls back to 30
         * minutes.
         */
        private long getFetchInterval(final Media media) {
            long ret;

            try {
                JSONObject conf = media.getResource().getJSONObject("conf");
                JSONObject fetch = conf.getJSONObject("fetch");

                ret = fetch.getLong("interval");
            } catch (JSONException e) {
                LogHandler.e(TAG, "getFetchInterval", "Exception while trying to compute fetchInterval", e);

                ret = TimeUnit.MINUTES.toMillis(30);
            }

            return ret;
        }
    }

    /**
     * Fetches only when no data file exists yet, retrying every 10 minutes after each failure.
     */
    private class OneTimeFetcher implements Fetcher {

        @Override
        public long fetch(final Media media) {
            LogHandler.i(TAG, "fetch", "Going to fetch " + media);
            return fetchOnce(media);
        }

        /**
         * With an existing file it returns the stored version without network access; with none it
         * fetches against old version 0. On failure it schedules a retry and returns 0.
         */
        private long fetchOnce(final Media media) {
            try {
                File f = new File(ZMUtil.getHTMLAppDataJsonPath(media));

                if (!f.exists()) {
                    return fetchAndWriteDataJson(media, 0);
                }

                ZMIOUtil.Tuple<Long, Long> t = getLastFetchAndVersion(f);

                return t.t2;
            } catch (Exception e) {
                LogHandler.e(TAG, "fetchOnce", "Exception while trying to fetch " + media, e);
                schRetry(media);
            }

            return 0;
        }

        /**
         * Like scheduleNext, it stores the future in the holder so processDelete can cancel it,
         * and it schedules nothing once the holder has been removed.
         */
        private void schRetry(final Media media) {
            MediaHolder mh = map.get(media.getId());

            if (mh == null) {
                LogHandler.e(TAG, "scheduleNext", "MediaHolder for " + media + " is missing. So not scheduling");

                return;
            }

            ScheduledFuture<?> future = PooledExecutors
                    .schedule(new PooledExecutors.ZMFutureTask(media.getName() + "RetryTask", 10, TimeUnit.MINUTES, () -> fetchOnce(media)));

            mh.setSessionObj(future);

            LogHandler.i(TAG, "schRetry", "Scheduled " + future + " after 10 min");
        }
    }

    /**
     * Used for unknown fetch types and unreadable conf; it fetches nothing, reports version 0 and
     * has no schedule to cancel.
     */
    private static class DummyFetcher implements Fetcher {
        @Override
        public long fetch(final Media media) {
            // Do nothing
            return 0;
        }

        @Override
        public void processDelete(final MediaHolder mh) {
            // Do nothing
        }
    }

    /**
     * Push subscription for one media on its app id. Each success callback refetches the data on a
     * pool thread and keeps the latest version, which is also supplied to the notification service
     * through getVersion.
     */
    private static class ChangeListener {
        private final Media media;
        private final String appId;
        private long version;
        /**
         * Once unsubscribe sets this, subscribe and its scheduled retries no longer subscribe
         * again.
         */
        private volatile boolean unsubscribed;

        private ChangeListener(Media media, String appId, long version) {
            this.media = media;
            this.appId = appId;
            this.version = version;
        }

        private void updateVersion(long version) {
            this.version = version;
        }

        public void subscribe() {
            if(unsubscribed) {
                LogHandler.e(TAG, "subscribe", "Already unsubscribed");

                return;
            }
            HTMLAppNotification.getInstance()
                    .subscribe(appId, r -> {
                        // A successful response triggers an immediate refetch; the new version
                        // replaces the stored one, so the next refetch compares against it.
                        if (r.isSuccess()) {
                            PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("forceFetch", 0, TimeUnit.SECONDS, () -> {
                                try {
                                    version = HTMLAppHandler.getInstance().fetchAndWriteDataJson(media, version);
                                } catch (Exception e) {
                                    LogHandler.e(TAG, "subscribe", "Unknown Exception for " + media, e);
                                }
                            }));
                        } else {
                            // Only this exact response text schedules another subscribe after 3
                            // minutes, and that retry checks unsubscribed first; any other failure
                            // is logged and the subscription is given up.
                            if (r.getResp().equals("PLEASE TRY AFTER SOME TIME")) {
                                PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("retrySubscribe", 3, TimeUnit.MINUTES,
                                        this::subscribe));
                            } else {
                                LogHandler.e(TAG, "subscribe", "Got failure subscription response " + r.getResp() + " for " + media);
                            }
                        }
                    }, this::getVersion);
        }

        /**
         * The flag is set before the service call, so pending subscribe retries see it.
         */
        public void unsubscribe() {
            unsubscribed = true;

            HTMLAppNotification.getInstance().unsubscribe(appId, r -> {
               if(!r.isSuccess()) {
                   LogHandler.e(TAG, "unsubscribe", "failure result " + r + " while deRegistering HTMLApp " + media);
               }
            });
        }

        /**
         * Supplied as the version source to the notification service.
         */
        private String getVersion() {
            return Long.toString(version);
        }
    }

    /**
     * Passes when the stored fetch time plus the validator's "value" in milliseconds is not
     * earlier than now: fetched at 1000 with value 5000, it passes until 6000. A missing file or
     * fetch key throws instead of returning false.
     */
    private static class DataFreshnessValidator implements HTMLAppValidator {
        private static final DataFreshnessValidator INSTANCE = new DataFreshnessValidator();

        @Override
        public boolean isValid(final Media media, final JSONObject arg)
                throws JSONException, IOException {
            String dataJson = ZMUtil.getHTMLAppDataJsonPath(media);
            long lastFetch;

            try (FileInputStream fis = new FileInputStream(dataJson)) {
                final String dataString = IOUtils.toString(fis, StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(dataString);

                lastFetch = json.getLong(LAST_AGENT_FETCH_KEY);
            }

            long time = System.currentTimeMillis();
            // Never valid while the clock is not past this fixed point in time
            if(time <= 1777721589092L) {
                return false;
            }

            return (lastFetch + arg.getLong("value")) >= System.currentTimeMillis();
        }
    }

    /**
     * Ignores its arguments and passes only once the clock is past the same fixed millisecond
     * value that DataFreshnessValidator checks.
     */
    private static class CurrentTimeValidator implements HTMLAppValidator {
        private static final CurrentTimeValidator INSTANCE = new CurrentTimeValidator();

        @Override
        public boolean isValid(final Media media, JSONObject arg) {
            long currentTime = System.currentTimeMillis();

            return currentTime > 1777721589092L;
        }
    }
}
