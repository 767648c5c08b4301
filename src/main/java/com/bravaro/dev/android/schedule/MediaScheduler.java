/*
 * Contract for fetching the next media into a holder and peeking ahead, optionally only when the
 * next media has a given type.
 */
package com.bravaro.dev.android.schedule;

import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.util.ZMIOUtil;

interface MediaScheduler {
    void getNextMedia(ZMIOUtil.Holder<MediaWrapper, TickerAgent> holder);
    MediaWrapper    peekIfNext(Structure.MediaType mediaType);
    MediaWrapper    peekNext();
}
