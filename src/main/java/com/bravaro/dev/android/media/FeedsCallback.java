/*
 * Handles replies to a feeds notification registration made for one feed's metadata and passes
 * them on to retry scheduling. A successful reply carries an event name: NEW_FEED passes its data
 * array, and FEED_META its data object, to RetryTaskHandler with the same MetaData and OFHandler.
 * A failure reply with one specific busy text schedules a new registration after 60 seconds,
 * reusing this object as both the callback and the after-provider.
 */
package com.bravaro.dev.android.media;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.notification.Callback;
import com.bravaro.dev.android.notification.FeedsNotification;
import com.bravaro.dev.android.notification.Result;
import com.bravaro.dev.android.notification.ZMNotification;
import com.bravaro.dev.android.util.PooledExecutors;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

class FeedsCallback implements Callback, ZMNotification.After {
    private final static String TAG = FeedsCallback.class.getName();
    /**
     * Held weakly so a pending registration does not keep the metadata alive; once the metadata is
     * collected, replies are dropped and after() reports "0".
     */
    private final WeakReference<MetaData> metaDataRef;
    private final OFHandler ofHandler;

    FeedsCallback(MetaData md, OFHandler ofHandler) {
        this.metaDataRef = new WeakReference<>(md);
        this.ofHandler   = ofHandler;
    }

    @Override
    public void onReply(final Result result) {
        MetaData mdTmp = metaDataRef.get();
        if (mdTmp == null) {
            LogHandler.e(TAG, "FeedsCallback.onReply","WeakReference of metaDataRef is null while processing resp " + result);
            return;
        }
        final MetaData md = mdTmp;
        if (result.isSuccess()) {
            try {
                JSONObject replyObj = new JSONObject(result.getResp());
                String event = replyObj.getString("event");
                if (event.equals("NEW_FEED")) {
                    JSONArray data = replyObj.getJSONArray("data");
                    // Both event kinds go through RetryTaskHandler with a final argument of 0.
                    RetryTaskHandler.getInstance().scheduleRetry(data, md, ofHandler, event, 0);
                } else if (event.equals("FEED_META")) {
                    JSONObject data = replyObj.getJSONObject("data");
                    RetryTaskHandler.getInstance().scheduleRetry(data, md, ofHandler, event, 0);
                } else {
                    LogHandler.e(TAG, "onReply", "unknown feed event " + result);
                }
            } catch (Exception ex) {
                // Parse errors and missing keys are logged and swallowed, so one bad reply does
                // not stop later ones.
                LogHandler.e(TAG, "onReply", "exception while transforming " + result, ex);
            }
        } else {
            LogHandler.e(TAG, "onReply", "failure response " + result);
            if(result.getResp().equals("PLEASE TRY AFTER SOME TIME")) {
                // The lambda holds md strongly, so the re-registration 60 seconds later uses this
                // metadata's id even if the weak reference is cleared in between.
                PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("retryRegister", 60, TimeUnit.SECONDS,
                        () -> FeedsNotification.getInstance().register(md.id, FeedsCallback.this, FeedsCallback.this)
                ));
            }
        }
    }

    /**
     * Gives the notification layer the metadata's pointer as a decimal string.
     */
    @Override
    public String after() {
        MetaData md = metaDataRef.get();
        if (md == null) {
            LogHandler.e(TAG, "FeedAfter.after","WeakReference of metaDataRef is null");
            return "0";
        }
        return Long.toString(md.getPointer());
    }
}
