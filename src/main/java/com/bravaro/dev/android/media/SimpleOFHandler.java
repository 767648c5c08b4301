/*
 * Base for feeds whose entries carry pictures in both "user_pic" and "img". transform copies every
 * field and replaces each of those URLs with the relative path of a locally stored copy from
 * casImg, so delStrayPics can match them by file name. Feed names get an "@" prefix, and the
 * MetaData is a plain SimpleMeta.
 */
package com.bravaro.dev.android.media;

import com.bravaro.dev.android.util.HTTPException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

abstract class SimpleOFHandler extends OFHandler {

    SimpleOFHandler(FeedType feedType, String feedPathPrefix) {
        super(feedType, feedPathPrefix);
    }

    /**
     * An IOException from casImg aborts the whole addNewFeeds batch, while a URISyntaxException or
     * HTTPException skips only this entry.
     */
    @Override
    protected JSONObject transform(JSONObject jsonObject, MetaData metaData) throws JSONException, IOException, URISyntaxException, HTTPException   {
        JSONObject ret = new JSONObject();
        for(Iterator<String> iter = jsonObject.keys(); iter.hasNext();){
            String key = iter.next();
            Object value = jsonObject.get(key);
            if(key.equals("user_pic")){
                value = super.casImg(metaData, jsonObject.getString("user_pic"));
            }else if(key.equals("img")){
                value = super.casImg(metaData, jsonObject.getString("img"));
            }
            ret.put(key, value);
        }
        return ret;
    }

    @Override
    protected MetaData initMeta(long id, JSONObject jsonObject) throws JSONException {
        return new SimpleMeta(jsonObject, id);
    }

    @Override
    protected String getFeedNamePrefix(FeedInfo feedInfo) {
        return "@";
    }

    private static class SimpleMeta extends MetaData {

        private SimpleMeta(JSONObject jsonObject, long feedId) throws JSONException {
            super(jsonObject, feedId);
        }
    }
}
