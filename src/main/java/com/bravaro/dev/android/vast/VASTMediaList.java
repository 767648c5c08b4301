/*
 * Holds the media parsed from one VAST response and hands them out one at a time as playable
 * wrappers. Each wrapper reports back through onPlayedOne. Once every media has been handed out,
 * the next report ends the list: the summed play time is added to the shared state and, unless
 * that play was skipped, the impression URL is called on the background handler.
 */
package com.bravaro.dev.android.vast;

import android.net.Uri;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.util.List;

import org.json.JSONException;

public class VASTMediaList {
    private static final String TAG = VASTMediaList.class.getName();
    private final String mId;
    private final String adSystem;
    private final long fetchTime;
    private final List<Structure.VASTMedia> list;
    private final String impressionUrl;
    private final String adServingId;
    private final String adTitle;
    private final long sequence;
    private final VASTMediaStateManager.VASTMediaState vmState;
    private final int totalDuration;
    private int cIndex;
    private long totalDurationComInMs;
    private boolean endReached;
    private MediaWrapper mw;

    public VASTMediaList(String mId, String adSystem, List<Structure.VASTMedia> list, String impressionUrl, String adServingId, String adTitle, long sequence, VASTMediaStateManager.VASTMediaState vmState) {
        this.mId = mId;
        this.adSystem = adSystem;
        // The handler's buffer expires the list CACHE_INTERVAL after this construction time.
        this.fetchTime = System.currentTimeMillis();
        this.sequence = sequence;
        this.list = list;
        this.impressionUrl = impressionUrl;
        this.adServingId = adServingId;
        this.adTitle = adTitle;
        this.vmState = vmState;
        this.cIndex = 0;
        // Sums the per-media durations, which the parser gives in whole seconds.
        int sum = 0;
        for (Structure.VASTMedia vastMedia : list) {
            sum += vastMedia.duration();
        }

        this.totalDuration = sum;
        totalDurationComInMs = 0;
        this.endReached = false;
    }

    public String getMId() {
        return mId;
    }

    public long getFetchTime() {
        return fetchTime;
    }

    public long getSequence() {
        return sequence;
    }

    /**
     * Must be set before getNext, since each wrapper is built from it; the handler sets it before
     * buffering.
     */
    void setMediaWrapper(MediaWrapper mw) {
        this.mw = mw;
    }

    public MediaWrapper getNext() throws JSONException {
        // cIndex only grows, so each media is handed out once, with null after the last.
        Structure.VASTMedia vastMedia = (cIndex < this.list.size()) ? this.list.get(cIndex++) : null;
        if (null == vastMedia) return null;
        return MediaWrapper.createVASTMedia(mw, vastMedia, this::onPlayedOne);
    }

    public boolean endReached() {
        // True once the last media has been handed out, not when it finishes, so with two media
        // any report after the second getNext ends the list.
        return cIndex >= this.list.size();
    }

    public void onPlayedOne(boolean skipped, long playedInMs, long current) {
        totalDurationComInMs += playedInMs;
        if (endReached()) {
            end(skipped, current);
        }
    }

    private void end(boolean skipped, long current) {
        // The flag is set before the skipped check, so a skipped final play ends the list for good
        // with no impression and no duration added.
        if (endReached) return;

        endReached = true;
        if (skipped) return;
        PooledExecutors.getNonUiHandler().post(() -> {
            try {
                ZMIOUtil.getString(Uri.parse(impressionUrl));
            } catch (Exception e) {
                LogHandler.e(TAG, "end", String.format("Exception while updating impression for adTitle %s mId %s adServingId %s", adTitle, vmState.getId(), adServingId));
            }
        });

        // Runs on the caller's thread, while the impression request runs later on the handler.
        vmState.incDuration(totalDurationComInMs);
    }
}
