/*
 * Contract for a media source that fills a holder with the next MediaWrapper and TickerAgent,
 * supplies a welcome media, and can take over another agent's state.
 */
package com.bravaro.dev.android.schedule;

import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.util.ZMIOUtil;

import org.json.JSONObject;

public interface MediaAgent {
    boolean hasOnlyOneMedia();
    boolean configInterruptSch(JSONObject censusJson);
    boolean hasMedia(Structure.Media media, int count);
    void copyStateAndClearOldRes(MediaAgent oa, boolean clearOnlyIfLastIteration);
    void getNext(ZMIOUtil.Holder<MediaWrapper, TickerAgent> h);
    MediaWrapper getWelcomeMedia();
}
