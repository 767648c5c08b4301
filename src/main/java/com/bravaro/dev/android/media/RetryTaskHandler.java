/*
 * Runs delayed retries of OFHandler work through one shared instance. scheduleRetry queues a
 * RetryTask in a DelayQueue, and startSchedule puts a Retry run on PooledExecutors, timed to the
 * head task's remaining delay. scheduleStarted stops a second run from being scheduled while one
 * is pending. Each run calls onMetaChange or addNewFeeds for every task already due, then clears
 * the flag and schedules again for the tasks left.
 */
package com.bravaro.dev.android.media;

import android.os.SystemClock;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.util.PooledExecutors;

import java.util.Objects;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

class RetryTaskHandler {

    private static final RetryTaskHandler INSTANCE = new RetryTaskHandler();
    private final DelayQueue<RetryTask> retryQueue = new DelayQueue<>();
    private final AtomicBoolean scheduleStarted = new AtomicBoolean(false);
    private final Retry retry = new Retry();

    private RetryTaskHandler() {
    }

    static RetryTaskHandler getInstance(){
        return INSTANCE;
    }

    /**
     * With nothing queued the flag is cleared; otherwise only the caller that flips it from false
     * to true schedules a run. A task added while a run is pending waits for that run, even if it
     * is due sooner.
     */
    private void startSchedule(){
        RetryTask peek = retryQueue.peek();
        if(peek == null){
            scheduleStarted.set(false);
            return;
        }

        if (!scheduleStarted.get() && scheduleStarted.compareAndSet(false, true)) {
            TimeUnit unit = TimeUnit.MILLISECONDS;
            PooledExecutors.ZMFutureTask task = new PooledExecutors.ZMFutureTask("mediaRetry", peek.getDelay(unit), unit, retry);
            PooledExecutors.schedule(task);
        }
    }

    /**
     * Queues a batch of entries to pass again to addNewFeeds.
     */
    void scheduleRetry(JSONArray newFeeds,MetaData metaData, OFHandler ofHandler, String type, long  delay){
        retryQueue.add(new RetryTask(newFeeds, metaData, ofHandler, type, delay));
        startSchedule();
    }


    /**
     * Queues metadata to pass again to onMetaChange; the type must be "FEED_META" for Retry to
     * route it there.
     */
    void scheduleRetry(JSONObject newMeta, MetaData metaData, OFHandler ofHandler, String type, long delay){
        retryQueue.add(new RetryTask(newMeta, metaData, ofHandler, type, delay));
        startSchedule();
    }

    private class Retry implements Runnable{

        private final String TAG =Retry.class.getCanonicalName();

        private void retry(){
            RetryTask retryTask;
            // poll returns only tasks whose delay has run out, so tasks not yet due stay queued
            // for the next run; exceptions are logged per task and do not stop the loop.
            while((retryTask = retryQueue.poll()) != null){
                try {
                    if (Objects.equals(retryTask.type, "FEED_META")) {
                        retryTask.ofHandler.onMetaChange(retryTask.data, retryTask.metaData);
                    } else {
                        retryTask.ofHandler.addNewFeeds(retryTask.feeds, retryTask.metaData);
                    }
                } catch (Exception e) {
                    LogHandler.e(TAG, "run", "Exception while retrying "+retryTask.metaData, e);
                }
            }
        }

        @Override
        public void run() {
            retry();
            scheduleStarted.set(false);
            startSchedule();
        }
    }


    /**
     * Holds one retry: feeds is set for entry batches and data for metadata, and the other stays
     * null.
     */
    private static class RetryTask implements Delayed {
        private JSONArray feeds;
        private final MetaData metaData;
        private final OFHandler ofHandler;
        private final String type;
        private final long fireTime;
        private JSONObject data;

        RetryTask(JSONArray newFeeds, MetaData metaData, OFHandler ofHandler, String type,long delay) {
            this.feeds = newFeeds;
            this.metaData = metaData;
            this.ofHandler = ofHandler;
            this.type = type;
            // Fire time on the uptime clock, which stops during deep sleep; delay is in seconds,
            // so 30 gives now plus 30000 ms.
            this.fireTime = SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(delay);

        }

        RetryTask(JSONObject data, MetaData metaData, OFHandler ofHandler, String type, long delay) {
            this.data = data;
            this.metaData = metaData;
            this.ofHandler = ofHandler;
            this.type = type;
            this.fireTime = SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(delay);
        }



        @Override
        public long getDelay(TimeUnit unit) {
            // Turns negative once the fire time has passed, which is when DelayQueue hands the
            // task out.
            long delta = this.fireTime - SystemClock.uptimeMillis();
            return unit.convert(delta, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            RetryTask retryTask = (RetryTask) o;
            return Long.compare(this.fireTime, retryTask.fireTime);
        }

        long getFeedId() {
            return this.metaData.id;
        }

        /**
         * Tasks are equal when they are for the same feed id, whatever their type or payload.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == this){
                return true;
            }
            if(!(obj instanceof RetryTask)){
                return false;
            }
            RetryTask r = (RetryTask) obj;
            return r.metaData.id == this.metaData.id;
        }

        @Override
        public int hashCode() {
            Long id = this.metaData.id;
            return id.hashCode();
        }
    }
}
