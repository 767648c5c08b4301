/*
 * Base for HDMI-in views that draw onto a SurfaceView through subclass hooks. init registers the
 * surface callbacks, calls _init, and arms a 15-second main-thread error that surfaceCreated
 * cancels. Each surfaceChanged opens the picture-in-picture at the view's screen position and
 * size, and surfaceDestroyed closes it and tells the listener. destroy tears down at most once,
 * releasing the surface and cancelling the timeout. pipClosed keeps _closePip from running twice
 * in a row, and firstTime lets onActive reach the listener at most once.
 */
package com.bravaro.dev.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravaro.dev.android.LogHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HDMIInSurfaceView extends SurfaceView implements SurfaceHolder.Callback, HDMIInView {
    private static final String TAG = "com.bravaro.dev.android.widget.HDMIInSurfaceView";
    private Surface surface = null;
    private EventListener ev;
    /**
     * Read by runAfter callbacks and openPip; once true, destroy returns early and no new pip
     * opens.
     */
    private volatile boolean destroyed = false;
    private boolean pipClosed = false;
    /**
     * Tag for the timeout post, so removeCallbacksAndMessages(token) cancels only it and leaves
     * runAfter posts alone.
     */
    private final Object token = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean firstTime = new AtomicBoolean(true);
    private final AtomicBoolean surfaceCreated = new AtomicBoolean(false);
    /**
     * Set in init before _init, so subclass hooks can read it.
     */
    protected boolean mute;

    abstract void _init();
    abstract void _destroy();
    abstract void _openPip(SurfaceHolder holder, int x, int y, int width, int height) throws Throwable;
    abstract void _closePip();

    public HDMIInSurfaceView(Context context) {
        super(context);
    }

    public HDMIInSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HDMIInSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void init(EventListener ev, boolean mute) {
        this.ev = ev;
        getHolder().addCallback(this);
        long now = SystemClock.uptimeMillis();
        long throwExceptionAt = now + TimeUnit.SECONDS.toMillis(15);
        // The deadline is on the uptime clock that postAtTime uses, and the lambda reads this.ev
        // when it fires.
        handler.postAtTime(() -> this.ev.onError(new Exception("Surface not created in 15 sec")), token, throwExceptionAt);
        this.mute = mute;
        _init();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        int[] location = new int[2];
        // Screen coordinates, not layout-relative ones, are passed on as x and y.
        this.getLocationOnScreen(location);
        LogHandler.i(TAG, "surfaceChanged", "holder " + holder + " format " + format + " width " + width + " height " + height + " x " + location[0] + " y " + location[1]);
        openPip(holder, location[0], location[1], width, height);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        LogHandler.i(TAG, "surfaceCreated", "holder " + holder + " thread " + Thread.currentThread());
        surfaceCreated.set(true);
        surface = holder.getSurface();
        handler.removeCallbacksAndMessages(token);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        LogHandler.i(TAG, "surfaceDestroyed", "called " + Thread.currentThread());
        surface = null;
        surfaceCreated.set(false);
        // Callbacks are registered only in init, so ev is already set when this runs.
        closePip();
        ev.destroyed();
    }

    public final boolean isSurfaceActive() {
        return surfaceCreated.get();
    }

    /**
     * Posts untagged, so destroy does not cancel these runnables; one that comes due after destroy
     * does nothing.
     */
    void runAfter(Runnable r, long delay) {
        handler.postDelayed(() -> {
            if (!destroyed) {
                r.run();
            }
        }, delay);
    }

    public final void destroy() {
        LogHandler.i(TAG, "destroy", "Thread " + Thread.currentThread() + " destroy " + destroyed);
        if(destroyed) return;
        _destroy();
        // The surface is released only while the holder still counts as created; after
        // surfaceDestroyed the field is already null.
        if(surfaceCreated.get()) {
            if(surface != null) {
                surface.release();
                surface = null;
                LogHandler.i(TAG, "destroy", "released surface Thread" + Thread.currentThread());
            }
        }
        surface = null;
        handler.removeCallbacksAndMessages(token);
        closePip();
        // Set last, so _destroy and closePip run while destroyed is still false; a second call
        // returns at the check above.
        destroyed = true;
    }

    private void onActive() {
        // compareAndSet delivers onActive once even though surfaceChanged can repeat.
        if (firstTime.compareAndSet(true, false)) {
            ev.onActive();
        }
    }

    void onError(Throwable ex) {
        ev.onError(ex);
    }

    private void openPip(SurfaceHolder holder, int x, int y, int width, int height) {
        if(destroyed) return;
        // Cleared before opening so a later closePip calls _closePip. If _openPip throws, the
        // error goes to the listener and onActive is skipped.
        pipClosed = false;
        try {
            _openPip(holder, x, y, width, height);
            onActive();
        }catch (Throwable e){
            ev.onError(e);
        }
    }

    private void closePip() {
        if(pipClosed) return;
        _closePip();
        pipClosed = true;
    }

}
