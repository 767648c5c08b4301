/*
 * Tracks per-media playback duration and last fetch time within hourly time blocks, keeping one
 * in-memory VASTMediaState per id and persisting the counters in a JSON object held by AgentPref.
 * gocState returns the cached state or builds it from the persisted JSON for the current hour key.
 * incDuration adds time and calls persist, which runs _persist on the main thread. When the hour
 * key changes, _persist zeroes the duration and getMState replaces the JSON state with one holding
 * only the new block. Fetch-scheduling flags live only in memory and are never persisted.
 */
package com.bravaro.dev.android.vast;

import android.os.Looper;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.util.PooledExecutors;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class VASTMediaStateManager {
    private static final String TAG = VASTMediaStateManager.class.getName();

    /**
     * Starts from the JSON saved by AgentPref; getMState may swap it for a fresh object when the
     * hour key changes, and _persist writes whatever object is current back.
     */
    private JSONObject state = AgentPref.getInstance().getVASTState();
    /**
     * In-memory states by media id; gocState creates each entry once and nothing here removes
     * entries, so the same object keeps counting across hour changes.
     */
    private final Map<String, VASTMediaState> map = new HashMap<>();

    private VASTMediaStateManager() {
    }

    public static VASTMediaStateManager getInstance() {
        return Inner.INSTANCE;
    }

    /**
     * Builds the hour key in the display's time zone as year-month-day-hour; Calendar.MONTH is
     * zero-based, so 20:00 on the fifth day of the third month gives year-2-5-20.
     */
    String getTimeBlockKey(long millisInUtc) {
        Calendar cal = Calendar.getInstance(Display.getDisplay().getTz());
        cal.setTimeInMillis(millisInUtc);

        StringBuilder res = new StringBuilder();
        res.append(cal.get(Calendar.YEAR)).append("-");
        res.append(cal.get(Calendar.MONTH)).append("-");
        res.append(cal.get(Calendar.DAY_OF_MONTH)).append("-");
        res.append(cal.get(Calendar.HOUR_OF_DAY));
        // Calendar.HOUR  If we set the Calendar.HOUR here hour will be in 12 hours format. if the display is at 20:00
        // Then this will clash with an entry having time 08:00 and both time block key will be same.

        return res.toString();
    }

    private JSONObject getMState(String id, String tb) throws JSONException {
        JSONObject tbObject;
        // A missing key means a new hour: the whole state is replaced by an object holding only
        // this block, dropping every earlier hour's entries.
        if (!state.has(tb)) {
            state = new JSONObject();
            tbObject = new JSONObject();
            state.put(tb, tbObject);
        } else {
            tbObject = state.getJSONObject(tb);
        }

        // A first-seen id gets zeroed counters inserted into the live state; nothing reaches
        // storage until _persist calls updateVASTState.
        if (!tbObject.has(id)) {
            JSONObject mObject = new JSONObject()
                    .put("duration", 0)
                    .put("lastFetch", 0);

            tbObject.put(id, mObject);

            return mObject;
        }

        return tbObject.getJSONObject(id);
    }

    public VASTMediaState gocState(String id) throws JSONException {
        long now = System.currentTimeMillis();
        String tb = getTimeBlockKey(now);

        // Only the first call per id reads persisted values; later calls return the cached object
        // even after the hour changes, because rollover is handled in _persist.
        VASTMediaState res = map.get(id);

        if (res == null) {
            JSONObject mPersistedState = getMState(id, tb);
            res = new VASTMediaState(id,
                    mPersistedState.getInt("duration"),
                    mPersistedState.getLong("lastFetch"),
                    tb);

            map.put(id, res);
        }

        return res;
    }

    private void _persist(VASTMediaState vastMediaState) {
        try {
            String tb = getTimeBlockKey(System.currentTimeMillis());
            // If the hour has moved since the state was loaded or last saved, updateTimeBlock
            // zeroes the in-memory duration before it is written under the new key.
            if (!tb.equals(vastMediaState.timeBlock)) {
                vastMediaState.updateTimeBlock(tb);
            }

            getMState(vastMediaState.getId(), tb)
                    .put("duration", vastMediaState.getDuration())
                    .put("lastFetch", vastMediaState.getLastFetch());

            // The whole JSON object, with every id of the current block, is written on each save.
            AgentPref.getInstance().updateVASTState(state);
        } catch (Exception ex) {
            // Failures are only logged, so the in-memory counters can run ahead of what is stored.
            LogHandler.e(TAG, "_persist", "Exception while persisting state", ex);
        }
    }

    void clearAllSchState() {
        // Drops every pending schedule flag and time but keeps lastFetch, so the interval check in
        // casSchForFetch still applies.
        map.values().forEach(vSt -> vSt.clearSchForFetch(false));
    }

    void persist(VASTMediaState vastMediaState) {
        // _persist runs directly when already on the main thread; from any other thread it is
        // handed to PooledExecutors.runInUIThread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            _persist(vastMediaState);
        } else {
            PooledExecutors.runInUIThread(() -> _persist(vastMediaState));
        }
    }

    /**
     * Holder idiom: the instance, and its read of AgentPref, is created on the first getInstance
     * call.
     */
    private static class Inner {
        private static final VASTMediaStateManager INSTANCE = new VASTMediaStateManager();
    }

    public static class VASTMediaState {
        private final String id;
        private final AtomicLong duration;
        private final AtomicBoolean scheduledFetch;
        private volatile long lastFetch;
        private volatile long scheduledFetchAt;
        private volatile String timeBlock;

        private VASTMediaState(String iD, int duration, long lastFetch, String tb) {
            id = iD;
            this.duration = new AtomicLong(duration);
            scheduledFetch = new AtomicBoolean(false);
            this.lastFetch = lastFetch;
            scheduledFetchAt = 0;
            timeBlock = tb;
        }

        public String getId() {
            return id;
        }

        public long getDuration() {
            return duration.get();
        }

        private void updateTimeBlock(String tb) {
            timeBlock = tb;
            duration.set(0);
        }

        public void setScheduledFetchAt(long v) {
            scheduledFetchAt = v;
        }

        public long getScheduledFetchAt() {
            return scheduledFetchAt;
        }

        /**
         * True when now plus duration lands in the stored hour key: with stored hour 14, a call at
         * 14:50 with 15 minutes ahead reaches 15:05, so it returns false.
         */
        public boolean inSameTimeBlockAfter(long duration) {
            String tb = getInstance().getTimeBlockKey(System.currentTimeMillis() + duration);
            return tb.equals(timeBlock);
        }

        public long getLastFetch() {
            return lastFetch;
        }

        public boolean isScheduleForFetch() {
            return scheduledFetch.get();
        }

        /**
         * Refuses while the interval since lastFetch has not passed: lastFetch 1000, fetchDuration
         * 500 and now 1400 give false; at 1600 only one caller wins the flag until
         * clearSchForFetch resets it.
         */
        public boolean casSchForFetch(int fetchDuration) {
            if (lastFetch + fetchDuration >= System.currentTimeMillis())
                return false;

            return scheduledFetch.compareAndSet(false, true);
        }

        public void clearSchForFetch(boolean resetLastFetch) {
            scheduledFetch.set(false);
            scheduledFetchAt = 0;
            // Passing true stamps lastFetch with the current time, starting a new interval for
            // casSchForFetch.
            if (resetLastFetch)
                lastFetch = System.currentTimeMillis();
        }

        /**
         * Every increment triggers a save of the whole JSON state through persist.
         */
        void incDuration(long d) {
            duration.addAndGet(d);
            getInstance().persist(this);
        }
    }
}
