/*
 * Runs one playback lane. It pulls the next MediaWrapper from a MediaAgent, builds a MediaPlayer
 * suited to its media type and adds that player's view to a ViewFlipper. A promise chain then runs
 * prepare, the flip animation and play, and loops back to fetch the next item. Two player slots,
 * newPlayer (being brought up) and oldPlayer (on screen), keep the outgoing view visible until the
 * incoming view's in-animation ends; only then is the old player destroyed and its view removed.
 * Failures go through triggerNext, which picks a retry delay, and a watchdog on the main Handler
 * force-stops a player that overruns. stop, restart and destroy coordinate through shared flags
 * and the stopDiff promise, all touched on the UI thread.
 */
package com.bravaro.dev.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Printer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;

import com.bravaro.dev.android.media.FeedsHandler;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.player.FeedsPlayer;
import com.bravaro.dev.android.player.GifPlayer;
import com.bravaro.dev.android.player.HDMIInPlayer;
import com.bravaro.dev.android.player.HTMLAppPlayer;
import com.bravaro.dev.android.player.ImagePlayer;
import com.bravaro.dev.android.player.MediaPlayer;
import com.bravaro.dev.android.player.RSSTickerPlayer;
import com.bravaro.dev.android.player.SimpleTickerPlayer;
import com.bravaro.dev.android.player.VideoPlayer;
import com.bravaro.dev.android.player.WebPlayer;
import com.bravaro.dev.android.player.WelcomePlayer;
import com.bravaro.dev.android.player.YoutubePlayer;
import com.bravaro.dev.android.player.ZtemplatePlayerV3;
import com.bravaro.dev.android.schedule.MediaAgent;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.schedule.TickerAgent;
import com.bravaro.dev.android.service.FreezeWatcher;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.TransitionType;
import com.bravaro.dev.android.util.VideoUtil;
import com.bravaro.dev.android.util.ZMDeferredObject;
import com.bravaro.dev.android.util.ZMIOUtil;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.Objects;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This will run a {@link MediaAgent} revolve around it and display it over a {@link ViewFlipper}. This will play a
 * single {@link com.bravaro.dev.android.media.Structure.Media} at any point of time.Should be always interacted from UI
 * thread.
 */
@UiThread
public class MediaHandler implements ViewProcess {
    private static final String TAG = MediaHandler.class.getName();
    /**
     * Sentinel passed straight to triggerNext when the agent has nothing to play, and compared
     * there by identity, so it gets the 10 second retry.
     */
    private static final Exception NO_MEDIA = new Exception();

    private final Context context;
    /**
     * Reused out-parameter for mAgent.getNext: t1 receives the next media and t2 the ticker agent,
     * which is handed to tickerHandler once playback of that item begins.
     */
    private final ZMIOUtil.Holder<MediaWrapper, TickerAgent> holder;

    /**
     * Present only when the constructor was given a ticker container.
     */
    @Nullable
    private final TickerHandler tickerHandler;

    private final ViewFlipper flipper;
    private final Handler handler;
    /**
     * Passing the same token to removeCallbacksAndMessages lets onAnimationEnd cancel the fallback
     * that onAnimNotRun posts.
     */
    private final Object animation_token;//identifier for adding handler metadata for animation
    private final Props props;
    private final LayoutInflater inflater;
    /**
     * True when a parent preparation promise was supplied; reported by hasParent.
     */
    private final boolean isChild;
    private final LogoManager lm;

    /**
     * Static, so every MediaHandler instance shares this counter of back-to-back errors that ask
     * to play the next item immediately. It is reset by a successful item, a kill, or a playback
     * error that does not ask for an immediate retry.
     */
    private static int consecutivePlayBackErrorCount = 0;
    /**
     * Parent preparation. While it is pending, setAnimation drops the transition and play waits
     * for it before calling player.play.
     */
    @Nullable
    private final Promise<Void, Throwable, Void> prepPro;

    /**
     * Phase of the current play chain. clearOldView(true), handleKillPlay and the failure branch
     * of play read it to decide which players and views to tear down.
     */
    private HandlerState currentState;
    private boolean destroyedTriggered;
    private boolean isInStop;
    private boolean restartTriggered;
    /**
     * logMediaAndClear ends and logs this item at the start of the next _playNext; triggerNext
     * clears it on error paths so a failed item is not logged as played.
     */
    private MediaWrapper lastMedia;//not null while playing a media will be set null if failed

    /**
     * Created by stop. It resolves at once if the running player's _stop returns true; otherwise
     * _playNext resolves it when the chain loops back and finds isInStop set.
     */
    @Nullable
    private ZMDeferredObject<Void, Exception, Void> stopDiff;
    /**
     * Player created by the latest play call; getRunningPlayer returns this slot, so stop and
     * interrupt act on it.
     */
    @Nullable
    private MediaPlayer<? extends View> newPlayer;
    /**
     * Set to newPlayer after the flip completes, so during the next item's prepare and animation
     * it still refers to the player on screen.
     */
    @Nullable
    private MediaPlayer<? extends View> oldPlayer;

    /**
     * Tags watchdog callbacks, so each addFreezeListener call and each phase end can cancel the
     * pending one.
     */
    private final Object freezeToken;
    private boolean started;
    /**
     * setTransition only updates these fields; setAnimation applies them to the flipper before the
     * next flip.
     */
    private Animation inAnimation, outAnimation;

