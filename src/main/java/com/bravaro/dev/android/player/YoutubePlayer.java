/*
 * Plays a YouTube video through a web-based player for the media's scheduled duration. _prepare
 * returns a deferred that onPlayerReady resolves, or that is rejected if the ready event does not
 * arrive within FORCE_SHOW_TIME. _play swaps in a new deferred, releases the pause and schedules a
 * stop once the duration has passed. The timer, the player's end and error callbacks, and an
 * external stop all go through stopAndResolvePromise, which acts only once per instance and
 * settles whichever deferred diff holds at that moment.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.widget.FrameLayout;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.State;
import com.bravaro.dev.android.player.util.AbstractYoutubePlayer;
import com.bravaro.dev.android.player.util.WebYoutubePlayer;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.ZMDeferredObject;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jdeferred.Promise;
import org.json.JSONException;

public class YoutubePlayer extends MediaPlayer<FrameLayout> implements AbstractYoutubePlayer.RendererListener {

    private static final String TAG = YoutubePlayer.class.getName();
    private static final long FORCE_SHOW_TIME = 40;
    private final AbstractYoutubePlayer player;
    /**
     * The first stopAndResolvePromise call sets this, and it is never cleared, so later timer,
     * end, error or stop calls do nothing.
     */
    private final AtomicBoolean stopResCalled = new AtomicBoolean(false);

    private ZMDeferredObject<Void, Throwable, Void> diff;


    public YoutubePlayer(Context context, FrameLayout view, MediaHandler.Props props, MediaWrapper mw)
            throws JSONException {
        super(context, view, props,mw);
        this.player = createPlayer();
        LogHandler.i(TAG,"<init>","Init player "+player +" this "+this);
    }

    private AbstractYoutubePlayer createPlayer() throws JSONException {
        String id = getId();
        // The value from getVolume is multiplied by ten before the player receives it.
        return new WebYoutubePlayer(context, this, id, view,getVolume()*10);
    }

    private String getId() throws JSONException {
        // org.json's getString throws JSONException when the resource has no "id", so construction
        // fails for such media.
        return  mw.getMedia().getResource().getString("id");
    }

    @Override
    protected Promise<Void, Throwable, Void> _prepare() {
        this.diff = new ZMDeferredObject<>();
            //Rejected unless the player reports ready in time
            this.diff.rejectIfPending(
                    new ExceptionSuit.ZMPlayBackException(getMedia().getName(),"Didn't get load event in time",true),
                    FORCE_SHOW_TIME);
        return diff.promise();
    }

    @Override
    protected Promise<Void, Throwable, Void> _play(DurationListener dl) {
        dl.duration(mw.getDuration());
        this.diff = new ZMDeferredObject<>();
        _releasePause();
        postDelayed(this::stopAndResolvePromise,mw.getDuration());
        return diff.promise();
    }

    @Override
    protected void _pause() {
        player.pauseVideo();
    }

    @Override
    protected void _releasePause() {
        player.releasePause();
    }

    @Override
    protected void stop() {
        stopAndResolvePromise();
    }

    private void stopAndResolvePromise() {
        stopAndResolvePromise(null);
    }
    private void stopAndResolvePromise(Exception reason) {
        if(!this.stopResCalled.compareAndSet(false,true)) {
            return;
        }
        player.stopVideo(()->{
               player.destroyPlayer();
               // Runs only after the video has stopped and the player has been destroyed. An error
               // reason rejects diff, a stop flagged by stopPlayingTriggered is reported through
               // raiseKillPlay, and a normal end or timer expiry resolves it.
               if(reason != null)
                   diff.reject(reason);
               else if(stopPlayingTriggered())
                   raiseKillPlay(diff);
               else
                   diff.resolve(null);
        });
    }


    @Override
    protected Promise<Void, Throwable, Void> destroyPlayer() {
        LogHandler.i(TAG,"destroyPlayer","Going to destroy "+player +" this "+this);
        player.destroyPlayer();
        return ZMDeferredObject.getResolvedPromise(null);
    }

    @Override
    public void onPlayerReady() {
        // A ready event outside PREPARE is ignored, so it cannot resolve the play deferred early.
        if(this.getState() == State.PREPARE)
            diff.resolve(null);
    }

    @Override
    public void onEnd() {
        stopAndResolvePromise();
    }

    @Override
    public void onError(Exception error) {
       stopAndResolvePromise(error);
    }
}
