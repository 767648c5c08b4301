/*
 * Turns an RSS media item into ticker entries. The feeds are loaded once and cached, each entry
 * becomes its title with no image, and the feed metadata sets the scroll direction.
 * isDirRightToLeft reads a flag that getTickers sets, so it is false until getTickers has run.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.media.Feeds;
import com.bravaro.dev.android.media.FeedsHandler;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.ImageUtil;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays RSS feed titles as a ticker.
 */
public class RSSTickerPlayer extends AbstractTickerPlayer {
    private Feeds feeds;
    private boolean dirRightToLeft;

    public RSSTickerPlayer(Context context, FrameLayout root, MediaHandler.Props p, MediaWrapper mw) {
        super(context, root, p, mw);
    }

    private Feeds getFeeds() throws JSONException, IOException {
        // Cached after the first successful load; a failed load leaves it null, so the next call
        // tries again.
        if (feeds != null)
            return feeds;
        return feeds = FeedsHandler.getFeeds(mw.getMedia());
    }

    @Override
    Enumeration<ZMIOUtil.Tuple<String, Bitmap>> getTickers() throws IOException, JSONException {
        Feeds feeds = getFeeds();
        JSONObject meta = feeds.getMetaData();
        // A missing metadata object or direction key counts as right-to-left, e.g. "l" gives false
        // and no key gives true.
        dirRightToLeft = meta == null || meta.optString("direction", "r").equals("r");
        Enumeration enumeration = feeds.getEnumerator();
        List<ZMIOUtil.Tuple<String, Bitmap>> tuples = new ArrayList<>();
        while (enumeration.hasMoreElements()) {
            Feeds.FeedData feedData = (Feeds.FeedData) enumeration.nextElement();
            tuples.add(new ZMIOUtil.Tuple<>(feedData.title, null));
        }
       // Returns a snapshot of the titles, so later feed changes do not alter this enumeration.
       return Collections.enumeration(tuples);
    }

    @Override
    Bitmap getLogo() {
        return ImageUtil.getRSSLogo(mw.getMedia());
    }

    @Override
    boolean isDirRightToLeft() {
        return dirRightToLeft;
    }

    @Override
    JSONObject getMetaJson() {
        try {
            return getFeeds().getMetaData();
        }catch (Exception ignored){
            return null;
        }
    }
}