    /**
     * Optional single observer told about each phase of every item.
     */
    @Nullable
    private StateChangeObserver stateChangeHandler;

    /**
     * Replaced by start and restart and nulled by _destroy.
     */
    private MediaAgent mAgent;

    /**
     * Uses default Props derived from screen size and orientation and no parent promise, so the
     * handler is not a child.
     */
    public MediaHandler(Context context, ViewFlipper flipper, MediaAgent agent, LayoutInflater inflater, LogoManager lm, @Nullable FrameLayout tickerView) {
        this(context, flipper, agent, Props.createDefault(ZMUtil.isLandscape(context)), inflater, null, lm, tickerView);
    }

    /**
     * Binds the Handler to the main looper and applies the current global transition. The flipper
     * stays INVISIBLE until the first showNext; nothing plays until start is called.
     */
    public MediaHandler(Context context, ViewFlipper flipper, MediaAgent mAgent, Props props, LayoutInflater inflater, @Nullable Promise<Void, Throwable, Void> prepPro, LogoManager lm, @Nullable FrameLayout tickerView) {
        this.mAgent = mAgent;
        this.context = context;
        this.flipper = flipper;
        this.inflater = inflater;
        this.prepPro = prepPro;
        this.isChild = prepPro != null;
        this.props = props;
        this.handler = new Handler(Looper.getMainLooper());
        this.animation_token = new Object();
        this.freezeToken = new Object();
        this.lm = lm;
        this.holder = new ZMIOUtil.Holder<>(null, null);
        this.tickerHandler = tickerView != null ? new TickerHandler(context, inflater, props, tickerView) : null;
        this.inAnimation = TransitionType.getCurrent().getInAnimation();
        this.outAnimation = TransitionType.getCurrent().getOutAnimation();
        this.flipper.setInAnimation(inAnimation);
        this.flipper.setOutAnimation(outAnimation);
        this.flipper.setVisibility(View.INVISIBLE);
    }


    /**
     * Swaps the agent and enters the fetch-and-play loop; used by start and by restart once
     * teardown is complete.
     */
    private void start(MediaAgent mAgent) {
        this.mAgent = mAgent;
        playNext();
    }

    @SuppressWarnings("ConstantConditions")
    boolean isPresentMAgent(MediaAgent mAgent) {
        return Objects.equals(mAgent, this.mAgent);
    }

    /**
     * Only the first call starts the loop; later calls are logged with a stack trace and ignored.
     */
    public void start() {
        if (started) {
            LogHandler.e(TAG, "start", "Calling start multiple times " + this, new Exception());
            return;
        }
        started = true;
        LogHandler.i(TAG, "start", "Starting MediaHandler " + this);
        start(mAgent);
    }

    /**
     * Marks the handler as stopping and asks the running player to stop. If _stop returns true the
     * promise resolves immediately; otherwise it stays pending until the chain returns to
     * _playNext, which sees isInStop and resolves stopDiff instead of fetching more media. A call
     * made while isInStop is already set returns a rejected promise.
     */
    public Promise<Void, Exception, Void> stop() {
        LogHandler.i(TAG, "stop", "stop called for this " + this);
        if (isInStop)
            return ZMDeferredObject.getRejectedPromise(new Exception(this + " Already in stopped state"));

        stopDiff = new ZMDeferredObject<>();
        boolean v = false;
        try {
            isInStop = true;
            MediaPlayer<? extends View> player = getRunningPlayer();
            if (player != null) {
                if (player._stop()) {
                    stopDiff.resolve(null);
                    v = true;
                }
            }
            LogHandler.i(TAG, "stop", "stop triggered for this " + this + " player " + player + " resolved " + v);
        } catch (Exception e) {
            LogHandler.e(TAG, "stop", "!!! Critical !!! \nException while trying to stop mh " + this, e);
        }

        return stopDiff;
    }

    /**
     * Stops the running player without setting isInStop, so its chain ends normally and
     * triggerNext moves on to the agent's next item.
     */
    public void interruptCurrent() {
        MediaPlayer<? extends View> player = getRunningPlayer();
        if (player == null)
            return;
        LogHandler.i(TAG, "interruptCurrent", "Going to interrupt current " + player);
        player._stop();
    }


    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public void onReqInterrupt(@NonNull JSONObject data) {
        // Short-circuit order means configInterruptSch is consulted only once the handler has
        // started and is not stopping; the current item is cut only when the agent accepts the
        // interrupt schedule.
        boolean configured = mAgent != null && started && !isInStop && mAgent.configInterruptSch(data);
        if (configured)
            interruptCurrent();
        LogHandler.i(TAG, "onReqInterrupt", "Got interrupt " + data.toString() + " configured " + configured);
    }

    @Nullable
    private MediaPlayer<? extends View> getRunningPlayer() {
        return newPlayer;
    }

    /**
     * Takes effect at the next flip, when setAnimation copies these animations onto the flipper.
     */
    void setTransition(TransitionType transition) {
        this.inAnimation = transition.getInAnimation();
        this.outAnimation = transition.getOutAnimation();
    }

