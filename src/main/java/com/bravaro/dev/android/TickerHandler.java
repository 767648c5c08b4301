/*
 * Runs a ticker strip inside the given frame, playing the media items a TickerAgent hands out one
 * after another on the main looper. update either swaps in a new agent through restart or tears
 * everything down through destroy. restart resizes the frame from the agent's size percentage and
 * puts it at the top or bottom. playNext builds a player on a fresh child view and drops older
 * views once that player is prepared. On completion or failure, triggerNext destroys the player
 * and schedules the next item, with the started flag gating every step.
 */
package com.bravaro.dev.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.player.AbstractTickerPlayer;
import com.bravaro.dev.android.player.MediaPlayer;
import com.bravaro.dev.android.player.RSSTickerPlayer;
import com.bravaro.dev.android.player.SimpleTickerPlayer;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.schedule.TickerAgent;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.concurrent.TimeUnit;

import org.jdeferred.DonePipe;

public class TickerHandler {
    private static final String TAG = TickerHandler.class.getCanonicalName();
    private final Handler handler;
    private final Context ctx;
    private final FrameLayout tickerFrame;
    private final LayoutInflater inflater;
    /**
     * Player for the item now showing; destroyPlayer clears it before starting the asynchronous
     * destroy.
     */
    private MediaPlayer<?> cPlayer;
    private Structure.Media current;
    /**
     * Set by init and cleared by destroy; playNext and the retry in triggerNext check it, so
     * callbacks already queued do nothing after destroy.
     */
    private boolean started;
    private TickerAgent agent;
    private MediaHandler.Props props;

    TickerHandler(Context ctx, LayoutInflater inflater, MediaHandler.Props props, FrameLayout tickerFrame) {
        this.ctx = ctx;
        this.inflater = inflater;
        this.props = props;
        this.tickerFrame = tickerFrame;
        // Bound to the main looper so playNext and its retries run on the UI thread, where child
        // views are added and removed.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Rebuilds props with full screen width and a bar height derived from the size percentage;
     * players created later get the new props, while a running ticker player only has its text
     * height updated.
     */
    private void updatePropsForTickerSize(int size) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int tH = ZMUtil.calcTickerBarHeightPxFromSize(metrics, size);
        props = new MediaHandler.PropsBuilder()
                .setShowRSSAsTicker(true)
                .setWidth(metrics.widthPixels)
                .setHeight(tH)
                .setTransBack(true)
                .build();
        if (cPlayer instanceof AbstractTickerPlayer) {
            ((AbstractTickerPlayer) cPlayer).updateTickerTextHeight(tH);
        }
        updateTicker(tH);
    }

    private void init() {
        if (started) return;
        // Posting rather than calling directly lets restart assign agent before playNext reads it,
        // since agent is still null on the first start.
        handler.postDelayed(this::playNext, 0);
        started = true;
    }

    private FrameLayout createTickerView() {
        // Inflated against tickerFrame for its layout params but not attached, then added
        // explicitly so it is appended after any older views.
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.ticker_view, tickerFrame, false);
        tickerFrame.addView(v);
        return v;
    }

    private void restart(TickerAgent newAgent) {
        init();
        // Positions the new agent relative to the item now playing; on false the running player is
        // stopped, and the next item comes from the new agent because agent is already replaced.
        boolean nextSet = newAgent.setNextIndex(current);
        this.agent = newAgent;
        updatePropsForTickerSize(agent.getTickerSizeInPercentage());
        if (!nextSet) stop();
    }

    void update(@Nullable TickerAgent newAgent) {
        // Identity check: handing in the same agent instance again changes nothing.
        if (this.agent == newAgent) return;
        if (newAgent == null) {
            destroy();
        } else {
            restart(newAgent);
        }
    }

    private void triggerNext(MediaWrapper wrapper) {
        triggerNext(wrapper, null);
    }

    private void triggerNext(MediaWrapper wrapper, Throwable throwable) {
        destroyPlayer(wrapper);
        // A null throwable or a KillPlayException counts as a normal end and moves on at once;
        // other failures wait 10 seconds, and EmptyFeed is retried without being logged.
        if (throwable == null || throwable instanceof ExceptionSuit.KillPlayException) {
            playNext();
        } else {
            if (!(throwable instanceof ExceptionSuit.EmptyFeed))
                LogHandler.e(TAG, "triggerNext", "Exception while trying to play " + current, throwable);
            if (started) handler.postDelayed(this::playNext, TimeUnit.SECONDS.toMillis(10));
        }

    }

    private void destroyPlayer(MediaWrapper wrapper) {
        final MediaPlayer<?> currentPlayer = cPlayer;
        if (currentPlayer == null) return;
        // Cleared first so cPlayer never points at a player being torn down.
        cPlayer = null;
        //destroy runs asynchronously; failures are only logged
        currentPlayer._destroyPlayer().fail(ex -> LogHandler.e(TAG, "destroyPlayer", "Exception while clearing player " + currentPlayer + " with m " + wrapper.getMedia(), ex));
    }

    private void playNext() {
        if (!started) return;
        // Shown again for each item because destroy hides the frame.
        tickerFrame.setVisibility(View.VISIBLE);
        MediaWrapper wrapper = agent.getNext();
        current = wrapper.getMedia();
        // createPlayer adds the new view now, but older views stay visible until prepare succeeds.
        final MediaPlayer<?> player = createPlayer(wrapper);
        cPlayer = player;
        player.prepare()
                .then((DonePipe<Void, Void, Throwable, Void>) f -> {
                    // The newest child is the one created for this player, so removing from index
                    // 0 keeps only it; with an old and a new view, the old one at 0 is removed.
                    while (tickerFrame.getChildCount() > 1)
                        tickerFrame.removeViewAt(0); //clear older view
                    return player.play(dr -> {
                    });
                }).done(r -> triggerNext(wrapper))
                .fail(ex -> triggerNext(wrapper, ex));
    }

    private MediaPlayer<FrameLayout> createPlayer(MediaWrapper wrapper) {
        // TICKER items get SimpleTickerPlayer and every other type RSSTickerPlayer; each call
        // inflates and attaches a new child view.
        return wrapper.getMedia().getType() == Structure.MediaType.TICKER ? new SimpleTickerPlayer(ctx, createTickerView(), props, wrapper) :
                new RSSTickerPlayer(ctx, createTickerView(), props, wrapper);
    }

    void destroy() {
        // Order matters: stop the player, clear started so pending callbacks return early, empty
        // and hide the frame, drop queued callbacks, and forget the agent so any later non-null
        // update restarts.
        stop();
        started = false;
        tickerFrame.setVisibility(View.GONE);
        tickerFrame.removeAllViews();
        handler.removeCallbacksAndMessages(null);
        agent = null;
    }

    void stop() {
        if (cPlayer != null) cPlayer._stop();
    }

    /**
     * Needs agent set; restart assigns it before calling this.
     */
    private void updateTicker(int tH) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tickerFrame.getLayoutParams();
        layoutParams.gravity = agent.isOnTop() ? Gravity.TOP : Gravity.BOTTOM;
        layoutParams.height = tH;
        tickerFrame.setLayoutParams(layoutParams);
    }
}
