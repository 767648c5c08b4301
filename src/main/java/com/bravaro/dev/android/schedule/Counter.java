/*
 * Contract for handing out MediaWrapper items in turn, peeking ahead, counting items given and
 * reporting a completed cycle.
 */
package com.bravaro.dev.android.schedule;

import com.bravaro.dev.android.media.Structure;

public interface Counter {
    MediaWrapper getNext();
    boolean hasMediaToPlay();
    MediaWrapper peekNext();
    MediaWrapper peekIfNext(Structure.MediaType expectedMedia);
    long getTotalMediaGiven();
    boolean oneCycleComplete();
}