    @SuppressWarnings("WeakerAccess")
    @UiThread
    Promise<Void, Throwable, Void> restart(MediaAgent mAgent) {
        MediaPlayer<? extends View> player = getRunningPlayer();
        LogHandler.i(TAG, "restart", "restart called with " + mAgent + " for this " + this);

        // When true, the soft path is skipped even if the media matches, so a single-media
        // template is always rebuilt.
        boolean soft = props.hasOnlyOneMedia && (player instanceof ZtemplatePlayerV3);
        if (player != null && mAgent.hasMedia(player.getMedia(), player.getMediaWrapper().getDuration()) && !soft) {
            LogHandler.i(TAG, "restart", player.getMedia() + " present in " + mAgent + " so doing soft reset");
            mAgent.copyStateAndClearOldRes(this.mAgent, true);
            this.mAgent = mAgent;
            return ZMDeferredObject.getResolvedPromise(null);
        }
        restartTriggered = true;

        // The flags are cleared before start, otherwise _playNext would see isInStop and resolve
        // stopDiff instead of playing.
        return stopAndClearStopRef(false).then(v -> {
            MediaHandler.this.isInStop = false;
            MediaHandler.this.restartTriggered = false;
            mAgent.copyStateAndClearOldRes(MediaHandler.this.mAgent, false);
            start(mAgent);
        });
    }

    @SuppressWarnings("unchecked")
    @UiThread
    private Promise<Void, Throwable, Void> stopAndClearStopRef(boolean skipForwardRef) {
        if (skipForwardRef && stopDiff != null && stopDiff.isResolved()) {
            if (oldPlayer != null || newPlayer != null)
                return destroyPlayer();
            else
                return ZMDeferredObject.getResolvedPromise(null);
        }
        return stop().then((DonePipe) (DonePipe<Void, Void, Throwable, Void>) v -> {
            this.stopDiff = null;
            return destroyPlayer();
        });
    }

    @SuppressWarnings("WeakerAccess")
    @UiThread
    public Promise<Void, Throwable, Void> destroy() {
        return destroy(false);
    }

    @UiThread
    public Promise<Void, Throwable, Void> destroy(boolean skipForwardRef) {
        LogHandler.i(TAG, "destroy", "Destroy called for this " + this);
        if (destroyedTriggered)
            return ZMDeferredObject.getRejectedPromise(new Exception(this + " Already destroyed"));
        destroyedTriggered = true;

        return stopAndClearStopRef(skipForwardRef).then(v -> {
            FreezeWatcher.getInstance().destroyed(MediaHandler.this);
            _destroy();
        });

    }

    /**
     * Ends the item and logs proof of play, then nulls it so each item is logged at most once.
     */
    private void logMediaAndClear() {
        if (lastMedia == null)
            return;
        lastMedia.end();
        LogHandler.logPOP(lastMedia);
        lastMedia = null;
    }

    /**
     * Chooses how long to wait before the next item. Null or a kill plays immediately and
     * synchronously, resetting the counter. No media, an empty feed or an HTML validator error
     * wait 10 s. A playback error that asks for an immediate retry waits 0 s, except every sixth
     * in a row, which waits 20 s. Another playback error resets the counter and waits 10 s, and
     * any other error waits 10 s. All error paths post through the handler, even with a 0 delay.
     */
    private void triggerNext(@Nullable Throwable t) {
        long delaySec = 0;
        if (t == null || t instanceof ExceptionSuit.KillPlayException) {
            consecutivePlayBackErrorCount = 0;
            playNext();
            return;
        }
        if (t == NO_MEDIA || t instanceof ExceptionSuit.EmptyFeed
                || t instanceof ExceptionSuit.HTMLValidatorException) {
            delaySec = 10;
        } else {
            boolean playBackError = t instanceof ExceptionSuit.ZMPlayBackException;
            if (playBackError && !((ExceptionSuit.ZMPlayBackException) t).isLogStackTrace()) {
                LogHandler.e(TAG, "triggerNext", "Exception while trying to play " + lastMedia + " " + t.getMessage());
            } else {
                LogHandler.e(TAG, "triggerNext", "Exception while trying to play " + lastMedia, t);
            }

            if (playBackError) {
                ExceptionSuit.ZMPlayBackException p = (ExceptionSuit.ZMPlayBackException) t;
                if (p.logInDisplayEvent()) {
                    LogHandler.logDE(DomainEvent.M_ERROR, p.asJson());
                }
                if (p.isPlayNextImmediately()) {
                    delaySec = 0;
                    // Pre-increment then modulo: counts 1 to 5 give 0 s, 6 gives 20 s, 7 to 11
                    // give 0 s, 12 gives 20 s, and so on.
                    if (++consecutivePlayBackErrorCount % 6 == 0)
                        delaySec = 20;
                } else {
                    consecutivePlayBackErrorCount = 0;
                    delaySec = 10;
                }
            } else {
                delaySec = 10;
            }
        }

        // Clearing here keeps the next _playNext from ending and logging a failed item as played.
        lastMedia = null;
        handler.postDelayed(this::playNext, TimeUnit.SECONDS.toMillis(delaySec));
    }

    @UiThread
    private void triggerNext() {
        triggerNext(null);
    }

    /**
     * Synchronous failures while fetching media or building a player, including the kill thrown by
     * play while stopping, become a retry through triggerNext.
     */
    @UiThread
    private void playNext() {
        try {
            _playNext();
        } catch (Exception ex) {
            triggerNext(ex);
        }
    }

    /**
     * Drops player references without calling _destroyPlayer on them and leaves the flipper empty.
     * isInStop is reset so a later restart can run.
     */
    @UiThread
    private void _destroy() {
        flipper.removeAllViews();
        isInStop = false;
        mAgent = null;
        lastMedia = null;
        newPlayer = null;
        oldPlayer = null;
        LogHandler.i(TAG, "_destroy", "Destroyed mh " + this);
    }

