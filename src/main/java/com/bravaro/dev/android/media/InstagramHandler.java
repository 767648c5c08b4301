/*
 * Configures the shared SimpleOFHandler with the Instagram feed type and its external storage
 * path.
 */
package com.bravaro.dev.android.media;

import com.bravaro.dev.android.StoragePaths;

class InstagramHandler extends SimpleOFHandler {

    InstagramHandler() {
        super(FeedsHandler.FeedType.INSTAGRAM, StoragePaths.externalInstagramPath());
    }

}
