/*
 * Shows a scheduled web page in a WebView through WebViewHandler. _prepare loads the URL with its
 * headers and settles diff on a page-finished event, on a failure for the base URL, or after
 * FORCE_SHOW_TIME through resolveIfPending. _play replaces diff with a promise that resolves when
 * the remaining scheduled time runs out. The destroyed flag makes sure the handler is torn down at
 * most once.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.widget.FrameLayout;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.State;
import com.bravaro.dev.android.media.WebHandler;
import com.bravaro.dev.android.player.util.WebViewHandler;
import com.bravaro.dev.android.player.util.ZMWebViewClient;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.ZMDeferredObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jdeferred.Promise;

public class WebPlayer extends MediaPlayer<FrameLayout> {
    private static final String TAG = WebPlayer.class.getName();
    /**
     * Delay passed to resolveIfPending in _prepare, so preparation can settle even without an
     * onPageFinished callback.
     */
    private static final long FORCE_SHOW_TIME = 40L;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Replaced by both _prepare and _play; stop and the callbacks act on whichever instance is
     * current.
     */
    private ZMDeferredObject<Void, Throwable, Void> diff;
    private WebViewHandler<?> handler;

    public WebPlayer(Context context, FrameLayout view, MediaHandler.Props ch, MediaWrapper mw) {
        super(context, view, ch, mw);
    }

    /**
     * Returns null when the headers cannot be fetched, and the page still loads without them.
     */
    private Map<String, String> getHeaders() {
        Map<String, String> map = null;
        try {
            map = WebHandler.getInstance().getHeaders(mw);
        } catch (Exception e) {
            LogHandler.e(TAG, "getHeaders", "Exception while trying to get headers for " + mw.getMedia());
        }

        return map;
    }

    protected Promise<Void, Throwable, Void> _prepare() {
        diff = new ZMDeferredObject<>();

        final String baseURL = WebHandler.getInstance().getURL(mw);
        handler = WebViewHandler.createHandler(view.findViewById(R.id.webView), view, new ZMWebViewClient.EventListener() {
            @Override
            public void onException(String url, Exception e) {
                // Only failures of the base URL reject preparation; errors from other URLs the
                // page loads are ignored.
                if (diff.isPending() && baseURL.equals(url))
                    diff.reject(new ExceptionSuit.ZMPlayBackException(e, getMedia().getName(), e.getMessage(), true));
            }

            @Override
            public void onPageFinished(String url) {
                // Resolves only while the player is still in State.PREPARE, so page loads later in
                // playback are ignored.
                if (diff.isPending() && getState() == State.PREPARE)
                    diff.resolve(null);
            }

            @Override
            public void doDestroy(boolean force) {
                WebPlayer.this.destroy(force);
            }
        });
        handler.load(baseURL, getHeaders(), null)
                .fail(e -> diff.reject(new ExceptionSuit.ZMPlayBackException(e, getMedia().getName(), e.getMessage(), true)));

        diff.resolveIfPending(null, FORCE_SHOW_TIME);
        return diff.promise();
    }

    @Override
    public Promise<Void, Throwable, Void> _play(DurationListener dl) {
        // Reports the scheduled duration, then resolves after the time still left on the schedule.
        dl.duration(mw.getDuration());
        diff = new ZMDeferredObject<>();
        diff.resolveInMs(null, mw.getLeftDurationInMs());
        return diff.promise();
    }

    protected void _pause() {
        throw new AbstractMethodError();
    }

    protected void _releasePause() {
        throw new AbstractMethodError();
    }

    /**
     * The flag guards the handler teardown, so repeated calls do nothing.
     */
    private void destroy(boolean skipIfRequested) {
        if (destroyed.get())
            return;

        handler.destroy(skipIfRequested);
        destroyed.set(true);
    }

    public Promise<Void, Throwable, Void> destroyPlayer() {
        destroy(false);
        return ZMDeferredObject.getResolvedPromise(null);
    }

    /**
     * Stops the web handler, but skips the kill while still preparing, leaving the prepare promise
     * to settle on its own.
     */
    public void stop() {
        WebHandler.getInstance().stop();
        if (getState() != State.PREPARE)
            raiseKillPlay(diff);
        else
            LogHandler.i(TAG, "stop", "Still in prepared state. So, not resolving via kill play");
    }
}
