/*
 * Plays a feed as a sequence of posts shown in a view switcher. _prepare loads the feed, builds
 * the matching FeedsViewHandler with this player as listener, skips to a starting item and fills
 * the first view. _play schedules the first advance. After that each view change reaches
 * onFeedChanged, which schedules the next one, until the handler calls onComplete and the single
 * diff promise resolves.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewSwitcher;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.State;
import com.bravaro.dev.android.media.Feeds;
import com.bravaro.dev.android.media.FeedsHandler;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.ZMDeferredObject;

import java.io.IOException;

import org.jdeferred.Promise;
import org.json.JSONException;

public class FeedsPlayer extends ViewSwitcherPlayer<ViewSwitcher> implements FeedsViewHandler.OnFeedChangeListener {

    private static final String TAG = FeedsPlayer.class.getName();
    /**
     * Created once per player, so it is resolved by onComplete or killed by stop, not by _play.
     */
    private final ZMDeferredObject<Void, Throwable, Void> diff;
    private final LayoutInflater inflater;
    private FeedsViewHandler fHandler;
    private Runnable nextFeed;

    public FeedsPlayer(Context context, ViewSwitcher switcher, LayoutInflater inflater, MediaHandler.Props props, MediaWrapper mw) {
        super(context, switcher, switcher, props, mw);
        this.inflater = inflater;
        diff = new ZMDeferredObject<>();
    }

    @Override
    protected Promise<Void, Throwable, Void> _prepare() {
        try {
            Feeds feeds = FeedsHandler.getFeeds(mw.getMedia());
            fHandler = FeedsViewHandler.createViewHandler(context, feeds, inflater, view, props, this);
            int initialIndex = getInitialItemIndex(fHandler.getApproxSize());
            // A start index of zero leaves the feed at its first item.
            if (initialIndex > 0) fHandler.setIndex(initialIndex);
            nextFeed = fHandler::showNext;
            return fHandler.load();
        } catch (JSONException | IOException e) {
            return ZMDeferredObject.getRejectedPromise(new ExceptionSuit.ZMPlayBackException(e,
                    getMedia().getName(), e.getMessage(), true));
        }
    }

    @Override
    protected Promise<Void, Throwable, Void> _play(DurationListener listener) {
        // Reports twenty times the media duration to the listener; actual completion depends on
        // onComplete.
        listener.duration(mw.getDuration() * 20);
        int imageDur = calculateImageDur();
        LogHandler.d(TAG, "_play", "this " + this);
        // Nothing is scheduled when a stop was already requested.
        if (!stopPlayingTriggered()) {
            postDelayedInMs(nextFeed, imageDur);
        }
        return diff.promise();
    }

    @Override
    protected void _pause() {
        throw new AbstractMethodError();
    }

    @Override
    protected void _releasePause() {
        throw new AbstractMethodError();
    }

    @Override
    public void stop() {
        if (fHandler != null) fHandler.clearResource();
        raiseKillPlay(diff);
    }

    @Override
    public Promise<Void, Throwable, Void> destroyPlayer() {
        if (fHandler != null) fHandler.clearResource();
        return ZMDeferredObject.getResolvedPromise(null);
    }

    @Override
    public void onFeedChanged() {
        // Skipped during PREPARE so the switch made by load does not schedule an advance; _play
        // schedules the first one instead.
        if (!stopPlayingTriggered() && getState() != State.PREPARE)
            postDelayed(nextFeed, mw.getDuration());
    }

    @Override
    public void onComplete() {
        // Ignored after a stop so the killed promise is not resolved again.
        if (stopPlayingTriggered()) return;
        diff.resolve(null);
    }

    @Override
    protected void clearOldView(View view) {
        // Forwarded to the handler, which also calls onFeedChanged and so schedules the next
        // advance.
        fHandler.clearOldView(view);
    }
}
