/*
 * Cycles through a fixed array of layout media and wraps each playable entry in a MediaWrapper for
 * the caller's holder. getNext skips entries whose canPlay is false, wraps to the start at the end
 * of the array and calls the OnComplete callback at each wrap. A lone FEEDS or TICKER entry counts
 * as a single-media ticker, which fires the callback on every call instead. The interrupt, lookup
 * and state-copy methods of MediaAgent do nothing here and report false, and there is no welcome
 * media.
 */
package com.bravaro.dev.android.schedule;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.media.FeedsHandler;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

class LayoutMediaAgent implements MediaAgent{
    private static final String TAG = LayoutMediaAgent.class.getName();
    private final Structure.LMedia[] lmArray;
    private final String plName;
    private final String vdName;
    private final String channelName;
    /**
     * Position of the next entry to hand out; it may equal lmArray.length until getNext wraps it
     * back to 0.
     */
    private int index = 0;
    private final boolean isSingleMediaTicker;
    private final boolean mStretch;
    private final boolean mute;
    private final MediaAgentFactory.OnComplete onComplete;

    LayoutMediaAgent(Structure.LMedia[] lmArray, String plName, String vdName, String channelName, boolean mStretch,
                     boolean mute, boolean showFeedAsTicker, MediaAgentFactory.OnComplete onComplete ) {
        this.lmArray = lmArray;
        this.plName = plName;
        this.vdName = vdName;
        this.channelName = channelName;

        this.mStretch = mStretch;
        this.mute = mute;

        this.onComplete = onComplete;
        isSingleMediaTicker = isSingleMediaTicker(showFeedAsTicker);
    }

    private void incPointerBasedOnStartEnd() {
        while (this.index < lmArray.length && !lmArray[index].canPlay()) {
            this.index++;
        }
    }

    /**
     * True only for a one-entry array of type TICKER, or of type FEEDS when showFeedAsTicker is
     * set and the feed parses as RSS or RSS_TICKER. If the feed info cannot be parsed, the
     * exception is logged and the method still returns true.
     */
    private boolean isSingleMediaTicker(boolean showFeedAsTicker) {
        if(lmArray.length != 1) {
            return false;
        }
        Structure.MediaType mediaType = lmArray[0].getType();
        if( mediaType != Structure.MediaType.FEEDS && mediaType != Structure.MediaType.TICKER) {
            return false;
        }
        if( mediaType == Structure.MediaType.FEEDS ) {
            if(! showFeedAsTicker) {
                return false;
            }
            try {
                FeedsHandler.FeedInfo feedInfo = new FeedsHandler.FeedInfo(lmArray[0]);
                if( feedInfo.type != FeedsHandler.FeedType.RSS && feedInfo.type != FeedsHandler.FeedType.RSS_TICKER) {
                    return false;
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                LogHandler.e(TAG, "isSingleMediaTicker", "Exception", e);
            }
        }
        return true;
    }

    public boolean hasOnlyOneMedia() {
        return lmArray.length == 1;
    }

    @Override
    public boolean configInterruptSch(JSONObject censusJson) {
        return false;
    }

    @Override
    public boolean hasMedia(Structure.Media mediaId, int position) {
        return false;
    }

    @Override
    public void copyStateAndClearOldRes(MediaAgent oa, boolean removeInterruptOnlyIfLast) {
    }

    @Override
    public void getNext(ZMIOUtil.Holder<MediaWrapper, TickerAgent> h) {
        // Skip unplayable entries first, so index points at a playable entry or at the end of the
        // array.
        incPointerBasedOnStartEnd();
        // Clearing before the empty-array check means callers see an empty holder on that early
        // return.
        h.clear();
        if(lmArray.length == 0) {
            onComplete.completed();
            return;
        }
        // A single-media ticker reports completion on every call; the wrap branch below then skips
        // its own call so completion is not reported twice.
        if(isSingleMediaTicker) {
            onComplete.completed();
        }
        if(index == lmArray.length) {
            if(!isSingleMediaTicker) {
                onComplete.completed();
            }
            index = 0;
            incPointerBasedOnStartEnd();
            // If nothing is playable even after wrapping, fall back to the first entry so a media
            // is still returned; with two unplayable entries, index ends at 2, is reset to 0 and
            // entry 0 is handed out.
            if(index == lmArray.length) {
                index = 0;
            }
        }
        // Post-increment leaves index on the following entry for the next call; the wrapper takes
        // the entry's own duration and a playlist id of 0.
        Structure.LMedia lm = lmArray[index++];
        h.t1 = new MediaWrapper(lm, lm.getDuration(), 0, plName, vdName, channelName, mStretch, mute,0);
    }

    @Override
    public MediaWrapper getWelcomeMedia() {
        return null;
    }
}
