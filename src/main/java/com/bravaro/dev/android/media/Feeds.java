/*
 * Wraps one feed's already loaded entries and its metadata, and exposes them as an enumeration
 * that also picks up entries pushed later. The enumerator registers with FeedsHandler for the feed
 * id and queues incoming entries that are not among the loaded ones. It hands out queued entries
 * before continuing through the list, and deregisters itself once both the list and the queue are
 * exhausted.
 */
package com.bravaro.dev.android.media;

import android.net.Uri;

import java.util.Objects;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class Feeds {
    private final List<FeedData> feedDataList;
    private final MetaData metaData;
    public final long feedId;
    public final FeedsHandler.FeedType type;
    public final String name;
    private LiveFeeds liveFeeds;

    Feeds(FeedsHandler.FeedInfo fi, String name, MetaData metaData, List<FeedData> feedDataList) {
        this.feedId       = fi.feedId;
        this.type         = fi.type;
        this.name         = name;
        this.metaData     = metaData;
        this.feedDataList = feedDataList;
    }

    /**
     * The enumerator is created once and then reused, so every caller shares one position; a
     * second caller continues where the first stopped.
     */
    public Enumeration<FeedData> getEnumerator() {
        if(liveFeeds == null)
            liveFeeds = new LiveFeeds(feedId, feedDataList);
        return liveFeeds;
    }

    /**
     * Counts only the loaded list, not the entries the enumerator has queued, which is why the
     * size is approximate.
     */
    public int getApproxSize() {
        return feedDataList.size();
    }

    public JSONObject getMetaData() {
        return metaData.getMetaData();
    }

    private static class LiveFeeds implements Enumeration<FeedData>,
            FeedsHandler.EventListener {
        private final long feedId;
        private final List<FeedData> feedDataList;
        private final ConcurrentLinkedQueue<FeedData> newFeeds;
        private int index;

        private LiveFeeds(long feedId, List<FeedData> feedDataList) {
            this.feedId       = feedId;
            this.feedDataList = feedDataList;
            newFeeds     = new ConcurrentLinkedQueue<>();
            FeedsHandler.register(feedId, this);
        }

        @Override
        public boolean hasMoreElements() {
            // After deregistration nothing more is queued, so once this returns false later pushes
            // are not seen. It also deregisters again on each further call that returns false.
            boolean more = index < feedDataList.size() || !newFeeds.isEmpty();
            if(!more)
                FeedsHandler.deRegister(this, feedId);
            return more;
        }

        @Override
        public FeedData nextElement() {
            // Call this only after hasMoreElements returned true; with both sources empty,
            // get(index) throws IndexOutOfBoundsException. Queued entries take priority, so a
            // pushed entry comes out before the rest of the list.
            return newFeeds.isEmpty()? feedDataList.get(index++): newFeeds.poll();
        }

        @Override
        public void onNewFeed(FeedData feedData) {
            // Duplicates are checked against the loaded list only, using FeedData equality on user
            // name, content and title.
            if(!feedDataList.contains(feedData))
                newFeeds.add(feedData);
        }
    }

    public static class FeedData {
        public final String userName, title;
        public final Uri userImg, contentImg;
        public final String content;
        final Float rating;
        public final Long createdAt;

        FeedData(String userName, Uri userImg, String content, Uri contentImg, Float rating, String title, Long createdAt) {
            this.userName = userName;
            this.userImg  = userImg;
            this.content  = content;
            this.contentImg = contentImg;
            this.rating   = rating;
            this.createdAt = createdAt;
            this.title = title;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FeedData feedData = (FeedData) o;
            return Objects.equals(userName, feedData.userName) &&
                    Objects.equals(content, feedData.content) &&
                    Objects.equals(title, feedData.title);
        }

        @Override
        public int hashCode() {
            return Objects.hash(userName, content, title);
        }
    }
}
