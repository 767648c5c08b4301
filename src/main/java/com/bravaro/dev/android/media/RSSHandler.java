/*
 * Handles RSS feeds on top of OFHandler: stored entries keep every field, and only "img" is
 * replaced by a locally downloaded copy. Feed names get no prefix, and the MetaData is a plain
 * RSSMeta.
 */
package com.bravaro.dev.android.media;

import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.util.HTTPException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RSS feeds keep their file in the external RSS path and get no name prefix.
 */
class RSSHandler extends OFHandler{
    RSSHandler(){
        super(FeedType.RSS, StoragePaths.externalRssPath());
    }

    // Its own feeds file ("rw_feeds/rss_ticker"), since init drops every feed it does not hold.
    RSSHandler(FeedType feedType) {
        super(feedType, FilenameUtils.concat(StoragePaths.rwFeedsPath(), feedType.name().toLowerCase(Locale.ENGLISH)));
    }

    @Override
    protected String getFeedNamePrefix(FeedInfo feedInfo) {
        return "";
    }

    /**
     * Copies every key; an "img" URL becomes the relative path of the stored image, while
     * "user_pic" is kept as received.
     */
    @Override
    JSONObject transform(JSONObject jsonObject, MetaData metaData) throws JSONException, IOException, URISyntaxException, HTTPException {
        JSONObject ret = new JSONObject();
        for(Iterator<String> iter = jsonObject.keys(); iter.hasNext();){
            String key = iter.next();
            Object value = jsonObject.get(key);
            if(key.equals("img")){
                value = super.casImg(metaData, jsonObject.getString("img"));
            }
            ret.put(key, value);
        }
        return ret;
    }

    @Override
    MetaData initMeta(long id, JSONObject jsonObject) throws JSONException {
        return new RSSMeta(jsonObject, id);
    }

    private static class RSSMeta extends MetaData {

        private RSSMeta(JSONObject jsonObject, long feedId) throws JSONException {
            super(jsonObject, feedId);
        }
    }


}
