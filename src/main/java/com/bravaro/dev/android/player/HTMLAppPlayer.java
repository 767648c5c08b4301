/*
 * Plays an HTML app item in a WebView and lets the page's JavaScript drive the player's promises.
 * Preparing loads the app URL with its headers and exposes ZMHTMLAppInterface to the page. Page
 * callbacks are posted as messages to ZMInterfaceHandler on the preparing thread's looper, which
 * resolves or rejects the current diff depending on the player state. _play swaps in a new diff
 * that settles when the item's time runs out, when the page signals its end, or on error. New data
 * from HTMLAppHandler is pushed to the page by calling its updateData function.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.State;
import com.bravaro.dev.android.media.HTMLAppHandler;
import com.bravaro.dev.android.media.WebHandler;
import com.bravaro.dev.android.player.util.WebViewHandler;
import com.bravaro.dev.android.player.util.ZMWebInterface;
import com.bravaro.dev.android.player.util.ZMWebViewClient;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.ZMDeferredObject;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jdeferred.Promise;

public class HTMLAppPlayer extends MediaPlayer<FrameLayout> {
    private static final String TAG = HTMLAppPlayer.class.getName();
    /**
     * Replaced at the start of both prepare and play, so page messages always act on whichever
     * phase is current.
     */
    private ZMDeferredObject<Void, Throwable, Void> diff;
    private WebViewHandler<?> handler;
    ZMHTMLAppInterface iFace;
    MyEventListener eventListener;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    public HTMLAppPlayer(Context context, FrameLayout v, MediaHandler.Props props, MediaWrapper mw) {
        super(context, v, props, mw);
    }

    @Override
    protected Promise<Void, Throwable, Void> _prepare() {
        diff = new ZMDeferredObject<>();
        try {
            // If canShow throws, control jumps to the catch block and prepare is rejected before
            // any page is loaded.
            HTMLAppHandler.getInstance().canShow(mw.getMedia());
            handler = WebViewHandler.createHandler(view.findViewById(R.id.webView),
                    view, new ZMWebViewClient.EventListener() {
                        @Override
                        public void onPageFinished(String url) {
                        }

                        @Override
                        public void onException(String msg, Exception ex) {
                            if (diff.isPending()) {
                                diff.reject(ex);
                            }
                        }

                        @Override
                        public void doDestroy(boolean isTimeout) {
                            destroy(isTimeout);
                        }
                    });
            String url = WebHandler.getInstance().getURL(mw);
            Map<String, String> headers = WebHandler.getInstance().getHeaders(mw);
            // Messages are handled on the looper of the thread calling prepare, so JavaScript
            // callbacks arriving on other threads are moved onto that one.
            iFace = new ZMHTMLAppInterface(new ZMInterfaceHandler(Looper.myLooper(), this));
            handler.load(url, headers, iFace)
                    .fail(ex -> diff.reject(ex));
        } catch (Exception ex) {
            diff.reject(ex);
        }
        // If neither LOAD nor RENDER arrives within the configured number of seconds, prepare is
        // rejected. This also covers a page that never calls back.
        diff.rejectIfPending(null, AgentProfile.getInstance().getHTMLAppForceRejectTimeInSec());
        return diff.promise();
    }

    @Override
    protected Promise<Void, Throwable, Void> _play(DurationListener l) {
        l.duration(mw.getDuration());
        eventListener = new MyEventListener();
        HTMLAppHandler.getInstance().addEventListener(mw.getMedia(), eventListener);
        // This new deferred leaves the prepare promise's settled state behind, so an END message
        // can now resolve play.
        diff = new ZMDeferredObject<>();
        // Normal completion: after the remaining duration, listeners are detached before the play
        // promise resolves.
        super.postDelayedInMs(() -> {
            clearListeners();
            diff.resolve(null);
        }, mw.getLeftDurationInMs());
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

    /**
     * removeCallbacksAndMessages(null) drops queued page events, so none of them act on the player
     * after this point. Safe to call twice because both fields are null-checked.
     */
    private void clearListeners() {
        if (eventListener != null) {
            HTMLAppHandler.getInstance().removeEventListener(mw.getMedia(), eventListener);
        }
        eventListener = null;
        if (iFace != null) {
            iFace.handler.removeCallbacksAndMessages(null);
        }
        iFace = null;
    }

    /**
     * Runs once. The flag stops the WebView handler from being destroyed a second time by both
     * doDestroy and destroyPlayer.
     */
    private void destroy(boolean timeout) {
        if (destroyed.get()) {
            return;
        }
        clearListeners();
        if (handler != null) {
            handler.destroy(timeout);
        }
        destroyed.set(true);
    }

    @Override
    protected void stop() {
        WebHandler.getInstance().stop();
        clearListeners();
        // During prepare no kill-play is raised. The prepare promise is left to page events or the
        // force-reject timeout.
        if (getState() != State.PREPARE) {
            raiseKillPlay(diff);
        } else {
            LogHandler.e(TAG, "stop", "Still in prepared state. So, not resolving via kill play");
        }
    }

    @Override
    protected Promise<Void, Throwable, Void> destroyPlayer() {
        destroy(false);
        return ZMDeferredObject.getResolvedPromise(null);
    }

    class MyEventListener implements HTMLAppHandler.EventListener {
        @Override
        public void onNewData() {
            if (iFace != null) {
                iFace.onMetaDataChange();
            }
        }
    }

    /**
     * Message codes are these ordinals, so sender and handler depend on the same constant order.
     */
    private enum Event {
        LOAD,
        RENDER,
        END,
        ERROR,
        UPDATE_MEAT;
    }

    static class ZMHTMLAppInterface implements ZMWebInterface {
        private final Handler handler;

        ZMHTMLAppInterface(Handler handler) {
            this.handler = handler;
        }

        @JavascriptInterface
        public void onLoad(int a) {
            // The int is forwarded as arg1. The handler treats only 1 as a successful load.
            handler.obtainMessage(Event.LOAD.ordinal(), a, 0).sendToTarget();
        }

        /**
         * A no-argument call from the page counts as a successful load.
         */
        @JavascriptInterface
        public void onLoad() {
            onLoad(1);
        }

        @JavascriptInterface
        public void onRender() {
            handler.obtainMessage(Event.RENDER.ordinal()).sendToTarget();
        }

        @JavascriptInterface
        public void onEnd() {
            handler.obtainMessage(Event.END.ordinal()).sendToTarget();
        }

        @JavascriptInterface
        public void onError(String msg, int code) {
            handler.obtainMessage(Event.ERROR.ordinal(), code, 0, msg).sendToTarget();
        }

        public void onMetaDataChange() {
            handler.obtainMessage(Event.UPDATE_MEAT.ordinal()).sendToTarget();
        }
    }

    static class ZMInterfaceHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the player alive. Messages for a
         * collected player are silently dropped.
         */
        private final WeakReference<HTMLAppPlayer> playerRef;

        private ZMInterfaceHandler(Looper looper, HTMLAppPlayer p) {
            super(looper);
            playerRef = new WeakReference<>(p);
        }

        private void resolvePreparePromise(HTMLAppPlayer p) {
            // Resolves only while still preparing. A LOAD or RENDER arriving after play has
            // started therefore does not end playback.
            if (p.getState() == State.PREPARE && p.diff.isPending()) {
                p.diff.resolve(null);
            }
        }

        private void resolvePlayPromise(HTMLAppPlayer p) {
            // END settles only the play phase. If the page ends during prepare, nothing happens.
            if (p.getState() != State.PREPARE && p.diff.isPending()) {
                p.diff.resolve(null);
            }
        }

        private void _handleMessage(Message msg) {
            HTMLAppPlayer p = playerRef.get();
            if (p != null) {
                int ord = msg.what;
                // Codes at or beyond the number of events are logged and ignored instead of
                // indexing past the array.
                if (ord >= Event.values().length) {
                    LogHandler.e(TAG, "_handleMessage", "Wrong event value " + msg.what);
                    return;
                }
                Event e = Event.values()[ord];
                switch (e) {
                    case LOAD:
                        if (msg.arg1 == 1) { // 1 is success
                            resolvePreparePromise(p);
                        }
                        return;
                    case RENDER:
                        resolvePreparePromise(p);
                        return;
                    case END:
                        resolvePlayPromise(p);
                        return;
                    case ERROR:
                        // For example, a page reporting code 5 with message "x" yields "ErrorCode:
                        // 5ErrorMsg: x" as the rejection text.
                        String err = "ErrorCode: " + msg.arg1 + "ErrorMsg: " + msg.obj;
                        if (p.diff.isPending()) {
                            p.diff.reject(new ExceptionSuit.ZMPlayBackException(p.getMedia().getName(), err, true));
                        }
                        return;
                    case UPDATE_MEAT:
                        WebView view = p.view.findViewById(R.id.webView);
                        // The result of updateData() is not used.
                        view.evaluateJavascript("updateData()", null);
                        return;
                    default:
                        LogHandler.e(TAG, "_handleMessage", "No handler for " + e);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Catching Throwable keeps a failing message from escaping into the looper and
            // stopping later messages.
            try {
                _handleMessage(msg);
            } catch (Throwable t) {
                LogHandler.e(TAG, "handleMessage", "Exception while processing message " + msg, t);
            }
        }
    }
}
