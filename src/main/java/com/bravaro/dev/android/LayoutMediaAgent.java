/*
 * Plays a fixed array of layout media in order, handing each eligible entry to the caller wrapped
 * in a MediaWrapper. Each getNext call moves a shared index past entries that have ended or cannot
 * start yet, then returns the next one. When the index runs off the end, it signals completion
 * through the callback and wraps to the start. A lone ticker entry, or a permitted lone feed
 * entry, counts as a single-media ticker and signals completion on every call.
 */
package com.bravaro.dev.android;

import com.bravaro.dev.android.media.FeedsHandler;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

class LayoutMediaAgent implements MediaAgent {

    private static final String TAG = LayoutMediaAgent.class.getName();
    private final String plName, vdName, channelName;
    private final Structure.LMedia[] lmArray;
    private final boolean mStretch, mute, isSingleMediaTicker;
    private final MediaAgentFactory.OnComplete onComplete;
    /**
     * Position of the next entry to return, from 0 to lmArray.length; only getNext and
     * incPointerBasedOnStartEnd change it.
     */
    private int index = 0;

    LayoutMediaAgent(Structure.LMedia[] lmArray, String plName, String screenName,
                     String channelName, boolean stretch, boolean mute, boolean rssFromBQPERMITTED,
                     MediaAgentFactory.OnComplete onComplete) {
        this.plName = plName;
        this.vdName = screenName;
        this.channelName = channelName;
        this.lmArray = lmArray;
        this.mStretch = stretch;
        this.mute = mute;
        this.onComplete = onComplete;
        isSingleMediaTicker =  isSingleMediaTicker(rssFromBQPERMITTED);
    }

    /**
     * Leaves index on the first entry at or after it that has not ended and can start, or at
     * lmArray.length if there is none.
     */
    private void incPointerBasedOnStartEnd() {
        while (index < lmArray.length) {
            Structure.LMedia media = lmArray[index];
            if (media.shouldEnd() || !media.canStart()) {
                index++;
            } else {
                break;
            }
        }
    }

    private boolean isSingleMediaTicker(boolean rssFromBQPERMITTED) {
        if (lmArray.length != 1) {
            return false;
        }

        Structure.MediaType type = lmArray[0].getType();

        if (type != Structure.MediaType.FEEDS && type != Structure.MediaType.TICKER) {
            return false;
        }

        if (type == Structure.MediaType.FEEDS) {
            if (!rssFromBQPERMITTED) {
                return false;
            }

            try {
                FeedsHandler.FeedInfo fI = new FeedsHandler.FeedInfo(lmArray[0]);
                if (fI.type == FeedsHandler.FeedType.RSS
                        || fI.type == FeedsHandler.FeedType.RSS_TICKER) {
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                LogHandler.e(TAG, "isSingleMediaTicker", "Exception", e);
            }
        }

        // Reached by a lone TICKER entry, and by a permitted FEEDS entry whose feed info threw
        // while being built.
        return true;
    }

    @Override
    public MediaWrapper getWelcomeMedia() {
        return null;
    }

    @Override
    public boolean hasMedia(Structure.Media media, int cDay) {
        return false;
    }

    @Override
    public void getNext(ZMIOUtil.Holder<MediaWrapper, TickerAgent> holder) {
        incPointerBasedOnStartEnd();   // *** skip medias that ended or cannot start yet //

        // The holder is cleared before the early return, so an empty array leaves the caller an
        // empty holder.
        holder.clear();

        if (lmArray.length == 0) {
            onComplete.completed();
            return;
        }

        // A single ticker reports completion on every call, yet still falls through and returns
        // its one entry again.
        if (isSingleMediaTicker) {
            onComplete.completed();
        }

        if (index == lmArray.length) {
            if (!isSingleMediaTicker) {
                onComplete.completed();  // *** all Medias completed  //
            }
            index = 0;
            // Rescans from the start; if every entry is still ineligible, index is forced back to
            // 0. For example, with 3 ended entries: index 3 leads to completed(), the rescan
            // reaches 3 again, index is set to 0, and entry 0 is returned with index left at 1.
            incPointerBasedOnStartEnd();
            if (index == lmArray.length) {
                index = 0;
            }
        }

        Structure.LMedia media = lmArray[index++];
        holder.t1 = new MediaWrapper(media, media.getDuration(), 0L,
                plName, vdName, channelName, mStretch, mute);
    }

    @Override
    public boolean hasOnlyOneMedia() {
        return lmArray.length == 1;
    }

    @Override
    public boolean configInterruptSch(JSONObject payload) {
        return false;
    }

    @Override
    public void copyStateAndClearOldRes(MediaAgent oldMediaAgent, boolean newScreen) {
    }
}
