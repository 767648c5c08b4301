/*
 * Holds one feed's id, handle id, a read pointer and its meta JSON, where the meta can be replaced
 * at runtime.
 */
package com.bravaro.dev.android.media;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaData {
    public final long id;
    public final String feedIdStr;
    public final String handleId;
    private long pointer;
    /**
     * Volatile, so a replacement made by updateMeta is seen by readers on other threads.
     */
    private volatile JSONObject meta;


    /**
     * Requires "handle_id" and throws JSONException without it; a missing "meta" leaves meta null,
     * and the pointer starts at 0.
     */
    MetaData(final JSONObject feedData, final long feedId) throws JSONException {
        this.id = feedId;
        this.feedIdStr = Long.toString(feedId);
        this.handleId = feedData.getString("handle_id");
        pointer = 0;
        this.meta = feedData.optJSONObject("meta");
    }

    /**
     * fresherMeta must be non-null, since it is logged through toString.
     */
    void updateMeta(JSONObject fresherMeta) {
        meta = fresherMeta;
        Log.i(MetaData.class.getCanonicalName(), "GRR updated meta " + fresherMeta.toString() + this);
    }

    void setPointer(long newPointer) {
        this.pointer = newPointer;
    }

    long getPointer() {
        return pointer;
    }

    public JSONObject getMetaData() {
    	return meta;
    }
}
