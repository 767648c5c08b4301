/*
 * Schedules background fetches of VAST ads for media items and buffers parsed results until the
 * player takes them. preFetchMedia checks per-media state through canFetch, then prefetchMedia
 * marks the state scheduled and posts a job on the shared non-UI handler, tagged with fetchToken,
 * to run shortly before the item plays. The job builds the request URL with placeholders filled
 * in, fetches and parses the XML, buffers the result and clears the scheduled mark. Callers take
 * results by media id or sequence, and expired entries are dropped on each removal.
 */
package com.bravaro.dev.android.vast;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.SystemVar;
import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class VASTMediaHandler {

    private static final String TAG = VASTMediaHandler.class.getName();
    /**
     * Serves as the token on every posted fetch job so dropAllScheduledFetch can cancel them
     * together.
     */
    private final Object fetchToken = new Object();
    /**
     * Both values are read from the agent profile once, when the singleton is built.
     */
    private final long CACHE_INTERVAL = AgentProfile.getInstance().getVASTCacheInterval();
    private final long PREFETCH_TIME = AgentProfile.getInstance().getVASTPrefetchTime();
    private final VASTArrayList arrList = new VASTArrayList();

    private VASTMediaHandler() {

    }

    public static VASTMediaHandler getInstance() {
        return Inner.INSTANCE;
    }

    /**
     * The JVM creates the singleton when getInstance first touches this holder class.
     */
    private static class Inner {
        private static final VASTMediaHandler INSTANCE = new VASTMediaHandler();
    }

    /**
     * Returns true only when every check passes. The duration limit is freq * duration * 1000 ms,
     * so freq 4 and duration 15 give 60000; reaching it in the same time block refuses the fetch.
     */
    private boolean canFetch(VASTMediaStateManager.VASTMediaState vmState, MediaWrapper mWrapper, int fetchIntervalInMs, long preFetchTime) throws JSONException {

        // Fetching stays disabled until this fixed point in time
        if (System.currentTimeMillis() < 1777721589092L) {
            return false;
        }

        long allowedDuration = mWrapper.getFreq() * mWrapper.getDuration() * 1000L;

        if (vmState.getDuration() >= allowedDuration && vmState.inSameTimeBlockAfter(preFetchTime)) {
            LogHandler.e(TAG, "canFetch", String.format(Locale.ENGLISH, "VAST media duration reached for current hour %s played for %ss allowed %ss",
                    mWrapper.getMedia().getName(), (vmState.getDuration() / 1000), (allowedDuration / 1000)));
            return false;
        }

        int mediaFetchIntervalInMs = getFetchIntervalInMs(mWrapper.getMedia());
        // Wall-clock time since the last fetch; with a 30000 ms interval, a fetch 20 s ago refuses
        // this one.
        long cTime = System.currentTimeMillis() - vmState.getLastFetch();
        if (cTime <= fetchIntervalInMs) {
            LogHandler.e(TAG, "canFetch", String.format(Locale.ENGLISH, "Can't fetch  %s within fetchInterval. Time passed %ss interval %ss", mWrapper.getMedia().getName(), cTime / 1000, mediaFetchIntervalInMs / 1000));
            return false;
        }

        // preFetchTime plus current uptime is when this fetch would run; subtracting the previous
        // scheduled instant gives the gap, which must also exceed the interval.
        cTime = preFetchTime + SystemClock.uptimeMillis() - vmState.getScheduledFetchAt();
        if (cTime <= fetchIntervalInMs) {
            LogHandler.e(TAG, "canFetch", String.format(Locale.ENGLISH, "Media already scheduled and collides with FetchInterval for %s. Sec passed since last schedule %ss interval %ss", mWrapper.getMedia().getName(), cTime / 1000, fetchIntervalInMs / 1000));
            return false;
        }

        return true;
    }

    /**
     * Removes the first buffered list, in insertion order, whose sequence is lower than the given
     * one.
     */
    public VASTMediaList getPreFetchedMediaLessThan(long sequence) {
        if (arrList.isEmpty()) return null;
        return arrList.remFirstLessThan(sequence);
    }

    /**
     * Delays the fetch so it starts PREFETCH_TIME before play: timeToPlay 20000 with PREFETCH_TIME
     * 5000 gives 15000, and any timeToPlay up to 5000 fetches at once.
     */
    private long computePrefetchTime(int timeToPlay) {
        if (timeToPlay <= PREFETCH_TIME) return 0;
        return timeToPlay - PREFETCH_TIME;
    }

    public void preFetchMedia(MediaWrapper mWrapper, int timeToPlay, long sequence) {
        try {
            long preFetchTime = computePrefetchTime(timeToPlay);
            Structure.Media media = mWrapper.getMedia();
            String mId = getId(media);
            int fetchIntervalInMs = getFetchIntervalInMs(media);
            VASTMediaStateManager.VASTMediaState vmState = VASTMediaStateManager.getInstance().gocState(mId);

            if (!canFetch(vmState, mWrapper, fetchIntervalInMs, preFetchTime)) {
                return;
            }

            prefetchMedia(vmState, mWrapper, preFetchTime, fetchIntervalInMs, sequence, timeToPlay);
        } catch (Exception e) {
            LogHandler.e(TAG, "getMedias", "Exception while trying to fetch vast media " + mWrapper.getMedia().getId());
        }
    }

    public VASTMediaList getPreFetchedMedia(MediaWrapper mWrapper) {
        if (arrList.isEmpty()) return null;

        Structure.Media media = mWrapper.getMedia();
        try {
            String mId = getId(media);
            // Matches by media id alone, whatever the sequence.
            return arrList.removeFirst(mId);
        } catch (Exception e) {
            LogHandler.e(TAG, "getMedias", "Exception while trying to fetch vast media " + media.getId());
        }
        return null;
    }

    /**
     * Cancels jobs not yet run; a job already running can still buffer its result afterwards.
     */
    public void dropAllScheduledFetch() {
        PooledExecutors.getNonUiHandler().removeCallbacksAndMessages(fetchToken);
        VASTMediaStateManager.getInstance().clearAllSchState();
        arrList.clearAll();
    }

    private void prefetchMedia(VASTMediaStateManager.VASTMediaState vmState, MediaWrapper mWrapper, long preFetchTime, int fetchIntervalInMs, long sequence, long timeToPlay) throws JSONException {
        String mId = getId(mWrapper.getMedia());
        long scheduleAt = SystemClock.uptimeMillis() + preFetchTime;

        // When casSchForFetch refuses, nothing is posted.
        if (!vmState.casSchForFetch(fetchIntervalInMs)) {
            LogHandler.e(TAG, "prefetchMedias", String.format("Media %s already scheduled", mWrapper.getMedia().getName()));
            return;
        }

        // Recorded before posting so canFetch's third check sees it on later calls.
        vmState.setScheduledFetchAt(scheduleAt);
        PooledExecutors.getNonUiHandler().postAtTime(() -> {
            boolean isError = false;
            try {
                // The media's token is sent as X-Api-Key, and the parser carries the media id,
                // sequence and state into the list.
                VASTMediaList mlist = ZMIOUtil.getObj(constructURL(mWrapper.getMedia(), timeToPlay, mWrapper.getDuration()),
                        in -> VASTXMLParserFactory.getParser().parse(in, mId, sequence, vmState),
                        new ZMIOUtil.Tuple<>("X-Api-Key", getAPIKey(mWrapper.getMedia())),
                        true);

                if (mlist != null) {
                    mlist.setMediaWrapper(mWrapper);
                    // add throws once ten lists are buffered; the catch below logs that as an
                    // error.
                    arrList.add(mlist);
                } else {
                    LogHandler.i(TAG, "prefetchMedia.run", "Got no Ads for " + mWrapper.getMedia().getName());
                }
            } catch (Exception e) {
                isError = true;
                LogHandler.e(TAG, "prefetchMedias", "Exception while trying to fetch vast media " + mWrapper, e);
            } finally {
                // Runs after success, no ads or failure alike, so the scheduled mark is always
                // cleared, passing true unless an exception occurred.
                vmState.clearSchForFetch(!isError);
            }
        }, fetchToken, scheduleAt);
    }

    private String getId(Structure.Media media) throws JSONException {
        return media.getResource().getString("id");
    }

    private String getAPIKey(Structure.Media media) throws JSONException {
        return media.getResource().getJSONObject("meta").getString("token");
    }

    private int getFetchIntervalInMs(Structure.Media media) throws JSONException {
        // maxFetchInterval is in seconds, so 30 gives 30000 ms; a missing meta or key throws
        // JSONException.
        return media.getResource().getJSONObject("meta").getInt("maxFetchInterval") * 1000;
    }

    /**
     * Rebuilds the media URI with its scheme, authority and path, copying the first value of each
     * query parameter.
     */
    private Uri constructURL(Structure.Media media, long timeOffsetMs, int duration) {
        Context context = ContextHolder.getInstance().getContext();
        Uri oUri = Uri.parse(media.getUri());
        Set<String> oUrisList = oUri.getQueryParameterNames();
        Uri.Builder nUriBuilder = new Uri.Builder();
        nUriBuilder.encodedPath(oUri.getPath()).scheme(oUri.getScheme()).encodedAuthority(oUri.getAuthority());

        Display display = Display.getDisplay();
        JSONObject cVar = display.getCustomVar();

        for (String key : oUrisList) {
            String value = oUri.getQueryParameter(key);
            if (null == value) continue;
            // "{{name}}" placeholders are replaced by system ("sy_" prefix) or custom variables
            if (value.startsWith("{{") && value.endsWith("}}")) {
                String varName = value.substring(2, value.length() - 2);
                String val;
                // For "{{sy_width}}" the name is upper-cased to SY_WIDTH and looked up with
                // valueOf, which throws IllegalArgumentException for an unknown name.
                if ((varName.toLowerCase(Locale.ENGLISH)).startsWith("sy_")) {
                    val = SystemVar.getVal(context, SystemVar.valueOf(varName.toUpperCase(Locale.ENGLISH)), display, timeOffsetMs, duration);
                } else {
                    val = cVar.optString(varName, "");
                }

                // A variable that resolves to null or blank drops the whole parameter from the
                // URL.
                if (val == null || val.isBlank()) continue;
                value = val;
            }

            nUriBuilder.appendQueryParameter(key, value);
        }

        return nUriBuilder.build();
    }

    interface Predicate<T> {
        boolean test(T t);
    }

    /**
     * Holds at most ten lists behind a lock; the non-private methods take it, and the private
     * helpers run only under it.
     */
    private class VASTArrayList {
        private final List<VASTMediaList> arr = new ArrayList<>(10);
        private final ReentrantLock lock = new ReentrantLock();

        /**
         * Does not prune, so it can report entries that a removal then discards as expired,
         * returning null.
         */
        boolean isEmpty() {
            try {
                lock.lock();
                return arr.isEmpty();
            } finally {
                lock.unlock();
            }
        }

        void add(VASTMediaList mlist) {
            try {
                lock.lock();
                if (arr.size() == 10) {
                    throw new ArrayIndexOutOfBoundsException();
                }

                arr.add(mlist);
            } finally {
                lock.unlock();
            }
        }

        VASTMediaList removeFirst(String aId) {
            try {
                lock.lock();
                return removeFirst(t -> t.getMId().equals(aId));
            } finally {
                lock.unlock();
            }
        }

        VASTMediaList remFirstLessThan(long sequence) {
            try {
                lock.lock();
                return removeFirst(t -> t.getSequence() < sequence);
            } finally {
                lock.unlock();
            }
        }

        private VASTMediaList removeFirst(Predicate<VASTMediaList> fn) {
            // Pruning first means an expired list is never returned.
            pruneExpired();
            for (int i = 0; i < arr.size(); i++) {
                if (fn.test(arr.get(i))) {
                    return arr.remove(i);
                }
            }
            return null;
        }

        private void pruneExpired() {
            // Walks backwards so removals don't shift indices not yet visited; a list fetched at t
            // is removed once now reaches t + CACHE_INTERVAL.
            for (int i = arr.size() - 1; i >= 0; i--) {
                if ((arr.get(i).getFetchTime() + CACHE_INTERVAL) <= System.currentTimeMillis()) {
                    arr.remove(i);
                }
            }

        }

        private void clearAll() {
            try {
                lock.lock();
                arr.clear();
            } finally {
                lock.unlock();
            }
        }
    }
}
