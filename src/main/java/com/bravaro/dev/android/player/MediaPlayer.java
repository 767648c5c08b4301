/*
 * Tracks each player's state, marking PREPARE, PLAY and END. prepare and play refuse to run after
 * a stop request, and all players share one main-thread Handler for timed posts. prepare and play
 * wrap the subclass's _prepare and _play and apply the wrapper's seek offset: a negative offset
 * delays prepare's result, and a positive one is recorded as time skipped. Each player tags its
 * posts with its own token, so _stop and _destroyPlayer remove only its own work. resolve, reject
 * and raiseKillPlay skip any deferred that is already settled.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.State;
import com.bravaro.dev.android.insync.TimeKeeper;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.ZMDeferredObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;

/**
 * Base class for all media players.
 */
public abstract class MediaPlayer<V extends View> {
    private final static String TAG = MediaPlayer.class.getName();
    /**
     * Counter that gives each player a distinct token string for its handler posts.
     */
    private final static AtomicInteger TOKEN = new AtomicInteger();
    private static Handler sHandler = null;

    protected final Context context;
    protected final V view;
    protected final MediaHandler.Props props;
    private final Handler handler;
    private final String token;
    private State state;
    private final AtomicBoolean stopPlayingTriggered;
    final MediaWrapper mw;

