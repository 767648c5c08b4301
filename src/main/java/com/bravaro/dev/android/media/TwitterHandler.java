/*
 * Configures SimpleOFHandler with the Twitter feed type and the external Twitter storage path.
 */
package com.bravaro.dev.android.media;

import com.bravaro.dev.android.StoragePaths;

class TwitterHandler extends SimpleOFHandler {
    TwitterHandler() {
        super(FeedsHandler.FeedType.TWITTER, StoragePaths.externalTwitterPath());
    }
}