    @UiThread
    private Promise<Void, Throwable, Void> destroyPlayer(@Nullable MediaPlayer<? extends View> player) {
        return player == null ? ZMDeferredObject.getResolvedPromise(null) :
                player._destroyPlayer().fail(ex ->
                        LogHandler.e(TAG, "destroyPlayer", "Exception while destroying " + player, ex));
    }

    @UiThread
    private Promise<Void, Throwable, Void> destroyPlayer() {
        MediaPlayer<? extends View> newPlayer = this.newPlayer,
                oldPlayer = this.oldPlayer;

        if (restartTriggered || (newPlayer == oldPlayer && oldPlayer == null))
            return ZMDeferredObject.getResolvedPromise(null);

        Promise<Void, Throwable, Void> _v;
        if (oldPlayer == newPlayer)
            _v = destroyPlayer(oldPlayer);
        else {
            destroyPlayer(oldPlayer);
            _v = destroyPlayer(this.newPlayer);
        }

        this.newPlayer = null;
        this.oldPlayer = null;
        return _v;
    }

    @UiThread
    private void _playNext() throws JSONException, ExceptionSuit.KillPlayException, UnsupportedEncodingException, ExceptionSuit.ZMPlayBackException {
        logMediaAndClear();

        if (isInStop) {
            if (stopDiff != null)
                stopDiff.resolve(null);
            return;
        }
        if (destroyedTriggered) {
            _destroy();
            LogHandler.e(TAG, "_playNext", "!!! Critical !!! \n Force destroy called " + this);
            return;
        }
        boolean pendingWelcome = false;
        mAgent.getNext(holder);
        MediaWrapper mediaWrapper = holder.t1;
        lastMedia = holder.t1;
        if (mediaWrapper == null && AgentPref.getInstance().isFirstTimeMedia()) {
            mediaWrapper = mAgent.getWelcomeMedia();
            pendingWelcome = true;
        } else if (mediaWrapper != null && AgentPref.getInstance().isFirstTimeMedia()) {
            AgentPref.getInstance().clearFirstTimeMedia();
        }

        updateNextNoop(TimeUnit.MINUTES.toMillis(3));
        if (mediaWrapper == null) {
            triggerNext(NO_MEDIA);
            return;
        }
        play(mediaWrapper, pendingWelcome);
    }

    /**
     * Deadline uses uptimeMillis, the same clock postAtTime uses; for example, a delay of 180000
     * means activity is expected within 3 minutes from now.
     */
    @UiThread
    private void updateNextNoop(long delay) {
        long finishWithin = SystemClock.uptimeMillis() + delay;
        FreezeWatcher.getInstance().active(this, finishWithin);
    }

    @UiThread
    private void onAnimationComplete(MediaPlayer<? extends View> olderPlayerFinal, ZMDeferredObject<Void, Throwable, Void> deferred) {
        flipper.clearAnimation();
        if (olderPlayerFinal != null) {
            olderPlayerFinal._destroyPlayer().then(v -> {
                deferred.resolve(null);
            }).fail(ex -> {
                LogHandler.e(TAG, "onAnimationComplete", "!!! Critical !!! Got exception while destroying player " + olderPlayerFinal, ex);
                deferred.resolve(null);
            });
        } else {
            deferred.resolve(null);
        }

        clearOldView();
    }

    /**
     * Fallback for when the in-animation never reports its end. It waits 1000 ms for a zero-length
     * animation, otherwise three times the duration, for example 500 ms becomes 1500 ms. It clears
     * the listener so the real end cannot run onAnimationComplete a second time.
     */
    private void onAnimNotRun(Animation inA, MediaPlayer<? extends View> olderPlayerFinal, ZMDeferredObject<Void, Throwable, Void> deferred) {
        long t = inAnimation.getDuration();
        if (t == 0)
            t = 1000;
        else
            t *= 3;

        handler.postAtTime(() -> {
            LogHandler.e(TAG, "onAnimNotRun", "Animation not ended " + this);
            inA.setAnimationListener(null);
            onAnimationComplete(olderPlayerFinal, deferred);
        }, animation_token, SystemClock.uptimeMillis() + t);
    }

    @UiThread
    private void setAnimation() {
        if (flipper.getInAnimation() != inAnimation) {
            flipper.setInAnimation(inAnimation);
            flipper.setOutAnimation(outAnimation);
        }

        Animation a = prepPro != null && prepPro.isPending() ? TransitionType.NO_TRANSITION.getInAnimation() : inAnimation;
        flipper.setInAnimation(a);
    }

    @UiThread
    private Promise<Void, Throwable, Void> showNext() {
        ZMDeferredObject<Void, Throwable, Void> deferred = new ZMDeferredObject<>();
        MediaPlayer<? extends View> olderPlayerFinal = oldPlayer;

        setAnimation();

        Animation inA = flipper.getInAnimation();
        inA.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.removeCallbacksAndMessages(animation_token);
                inA.setAnimationListener(null);
                onAnimationComplete(olderPlayerFinal, deferred);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (flipper.getVisibility() != View.VISIBLE)
            flipper.setVisibility(View.VISIBLE);
        onAnimNotRun(inA, olderPlayerFinal, deferred);
        flipper.showNext();
        return deferred.promise();
    }

    @UiThread
    private void removePlayer(MediaPlayer<? extends View> player) {
        if (player == null)
            return;

        View view = player.getView();
        flipper.removeView(view);
    }

