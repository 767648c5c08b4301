/*
 * Builds MediaAgent instances: one overload wraps a PlayerInterrupter in a MainMediaAgent, the
 * other builds a LayoutMediaAgent over a fixed layout media array.
 */
package com.bravaro.dev.android.schedule;

import com.bravaro.dev.android.PlayerInterrupter;
import com.bravaro.dev.android.media.Structure;

import java.io.IOException;

import org.json.JSONException;

public class MediaAgentFactory {
    /**
     * Callback a LayoutMediaAgent invokes when it wraps around its media array or, for a
     * single-media ticker, on every getNext.
     */
    public interface OnComplete {
        void completed();
    }

    public static MediaAgent createMediaAgent(final PlayerInterrupter pi) throws IOException, JSONException {
        return new MainMediaAgent(pi);
    }

    public static MediaAgent createMediaAgent(Structure.LMedia[] lmArray, String pl, String vd, String cn,
                                              boolean mStretch, boolean mute, boolean showFeedAsTicker,
                                              OnComplete onComplete) {
        return new LayoutMediaAgent(lmArray, pl, vd, cn, mStretch, mute, showFeedAsTicker, onComplete);
    }

}
