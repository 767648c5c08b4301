/*
 * Builds a MediaWrapper from playlist media info, a chosen media id, a seek Crystal and a minimum
 * preparation time.
 */
package com.bravaro.dev.android.schedule;

import com.bravaro.dev.android.insync.Crystal;
import com.bravaro.dev.android.media.Structure;

public interface MediaWrapperFactory {
    MediaWrapper create(Structure.PlaylistMediaInfo m, String mId, Crystal c,
                        int minPrepTimeInMs);
}