    @UiThread
    private void clearOldView(boolean inError) {
        Animation inAnimation = flipper.getInAnimation();
        Animation outAnimation = flipper.getOutAnimation();

        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
        try {
            //In case of exception old view will be new view
            if (inError) {
                if (currentState == HandlerState.BEFORE_PREPARE ||
                        currentState == HandlerState.PREPARE_DONE) {
                    removePlayer(newPlayer);
                    newPlayer = null;
                } else {
                    removePlayer(newPlayer);
                    removePlayer(oldPlayer);
                    flipper.removeAllViews();
                    oldPlayer = null;
                    newPlayer = null;
                }
            } else {
                removePlayer(oldPlayer);
                oldPlayer = null;
            }

            if (flipper.getChildCount() == 0) {
                flipper.setVisibility(View.INVISIBLE);
            }
        } finally {
            flipper.setInAnimation(inAnimation);
            flipper.setOutAnimation(outAnimation);
        }
    }


    @UiThread
    private void clearOldView() {
        clearOldView(false);
    }

    @UiThread
    private void addFreezeListener(MediaWrapper mediaWrapper, MediaPlayer<? extends View> player, long duration) {
        handler.removeCallbacksAndMessages(freezeToken);
        if (player == null)
            return;
        if (duration < 1) {
            if (!(player instanceof ZtemplatePlayerV3))
                LogHandler.e(TAG, "addFreezeListener", "Got duration as zero 0 for media : " + mediaWrapper.getMedia().getName());
            return;
        }
        //long media get 2 extra minutes, short media double their time
        long max = TimeUnit.MINUTES.toSeconds(2);
        if (mediaWrapper.getMedia().getType() == Structure.MediaType.PDF)
            duration = duration * 2;
        // The shift doubles short durations; the boundary is exclusive, so exactly 120 s gives
        // 240000 ms.
        long time = (duration > max ? duration + max : (duration << 1)) * 1000;
        if (time > TimeUnit.MINUTES.toMillis(30)) {
            LogHandler.e(TAG, "addFreezeListener", "Media " + mediaWrapper.getMedia() + "end time > 30 min " + time);
        }

        MediaPlayer<? extends View> finalPlayer = player;
        updateNextNoop(time + 40000);
        handler.postAtTime(() -> {
            LogHandler.e(TAG, "addFreezeListener", mediaWrapper.getMedia().getName() + " Froze, triggering force stop after " + time + "ms for " + finalPlayer);
            finalPlayer._stop();
        }, freezeToken, SystemClock.uptimeMillis() + (time));

    }

    @UiThread
    private void handleKillPlay(ExceptionSuit.KillPlayException ex) {
        switch (currentState) {
            case BEFORE_PREPARE:
                destroyPlayer(newPlayer);
                clearOldView(true);
                break;

            case DONE:
            case BEFORE_PLAY:
                break;
            default:
                break;
        }
        newPlayer = null;
        triggerNext(ex);
    }

    /**
     * Debug listing of the flipper's children, used when stale views are found.
     */
    private String getViewsInFlipper() {
        StringBuilder sb = new StringBuilder("[ ");
        for (int i = 0; i < flipper.getChildCount(); i++) {
            sb.append(flipper.getChildAt(i).toString());
            sb.append(", ");
        }
        sb.append(" ]");
        return sb.toString();
    }

    @UiThread
    private void play(MediaWrapper mWrapper,
                      boolean pendingWelcome) throws JSONException, ExceptionSuit.KillPlayException,
            UnsupportedEncodingException, ExceptionSuit.ZMPlayBackException {
        if (isInStop)
            throw new ExceptionSuit.KillPlayException();

        currentState = HandlerState.BEFORE_PREPARE;
        mWrapper.start();

        MediaPlayer<? extends View> player = createPlayer(mWrapper, pendingWelcome);
        // Refreshed for every item, so the soft-restart check and createVideoPlayer read what the
        // agent reported at the last play.
        props.setHasOnlyOneMedia(mAgent.hasOnlyOneMedia());

        int before = flipper.getChildCount();
        if (before >= 2) {
            LogHandler.e(TAG, "play", "!!!! Critical !!! view not cleared " + getViewsInFlipper(), new Exception());
            destroyPlayer(oldPlayer);
            destroyPlayer(newPlayer);
            flipper.removeAllViews();
        }
        newPlayer = player;
        flipper.addView(player.getView());
        beforePrepare(player, mWrapper);
        addFreezeListener(mWrapper, player, TimeUnit.MINUTES.toSeconds(1));
        // Each phase cancels the prepare watchdog or sets the state before running the observer
        // hook, so a hook that throws still leaves the state accurate for the failure branch.
        player.prepare().then((DonePipe<Void, Void, Throwable, Void>) v -> {
            currentState = HandlerState.PREPARE_DONE;
            handler.removeCallbacksAndMessages(freezeToken);
            beforeShowNext(player, mWrapper);
            return showNext();
        }).then((DonePipe<Void, Void, Throwable, Void>) v -> {
            currentState = HandlerState.BEFORE_PLAY;
            beforePlay(player, mWrapper);
            // From here the new player counts as the one on screen, so the next item's showNext
            // destroys it.
            oldPlayer = newPlayer;
            if (tickerHandler != null)
                tickerHandler.update(holder.t2);
            //wait for the parent's preparation before playing
            if (prepPro != null && prepPro.isPending())
                return prepPro.then((DonePipe<Void, Void, Throwable, Void>) a -> player.play(time -> addFreezeListener(mWrapper, player, time)));

            return player.play(time -> addFreezeListener(mWrapper, player, time));
        }).done(v -> {
            currentState = HandlerState.DONE;
            handler.removeCallbacksAndMessages(freezeToken);
            beforeTriggerNext(player, mWrapper);
            triggerNext();
        }).fail(ex -> {
            handler.removeCallbacksAndMessages(freezeToken);
            onException(player, mWrapper, ex);

            // A kill skips destroying the old player; handleKillPlay decides what to tear down.
            if (ex instanceof ExceptionSuit.KillPlayException) {
                handleKillPlay((ExceptionSuit.KillPlayException) ex);
                return;
            }
            // The old player is destroyed only when it differs from the failing player and the
            // flip has already happened; before that it is still visible and is kept.
            if (oldPlayer != null && oldPlayer != player && currentState != HandlerState.BEFORE_PREPARE
                    && currentState != HandlerState.PREPARE_DONE)
                oldPlayer._destroyPlayer().fail(_ex ->
                        LogHandler.e(TAG, "play", "Exception while clearing oldPlayer " + oldPlayer, _ex));
            // The view cleanup and the retry run whether the destroy succeeds or not. On a destroy
            // failure the original error is attached as suppressed and the destroy error decides
            // the retry delay.
            player._destroyPlayer().then(v -> {
                MediaHandler.this.clearOldView(true);
                triggerNext(ex);
            }).fail(_ex -> {
                MediaHandler.this.clearOldView(true);
                _ex.addSuppressed(ex);
                triggerNext(_ex);
            });
        });
    }

