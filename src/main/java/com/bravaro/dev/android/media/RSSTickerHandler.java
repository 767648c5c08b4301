/*
 * Stores RSS ticker entries unchanged in their own feeds file: transform returns each entry as
 * received, so no images are downloaded and "img" stays a URL.
 */
package com.bravaro.dev.android.media;

import org.json.JSONObject;

public class RSSTickerHandler extends RSSHandler {

    RSSTickerHandler() {
        super(FeedType.RSS_TICKER);
    }

    @Override
    JSONObject transform(JSONObject jsonObject, MetaData metaData) {
        return jsonObject;
    }

}
