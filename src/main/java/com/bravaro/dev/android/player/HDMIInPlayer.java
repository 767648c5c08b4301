/*
 * Shows a live HDMI input feed as one scheduled media item, using a device-specific view chosen
 * from the manufacturer and model. Preparing only builds the view and hooks its events. Playing
 * attaches the view and returns the diff promise, which settles when the item's remaining time
 * runs out, when stop is called, or when the view reports an error. Ending waits for the view's
 * surface to report it was destroyed, with a two-second fallback, and waitingForDestroy makes sure
 * only one of those two paths finishes the clear.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.ZMDeferredObject;
import com.bravaro.dev.android.widget.AndroidTvView;
import com.bravaro.dev.android.widget.HDMIInSurfaceView;
import com.bravaro.dev.android.widget.HDMIInView;

import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jdeferred.Promise;

public class HDMIInPlayer extends MediaPlayer<FrameLayout> {

    private static final String TAG = HDMIInPlayer.class.getName();

    private HDMIInView hdmiView;
    private final ZMDeferredObject<Void, Throwable, Void> diff = new ZMDeferredObject<>();
    private final AtomicBoolean waitingForDestroy = new AtomicBoolean(false);
    private volatile ScheduledFuture<?> pendingClear;

    public HDMIInPlayer(Context context, FrameLayout view, MediaHandler.Props props, MediaWrapper mw) {
        super(context, view, props, mw);
    }

    /**
     * Manufacturer and model are lower-cased with an English locale so the checks do not depend on
     * the device language. Realtek and Zidoo boxes, MStar and Sony each get their own layout. Any
     * other device falls through to the generic layout. The view is inflated against the parent
     * for its layout params but is not attached here.
     */
    private HDMIInView createView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        String model = Build.MODEL.toLowerCase(Locale.ENGLISH);

        if ("realtek".equals(manufacturer) || "zidoo_x9s".equals(model) || "zidoo".equals(manufacturer)) {
            return (HDMIInSurfaceView) inflater.inflate(R.layout.rtk_hdmi_in_view,
                    view, false);
        }
        if (manufacturer.startsWith("mstar")) {
            return (HDMIInSurfaceView) inflater.inflate(R.layout.mstar_hdmi_in_view,
                    view, false);
        }
        if (manufacturer.startsWith("sony")) {
            return (AndroidTvView) inflater.inflate(R.layout.android_tv_view,
                    view, false);
        }
        return (HDMIInSurfaceView) inflater.inflate(R.layout.iadea_hdmi_in_view,
                view, false);
    }

    @Override
    protected Promise<Void, Throwable, Void> _prepare() {
        LogHandler.i(TAG, "_prepare", "Came in prepare");
        hdmiView = createView();
        // Any view error tears down the view and rejects the play promise. destroyed only acts
        // after clearResource has set waitingForDestroy, and the compare-and-set means it runs at
        // most once per clear.
        HDMIInView.EventListener listener = new HDMIInView.EventListener() {
            @Override
            public void onError(Throwable ex) {
                _clearResource();
                diff.reject(new ExceptionSuit.ZMPlayBackException(ex,
                        getMedia().getName(), ex.getMessage(), true));
            }

            @Override
            public void onActive() {
                LogHandler.i(TAG, "_prepare.onActive", "came in");
            }

            @Override
            public void destroyed() {
                LogHandler.i(TAG, "destroyed", "waitingForDestroy " + waitingForDestroy.get() + " pendingClear " + pendingClear);
                if (waitingForDestroy.compareAndSet(true, false)) {
                    if (pendingClear != null) {
                        pendingClear.cancel(false);
                    }
                    pendingClear = null;
                    hdmiView.destroy();
                    resolvePromise();
                }
            }
        };
        // The second argument is true only when the item's volume is 0.
        hdmiView.init(listener, getVolume() == 0);
        LogHandler.i(TAG, "_prepare", hdmiView + " attached to parent view");
        // Prepare never fails here; view errors surface later through diff.
        return ZMDeferredObject.getResolvedPromise(null);
    }

    @Override
    protected Promise<Void, Throwable, Void> _play(DurationListener listener) {
        listener.duration(mw.getDuration());
        // The view is only added to the layout now, after prepare succeeded.
        view.addView((View) hdmiView);
        LogHandler.i(TAG, "_play", "Came in play");
        // When the remaining duration ends, the clear runs only if nothing else has already
        // settled diff.
        postDelayedInMs(() -> {
            if (diff.isPending()) {
                clearResource();
            }
        }, mw.getLeftDurationInMs());
        return diff.promise();
    }

    /**
     * Pausing is not supported; both pause calls fail with AbstractMethodError.
     */
    @Override
    protected void _pause() {
        throw new AbstractMethodError();
    }

    @Override
    protected void _releasePause() {
        throw new AbstractMethodError();
    }

    /**
     * Exceptions while removing or destroying the view are logged, so a failed teardown never
     * stops the promise from settling.
     */
    private void _clearResource() {
        try {
            if (view.getChildCount() > 0) {
                view.removeAllViews();
            }
            hdmiView.destroy();
        } catch (Exception ex) {
            LogHandler.e(TAG, "_clearResource", "Exception when clearing ", ex);
        }
    }

    private void resolvePromise() {
        // A clear started because playback was stopped ends as a kill-play rejection instead of a
        // normal completion.
        if (stopPlayingTriggered()) {
            diff.reject(new ExceptionSuit.KillPlayException());
            return;
        }
        diff.resolve(null);
    }

    /**
     * If the surface is already inactive there is nothing to wait for, so the view is cleared and
     * the promise settled at once. Otherwise the promise settles from the destroyed callback or
     * from the fallback task, whichever wins the flag.
     */
    private void clearResource() {
        if (hdmiView != null) {
            LogHandler.i(TAG, "clearResource", "surfaceActive " + hdmiView.isSurfaceActive());
            if (!hdmiView.isSurfaceActive()) {
                _clearResource();
                resolvePromise();
                return;
            }
            // Wait for the surface to be destroyed; fall back to a manual clear after a delay
            waitingForDestroy.set(true);
            // The fallback is scheduled before the views are removed. That way pendingClear is
            // already set if removing the view makes it report destroyed, and the callback can
            // cancel it.
            pendingClear = PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("HDMIInPlayer.clearResource", 2L,
                    TimeUnit.SECONDS, () -> {
                if (waitingForDestroy.compareAndSet(true, false)) {
                    LogHandler.i(TAG, "clearResource.run", "running manual clear");
                    _clearResource();
                    resolvePromise();
                }
            }));
            if (view.getChildCount() > 0) {
                view.removeAllViews();
            }
        }
    }

    @Override
    protected void stop() {
        // If diff is already settled, a repeated stop does nothing.
        if (diff.isPending()) {
            clearResource();
        } else {
            LogHandler.i(TAG, "stop", "Already stopped");
        }
    }

    @Override
    protected Promise<Void, Throwable, Void> destroyPlayer() {
        return ZMDeferredObject.getResolvedPromise(null);
    }
}