    /**
     * Inflates the template container and hands it to the template player with the shared
     * inflater, props and logo manager.
     */
    private MediaPlayer<? extends View> createZTemplatePlayer(MediaWrapper mWrapper) throws JSONException {
        ConstraintLayout layout = createZTemplateLayout();
        return new ZtemplatePlayerV3(context, layout, inflater, props, lm, mWrapper);
    }

    /**
     * On a box without HDMI input it shows a toast and throws synchronously, which playNext turns
     * into a delayed retry; manufacture and device feed only the message.
     */
    private MediaPlayer<? extends View> createLiveTvPlayer(MediaWrapper mWrapper) {
        String manufacture = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH),
                device = Build.DEVICE.toUpperCase(Locale.ENGLISH);

        if (!ZMUtil.hdmiInBox()) {
            String msg = "Live TV not supported for manufacture " + manufacture + " device " + device;
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            throw new ExceptionSuit.ZMRuntimeException(msg);
        }
        FrameLayout fragment = createHDMIInView();
        return new HDMIInPlayer(context, fragment, props, mWrapper);
    }

    private MediaPlayer<?> createVideoPlayer(MediaWrapper mWrapper)
            throws ExceptionSuit.ZMPlayBackException {
        Structure.Media media = mWrapper.getMedia();

        final boolean useTextureView = VideoUtil.getInstance().canUseTextureView();
        if (!VideoUtil.getInstance().hasNativeDecoder(media)) {
            throw new ExceptionSuit.ZMPlayBackException(mWrapper.getMedia().getName(), "No native decoder", false, false, !props.hasOnlyOneMedia);
        }
        PlayerView view = createExoVideoView(useTextureView);
        return new VideoPlayer(context, view, props, mWrapper);
    }

    @UiThread
    private MediaPlayer<? extends View> createPlayer(MediaWrapper mWrapper, boolean pendingWelcome) throws JSONException, ExceptionSuit.ZMPlayBackException, UnsupportedEncodingException {
        if (pendingWelcome) {
            LinearLayout layout = createWelcomeView();
            return new WelcomePlayer(context, layout, props, mWrapper);
        }

        Structure.MediaType mediaType = mWrapper.getMedia().getType();
        switch (mediaType) {
            case STREAM:
                return new VideoPlayer(context, createExoVideoView(false), props, mWrapper);
            case VIDEO:
                return (MediaPlayer<? extends View>) createVideoPlayer(mWrapper);
            case IMAGE_URL:
            case PDF:
            case IMAGE:
                if (mediaType == Structure.MediaType.IMAGE && mWrapper.getUri().endsWith(".gif")) {
                    ImageView imageView = createGifView();
                    return new GifPlayer(context, imageView, props, mWrapper);
                } else {
                    FrameLayout view = createImageView();
                    return new ImagePlayer(context, view, props, mWrapper);
                }
            case EURL:
            case HTML:
                FrameLayout frameLayout = createWebView();
                return new WebPlayer(context, frameLayout, props, mWrapper);
            case HTML_APP:
                frameLayout = createWebView();
                return new HTMLAppPlayer(context, frameLayout, props, mWrapper);
            case YOUTUBE:
                chkYoutubeAllowed();
                frameLayout = createYoutubeView();
                return new YoutubePlayer(context, frameLayout, props, mWrapper);
            case LIVE_TV:
                return createLiveTvPlayer(mWrapper);
            case ZTEMPLATE:
                return createZTemplatePlayer(mWrapper);
            case FEEDS:
                FeedsHandler.FeedInfo feedInfo = new FeedsHandler.FeedInfo(mWrapper.getMedia());
                if ((feedInfo.type == FeedsHandler.FeedType.RSS_TICKER || feedInfo.type == FeedsHandler.FeedType.RSS) && props.showRSSAsTicker()) {
                    FrameLayout frame = createTickerView();
                    return new RSSTickerPlayer(context, frame, props, mWrapper);
                } else {
                    ViewSwitcher feedsView = createFeedsView();
                    return new FeedsPlayer(context, feedsView, inflater, props, mWrapper);
                }

            case TICKER:
                FrameLayout frame = createTickerView();
                return new SimpleTickerPlayer(context, frame, props, mWrapper);
            default:
                throw new RuntimeException("Unknown mediaType " + mediaType);
        }
    }

    @UiThread
    private FrameLayout createTickerView() {
        return (FrameLayout) this.inflater.inflate(R.layout.ticker_view, this.flipper, false);
    }

    @UiThread
    private ConstraintLayout createZTemplateLayout() {
        return (ConstraintLayout) this.inflater.inflate(R.layout.template_view, this.flipper, false);
    }


    @UiThread
    private FrameLayout createYoutubeView() {
        return (FrameLayout) this.inflater.inflate(R.layout.youtube_view, this.flipper, false);
    }

    @UiThread
    private LinearLayout createWelcomeView() {
        return (LinearLayout) inflater.inflate(R.layout.activity_cross_walk_download, flipper, false);
    }

    @UiThread
    private FrameLayout createImageView() {
        return (FrameLayout) inflater.inflate(R.layout.image_switcher, flipper, false);
    }

    @UiThread
    private ImageView createGifView() {
        return (ImageView) inflater.inflate(R.layout.gif_image_view, flipper, false);
    }

    @UiThread
    private FrameLayout createWebView() {
        final boolean useGeckoWeb = AgentProfile.getInstance().useGeckoWebView();
        int layout;
        if (useGeckoWeb)
            layout = R.layout.gecko_view;
        else
            layout = R.layout.web_view;
        return (FrameLayout) inflater.inflate(layout, flipper, false);
    }

    @UiThread
    private FrameLayout createHDMIInView() {
        FrameLayout fragment = new FrameLayout(this.context);
        fragment.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return fragment;
    }

    @UiThread
    private ViewSwitcher createFeedsView() {
        ViewSwitcher switcher = new ViewSwitcher(context);
        switcher.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return switcher;
    }

    @UiThread
    private PlayerView createExoVideoView(boolean textureVideo) {
        final int id;
        if (textureVideo)
            id = R.layout.exo_texture_video_view;
        else
            id = R.layout.exo_surface_video_view;
        return (PlayerView) inflater.inflate(id, flipper, false);
    }

    /**
     * Holds one observer; a new call replaces the previous one and null turns the hooks off.
     */
    public void setStateChangeObserver(StateChangeObserver handler) {
        this.stateChangeHandler = handler;
    }

    private String getName(MediaWrapper wrapper) {
        return wrapper.getMedia().getName();
    }

    private String getLogString(MediaPlayer<? extends View> player, MediaWrapper mWrapper) {
        return getName(mWrapper) + " p " + player + " mh " + this;
    }

    /**
     * Each hook forwards to the observer only when one is set.
     */
    private void beforePrepare(MediaPlayer<? extends View> player, MediaWrapper mWrapper) {
        if (stateChangeHandler == null)
            return;
        stateChangeHandler.beforePrepare(player, mWrapper);
    }

    private void beforeShowNext(MediaPlayer<? extends View> player, MediaWrapper mWrapper) {
        if (stateChangeHandler == null)
            return;
        stateChangeHandler.beforeShowNext(player, mWrapper);
    }

    private void beforePlay(MediaPlayer<? extends View> player, MediaWrapper mWrapper) {
        if (stateChangeHandler == null)
            return;
        stateChangeHandler.beforePlay(player, mWrapper);
    }

    private void beforeTriggerNext(MediaPlayer<? extends View> player, MediaWrapper mWrapper) {
        if (stateChangeHandler == null)
            return;
        stateChangeHandler.beforeTriggerNext(player, mWrapper);
    }

    /**
     * Reported for failures anywhere in the async chain; synchronous errors thrown before
     * beforePrepare, such as in createPlayer, never reach the observer.
     */
    private void onException(MediaPlayer<? extends View> player, MediaWrapper mWrapper, Throwable ex) {
        if (stateChangeHandler == null)
            return;
        stateChangeHandler.onFail(player, mWrapper, ex);
    }

    private void chkYoutubeAllowed() {
    }

    @Override
    public boolean hasParent() {
        return isChild;
    }

    /**
     * Returns null for an empty slot, which the string concatenation in logPlayerState prints as
     * "null".
     */
    private String getPlayerInfo(@Nullable MediaPlayer<? extends View> mp) {
        if (mp == null)
            return null;
        StringBuilder builder = new StringBuilder("{ ");
        builder.append(" state ");
        builder.append(mp.getState());
        builder.append(" media ");
        builder.append(mp.getMediaInfo());
        builder.append(" ");
        builder.append(mp);
        builder.append("}");

        return builder.toString();
    }

    /**
     * Reads fields owned by the UI thread, so logCurrentState runs it there when called from
     * another thread.
     */
    private void logPlayerState() {
        LogHandler.i(TAG, "logPlayerState", "OldPlayer " + getPlayerInfo(oldPlayer) + " newPlayer " + getPlayerInfo(newPlayer) +
                " state " + currentState + " handler " + stateChangeHandler);
    }

    /**
     * Formats a thread header and its frames, one per line with CRLF endings, for freeze reports.
     */
    private String getStackTrace(Thread th) {
        if (th == null)
            return "Null Thread";
        StringBuilder builder = new StringBuilder("Id: ");
        builder.append(th.getId());
        builder.append(" Name: ");
        builder.append(th.getName());
        builder.append(" State: ");
        builder.append(th.getState());
        builder.append(" Group: ");
        builder.append(th.getThreadGroup());
        builder.append(" Priority: ");
        builder.append(th.getPriority());
        builder.append("\r\n");
        StackTraceElement[] elements = th.getStackTrace();
        for (StackTraceElement e : elements) {
            builder.append("\tat ");
            builder.append(e);
            builder.append("\r\n");
        }

        return builder.toString();
    }

    //For debugging freezes
    @Override
    public void logCurrentState() {
        // Dumps the main thread's stack and this handler's queued messages, which include any
        // pending watchdog and animation fallback, so a stuck lane can be diagnosed from any
        // thread.
        Thread uiThread = Looper.getMainLooper().getThread();
        String stack = getStackTrace(uiThread);

        StringBuilder handlerBuilder = new StringBuilder();
        Printer p = log -> {
            handlerBuilder.append(log);
            handlerBuilder.append('\r');
            handlerBuilder.append('\n');
        };
        handler.dump(p, "");

        LogHandler.i(TAG, "logCurrentState", "UI Thread stack \r\n" + stack + " Handler state\r\n" + handlerBuilder);

        // Player state is read on the UI thread: posted there from other threads, run inline when
        // already on it.
        if (Thread.currentThread() != uiThread) {
            LogHandler.i(TAG, "logCurrentState", "Requesting playerState via UI thread");
            PooledExecutors.getUIHandler().postDelayed(this::logPlayerState, 0);
        } else {
            logPlayerState();
        }
    }

    /**
     * On success the hooks fire in order: beforePrepare after the view is added, beforeShowNext
     * after prepare, beforePlay after the flip, beforeTriggerNext when play ends. onFail replaces
     * the rest of the sequence when any stage fails.
     */
    public interface StateChangeObserver {
        void beforePrepare(MediaPlayer<? extends View> player, MediaWrapper mWrapper);

        void beforeShowNext(MediaPlayer<? extends View> player, MediaWrapper mWrapper);

        void beforePlay(MediaPlayer<? extends View> player, MediaWrapper mWrapper);

        void beforeTriggerNext(MediaPlayer<? extends View> player, MediaWrapper mWrapper);

        void onFail(MediaPlayer<? extends View> player, MediaWrapper mWrapper, Throwable ex);
    }

    /**
     * Fields left unset stay false or 0, so a built Props with no size reports width and height of
     * 0.
     */
    public static class PropsBuilder {
        private float width, height;
        private boolean showRSSAsTicker, transBack;

        public PropsBuilder() {

        }

        public PropsBuilder setTransBack(boolean transBack) {
            this.transBack = transBack;
            return this;
        }

        public PropsBuilder setShowRSSAsTicker(boolean showRSSAsTicker) {
            this.showRSSAsTicker = showRSSAsTicker;
            return this;
        }

        public PropsBuilder setWidth(float width) {
            this.width = width;
            return this;
        }

        public PropsBuilder setHeight(float height) {
            this.height = height;
            return this;
        }

        public Props build() {
            return new Props(this);
        }
    }

    /**
     * Everything is fixed at construction except hasOnlyOneMedia, which play updates for every
     * item.
     */
    public static class Props {
        private final boolean showRSSAsTicker, tranBackground;
        private final float width, height;
        private boolean hasOnlyOneMedia;

        /**
         * Reached from the outer class's short constructor, the only caller shown.
         */
        private static Props createDefault(boolean landscape) {
            return new Props(landscape);
        }

        /**
         * Orients the system display size to the requested orientation. For example, a 1920×1080
         * display gives 1920×1080 for landscape and 1080×1920 for portrait, and a 1080×1920
         * display requested as landscape gives 1920×1080. A square display keeps its values.
         */
        private Props(boolean landscape) {
            showRSSAsTicker = false;
            tranBackground = false;

            int width = Resources.getSystem().getDisplayMetrics().widthPixels,
                    height = Resources.getSystem().getDisplayMetrics().heightPixels;
            if (width > height && landscape) {
                this.width = width;
                this.height = height;
            } else if (width > height) {
                this.width = height;
                this.height = width;
            } else if (width < height && landscape) {
                this.width = height;
                this.height = width;
            } else {
                this.width = width;
                this.height = height;
            }
        }

        /**
         * Copies the builder's values; hasOnlyOneMedia starts false until play sets it.
         */
        private Props(PropsBuilder builder) {
            this.showRSSAsTicker = builder.showRSSAsTicker;
            this.tranBackground = builder.transBack;
            this.width = builder.width;
            this.height = builder.height;
        }

        /**
         * Private, yet read by createPlayer, since an outer class can access a nested class's
         * private members.
         */
        private boolean showRSSAsTicker() {
            return showRSSAsTicker;
        }

        /**
         * Private so that only the outer handler updates it, once per played item.
         */
        private void setHasOnlyOneMedia(boolean onlyOneMedia) {
            hasOnlyOneMedia = onlyOneMedia;
        }

        public boolean hasOnlyOneMedia() {
            return hasOnlyOneMedia;
        }

        public boolean isTranBackground() {
            return tranBackground;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }
    }
}