    /**
     * Double-checked creation: the unlocked read returns the Handler once it exists, and the lock
     * lets only one be created.
     */
    private static Handler getHandler() {
        final Handler tmp = sHandler;
        if (tmp != null) return tmp;
        synchronized (MediaPlayer.class) {
            if (sHandler == null)
                sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    MediaPlayer(Context context, V root, MediaHandler.Props p, MediaWrapper mw) {
        this.context = context;
        this.view = root;
        this.props = p;
        this.mw = mw;
        this.handler = getHandler();
        this.token = Integer.toString(TOKEN.incrementAndGet());
        this.state = State.PREPARE;
        this.stopPlayingTriggered = new AtomicBoolean(false);
    }

    final boolean stopPlayingTriggered() {
        return stopPlayingTriggered.get();
    }

    public final Promise<Void, Throwable, Void> prepare() {
        // Once a stop has been requested, prepare fails at once with KillPlayException.
        if (stopPlayingTriggered.get())
            return ZMDeferredObject.getRejectedPromise(new ExceptionSuit.KillPlayException());
        state = State.PREPARE;
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (mw.getSeekToInMs(true) != 0)
            LogHandler.i(TAG, "prepare", "skip " + mw.getSeekToInMs(true) + "  duration " + mw.getDuration() + " durationLeft "
                    + mw.getLeftDurationInMs() + " ntpTime " + TimeKeeper.currentTimeMillis());
        Promise<Void, Throwable, Void> prep = _prepare();
        // A seek offset of zero or more returns _prepare's promise unchanged. A negative offset
        // means the start is still ahead: the average pre-play time is added, and if the sum is
        // still negative the result waits that many ms. E.g. -5000 + 1200 waits 3800 ms, while
        // -1000 + 1200 resolves at once.
        boolean before = mw.getSeekToInMs(true) >= 0;
        return before ? prep : prep.then((DonePipe<Void, Void, Throwable, Void>) v -> {
            long skip = mw.getSeekToInMs(true) + getAvgPrePlayTime();
            if (skip >= 0) return ZMDeferredObject.getResolvedPromise(null);
            LogHandler.i(TAG, "prepare", "skip ahead by " + (skip * -1) + "ms");
            return ZMDeferredObject.getResolvedPromiseAfter(null, skip * -1);
        });
    }

    private int getAvgPrePlayTime(){
        // Video uses its own average pre-play time; every other type uses the general one.
        if(getMedia().getType() == Structure.MediaType.VIDEO){
            return AgentProfile.getInstance().getAvgVideoPreToPlayTime();
        }
        return AgentProfile.getInstance().getAvgPreToPlayTime();
    }

    protected abstract Promise<Void, Throwable, Void> _prepare();

    public final Promise<Void, Throwable, Void> play(final DurationListener dl) {
        // A ZtemplatePlayerV3 may still play after a stop request; every other player is refused.
        if (stopPlayingTriggered.get() && (!(this instanceof ZtemplatePlayerV3)))
            return ZMDeferredObject.getRejectedPromise(new ExceptionSuit.KillPlayException());
        state = State.PLAY;
        long skip = mw.getSeekToInMs(false);
        if (skip != 0)
            LogHandler.i(TAG, "play", "skip " + mw.getSeekToInMs(false) + "  duration " + mw.getDuration() + " durationLeft "
                    + mw.getLeftDurationInMs() + " ntpTime " + TimeKeeper.currentTimeMillis());
        // Only a positive offset is recorded as media time skipped.
        if (skip > 0)
            mw.setMediaTimeSkipped(skip);
        // The state becomes END only when _play's promise resolves; a rejection leaves it at PLAY.
        return _play(dl).then((Void v) -> {
            state = State.END;
        });
    }

    /**
     * Starts playback of the prepared media.
     *
     * @param dl gets notified of this media's duration
     */
    protected abstract Promise<Void, Throwable, Void> _play(DurationListener dl);

    public V getView() {
        return view;
    }

    public interface DurationListener {
        void duration(int timeInSecs);
    }

    final boolean stretchMedia() {
        return mw.isStretch();
    }

    protected int getVolume() {
        // Volume is 0 when muted, otherwise 10.
        return mw.isMute() ? 0 : 10;
    }

    void postDelayed(Runnable runnable, long delay) {
        // The delay here is in seconds, e.g. 5 becomes 5000 ms.
        postDelayedInMs(runnable, TimeUnit.SECONDS.toMillis(delay));
    }

    void postDelayedInMs(Runnable runnable, long delay) {
        // postAtTime needs an uptimeMillis timestamp; the token lets
        // removeCallbacksAndMessages(token) drop this post later.
        handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delay);
    }

    void removeDelayedTask(Runnable runnable) {
        // Removes this runnable's pending posts whatever token they carry.
        handler.removeCallbacks(runnable);
    }

    public final boolean _stop() {
        // Only the first call can act, and only before END. In PAUSE the flag is set but nothing
        // is removed or stopped here. Otherwise this player's posts are removed and stop runs.
        // Both of those paths return false; true means a stop was already requested or the state
        // was END.
        if (stopPlayingTriggered.compareAndSet(false, true) &&  state != State.END) {
            if(state == State.PAUSE){
                LogHandler.i(TAG, "_stop", mw.getMedia().getName() + " in pause state, will stop after un-pause");
                return false;
            }
            handler.removeCallbacksAndMessages(token);
            stop();
            return false;
        }
        LogHandler.d(TAG, "_stop", "Need not pass "+state +" stTriggered " + stopPlayingTriggered.get());
        return true;
    }

    protected abstract void stop();

    protected abstract void _releasePause();

    protected abstract void _pause();

    public final State getState() {
        return state;
    }

    public final String getMediaInfo() {
        return mw.getMedia().getName() +
                " duration " + mw.getDuration() +
                " start " + mw.getStart() +
                " end " + mw.getEnd() +
                " extra : " + getExtraDebInfo();
    }

    public final Structure.Media getMedia() {
        return mw.getMedia();
    }

    public final MediaWrapper getMediaWrapper() {
        return mw;
    }

    protected String getExtraDebInfo() {
        return "";
    }

    protected abstract Promise<Void, Throwable, Void> destroyPlayer();

    public Promise<Void, Throwable, Void> _destroyPlayer() {
        try {
            // Posts are removed before and after destroyPlayer, so anything posted while it runs
            // is also dropped.
            handler.removeCallbacksAndMessages(token);
            Promise<Void, Throwable, Void> promise = destroyPlayer();
            handler.removeCallbacksAndMessages(token);
            return promise;
        } catch (Exception e) {
            // Any exception becomes a rejected promise instead of reaching the caller.
            return ZMDeferredObject.getRejectedPromise(e);
        }
    }

    protected void resolve(ZMDeferredObject<Void, Throwable, Void> diff) {
        // Settling only a pending deferred lets the Blitter, stop and others race without settling
        // the same deferred twice.
        if (diff != null && diff.isPending())
            diff.resolve(null);
    }

    protected void reject(ZMDeferredObject<Void, Throwable, Void> diff, Throwable throwable){
        if (diff != null && diff.isPending())
            diff.reject(throwable);
    }

    void raiseKillPlay(ZMDeferredObject<Void, Throwable, Void> diff) {
        if (diff != null && diff.isPending())
            diff.reject(new ExceptionSuit.KillPlayException());
    }

    @Override
    public String toString() {
        return "MediaPlayer{" +
                "name=" + super.toString() +
                "media=" + mw.getMedia().getName() +
                ", state=" + state +
                '}';
    }
}
