/*
 * Contract for a display's media source: playback queries, interrupt setup, welcome media, and
 * handing state over from a previous agent.
 */
package com.bravaro.dev.android;

import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.util.ZMIOUtil;

import org.json.JSONObject;

public interface MediaAgent
{
    boolean hasMedia(Structure.Media media, int duration);

    boolean hasOnlyOneMedia();

    boolean configInterruptSch(JSONObject interruptOrder);

    void copyStateAndClearOldRes(MediaAgent oldMediaAgent, boolean scheduleBased);

    MediaWrapper getWelcomeMedia();

    void getNext(ZMIOUtil.Holder<MediaWrapper, TickerAgent> mediaHolder);
}
