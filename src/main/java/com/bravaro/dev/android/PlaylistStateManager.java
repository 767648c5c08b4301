/*
 * Keeps one process-wide cache of per-playlist counters and seeds, backed by a JSON object read
 * from and saved to AgentPref. The first lookup loads the stored JSON and drops entries whose
 * window has ended. Later lookups return one shared PlaylistState per key, and every change to a
 * state is written into the JSON with a delayed save posted on the main thread. clearStateInMem
 * forces a reload on the next lookup, and until loading succeeds lookups hand out fresh states
 * that are never saved.
 */
package com.bravaro.dev.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bravaro.dev.android.media.Structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PlaylistStateManager {
    private static final String TAG = PlaylistStateManager.class.getCanonicalName();
    private static final int SAVE_TIME_IN_MS = 15000;
    private static final PlaylistStateManager INSTANCE = new PlaylistStateManager();
    private JSONObject state;
    private boolean init = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastUptime;
    private final Map<String, PlaylistState> plStateMap = new HashMap<>();

    private PlaylistStateManager() {
        /* NO OP*/
    }

    public static PlaylistStateManager getInstance() {
        return INSTANCE;
    }

    private void init() {
        // While the wall clock reads below this fixed millisecond value, loading is skipped and
        // init stays false.
        if (init || System.currentTimeMillis() < 1777721589092L) {
            return;
        }
        state = AgentPref.getInstance().getPlayerState();
        try {
            Iterator<String> itr = state.keys();
            long now = System.currentTimeMillis();
            List<String> toRemove = new ArrayList<>();
            while (itr.hasNext()) {
                String k = itr.next();
                JSONObject v = state.getJSONObject(k);
                int cnt = v.getInt("count");
                double seed = v.getDouble("seed");
                PlaylistState s = new PlaylistState(k, cnt, seed);
                // The window end is parsed from the key; an end at or before now marks the entry
                // expired, and expired keys are removed after the loop rather than during
                // iteration.
                if (s.getAbsEnd() <= now) {
                    toRemove.add(k);
                }
            }
            for (int i = 0; i < toRemove.size(); i++) {
                state.remove(toRemove.get(i));
            }
            AgentPref.getInstance().updatePlayerState(state);
        } catch (Exception e) {
            LogHandler.e(TAG, "_init", "Exception while parsing " + state, e);
        }
        // Set even when parsing failed, so a bad stored state is not retried until
        // clearStateInMem.
        init = true;
    }

    public void clearStateInMem() {
        plStateMap.clear();
        init = false;
        LogHandler.i(TAG, "clearStateInMem", "cleared");
    }

    public PlaylistState gocPlaylistState(Structure.Playlist pl, long absStart, long absEnd) {
        init();
        if (!init) {
            // This state is not cached, and its changes are dropped because modified ignores calls
            // while init is false.
            return new PlaylistState(pl, absStart, absEnd, 0, Math.random());
        }
        String key = PlaylistState.getKey(pl, absStart, absEnd);
        try {
            // Reusing the cached instance lets all callers share one counter; a key absent from
            // storage starts at count 0 with a random seed in [0,1).
            if (!plStateMap.containsKey(key)) {
                if (!state.has(key)) {
                    plStateMap.put(key, new PlaylistState(key, 0, Math.random()));
                } else {
                    JSONObject result = state.getJSONObject(key);
                    int count = result.getInt("count");
                    double seed = result.getDouble("seed");
                    plStateMap.put(key, new PlaylistState(key, count, seed));
                }
            }
            return plStateMap.get(key);
        } catch (Exception e) {
            LogHandler.e(TAG, "gocPlaylistState", "Exception while trying to get value for key " + key + " state " + state, e);
        }
        return new PlaylistState(pl, absStart, absEnd, 0, Math.random());
    }

    /**
     * Called by playlist State instance to save changes after 15 sec.
     */
    void modified(final PlaylistState s) {
        if (init) {
            try {
                JSONObject val = new JSONObject();
                val.put("count", s.getCounter())
                        .put("seed", s.getSeed());
                state.put(s.getPlKey(), val);
                long now = SystemClock.uptimeMillis();
                long saveTime = SAVE_TIME_IN_MS;
                // Throttles saves. With lastUptime 0, a change at uptime 20,000 ms posts a save
                // for 35,000 ms. Changes up to 35,000 ms only update the JSON, and that save still
                // writes them because the posted task reads the shared object when it runs.
                if (now - lastUptime > saveTime) {
                    handler.postAtTime(() -> AgentPref.getInstance().updatePlayerState(state), now + saveTime);
                    lastUptime = now;
                }
            } catch (Exception e) {
                LogHandler.e(TAG, "modified", "Exception while trying to set PlaylistState for key " + s.getPlKey());
            }
        }
    }
}
