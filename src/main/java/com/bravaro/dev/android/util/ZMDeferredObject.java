package com.bravaro.dev.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravaro.dev.android.LogHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * This is asynchronous using the handler by default. It can also be synchronous depending on the handler
 */
public class ZMDeferredObject<D, F, P> extends DeferredObject<D, F, P> {
    private static final String TAG = ZMDeferredObject.class.getName();
    /**
     * Each instance gets its own numeric token, so removeCallbacksAndMessages drops only this
     * instance's posts from the shared handler.
     */
    private static final AtomicInteger TOKEN = new AtomicInteger();
    @Nullable
    private static Handler sHandler = null;

    @NonNull
    private static Handler getHandler() {
        synchronized (ZMDeferredObject.class) {
            if (sHandler == null) {
                sHandler = new Handler(Looper.getMainLooper());
            }
            return sHandler;
        }
    }

    @NonNull
    private final String token;
    @NonNull
    private final Handler handler;

    /**
     * A handler which posts immediately makes the promise usable synchronously
     */
    private ZMDeferredObject(@NonNull Handler handler, @NonNull String token) {
        this.handler = handler;
        this.token = token;
    }

    private ZMDeferredObject(@NonNull Handler handler) {
        this(handler, Integer.toString(TOKEN.incrementAndGet()));
    }

    /**
     * Indicates that this promise executes asynchronously
     */
    public ZMDeferredObject() {
        this(getHandler());
    }

    private void postDelayedInMs(@NonNull final Runnable runnable, long delayInMS) {
        // postAtTime is based on uptimeMillis, which stops in deep sleep, so delays stretch while
        // the device sleeps.
        handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delayInMS);
    }

    private void postDelayed(@NonNull final Runnable runnable, long delayInS) {
        postDelayedInMs(runnable, TimeUnit.SECONDS.toMillis(delayInS));
    }

    @Override
    public Deferred<D, F, P> notify(final P progress) {
        // Progress is delivered on the handler's thread in a later message, even with zero delay.
        postDelayed(() -> ZMDeferredObject.super.notify(progress), 0);
        return this;
    }

    /**
     * The first settle cancels every queued post of this instance, including later resolves,
     * rejects and progress. needsCheck only decides whether a late attempt is logged.
     */
    private void resolveIfPending(D resolve, boolean needsCheck, final Exception exception) {
        if (isPending()) {
            handler.removeCallbacksAndMessages(token);

            super.resolve(resolve);
        } else if (needsCheck)
            LogHandler.e(TAG, "resolveIfPending", "Trying to resolve multiple times ", new Exception("Already resolved", exception));
    }

    /**
     * Resolve the given promise after ms
     *
     * @param resolve        the resolved value
     * @param resolveDelayInMs delay in ms
     * @return promise
     */
    private Deferred<D, F, P> resolveInMs(final D resolve, long resolveDelayInMs, boolean needsCheck) {
        Exception exception = getStack("!!! Critical !!! Delay in ms" + resolveDelayInMs);
        postDelayedInMs(() -> resolveIfPending(resolve, needsCheck, exception), resolveDelayInMs);
        return this;
    }

    private Deferred<D, F, P> resolve(final D resolve, long resolveDelayInS, boolean needsCheck) {
        Exception exception = getStack("!!! Critical !!! Delay " + resolveDelayInS);
        postDelayed(() -> resolveIfPending(resolve, needsCheck, exception), resolveDelayInS);
        return this;
    }

    /**
     * Resolve the given promise after the given delay if it is still pending
     *
     * @param resolve the resolved value
     * @param resolveDelayInS delay in seconds
     * @return promise
     */
    public Deferred<D, F, P> resolveIfPending(final D resolve, long resolveDelayInS) {
        // Passes needsCheck false, so a resolve arriving after settlement is dropped without
        // logging.
        return resolve(resolve, resolveDelayInS, false);
    }

    /**
     * Resolve the given promise after ms
     *
     * @param resolve        the resolved value
     * @param resolveDelayInMs delay in ms
     * @return promise
     */
    public Deferred<D, F, P> resolveInMs(final D resolve, long resolveDelayInMs) {
        return resolveInMs(resolve, resolveDelayInMs, true);
    }

    /**
     * Resolve the given promise after seconds
     *
     * @param resolve        the resolved value
     * @param resolveDelayInS delay in seconds
     * @return promise
     */
    public Deferred<D, F, P> resolve(final D resolve, long resolveDelayInS) {
        return resolve(resolve, resolveDelayInS, true);
    }

    @Override
    public Deferred<D, F, P> resolve(final D resolve) {
        // Even with zero delay this only queues the work. isPending stays true until the handler
        // runs it, and whichever queued resolve or reject runs first wins.
        return this.resolve(resolve, 0);
    }

    /**
     * Resolve the given promise after seconds
     *
     * @param resolve        the resolved value
     * @param resolveDelayInS delay in seconds
     * @return promise
     */
    public Promise<D, F, P> getResolvedPromise(final D resolve, long resolveDelayInS) {
        this.resolve(resolve, resolveDelayInS);
        return promise();
    }

    private void rejectIfPending(F reject, boolean needsCheck, final Exception exception) {
        if (isPending()) {
            handler.removeCallbacksAndMessages(token);
            super.reject(reject);
        } else if (needsCheck)
            LogHandler.e(TAG, "rejectIfPending", "Trying to reject on already resolved promise", new Exception("Already rejected", exception));
    }

    /**
     * Silent counterpart of reject: a rejection arriving after settlement is dropped without
     * logging.
     */
    public Deferred<D, F, P> rejectIfPending(final F reject, long rejectDelayInS) {
        Exception exception = getStack("!!! Critical !!!");
        postDelayed(() -> rejectIfPending(reject, false, exception), rejectDelayInS);
        return this;
    }

    @Override
    public Deferred<D, F, P> reject(final F reject) {
        // Returns early only once settled. A resolve that is queued but not yet run does not
        // count.
        if (!isPending()) return this;

        Exception exception = getStack("!!! Critical !!!");
        postDelayed(() -> rejectIfPending(reject, true, exception), 0);
        return this;
    }

    /**
     * Get a resolved promise
     *
     * @param res Result of the promise
     * @param <D> The response that can be successful
     * @param <F> The response that can be failure
     * @param <P> The response on progress
     * @return a resolved promise
     */
    @NonNull
    public static <D, F, P> ZMDeferredObject<D, F, P> getResolvedPromise(D res) {
        // The returned object is still pending. It resolves when the main looper runs the queued
        // post, so callbacks never run inside this call.
        ZMDeferredObject<D, F, P> deferredObject = new ZMDeferredObject<>();
        deferredObject.resolve(res);
        return deferredObject;
    }

    @NonNull
    public static <D, F, P> ZMDeferredObject<D, F, P> getResolvedPromiseAfter(D res, long delayInMs) {
        ZMDeferredObject<D, F, P> deferredObject = new ZMDeferredObject<>();
        deferredObject.resolveInMs(res, delayInMs);
        return deferredObject;
    }

    /**
     * Get a rejected promise
     *
     * @param res Result of the promise
     * @param <D> The response that can be successful
     * @param <F> The response that can be failure
     * @param <P> The response on progress
     * @return a rejected promise
     */
    @NonNull
    public static <D, F, P> Promise<D, F, P> getRejectedPromise(F res) {
        final ZMDeferredObject<D, F, P> deferred = new ZMDeferredObject<>();
        deferred.reject(res);
        return deferred.promise();
    }

    private Exception getStack(String s) {
        return null;
    }
}
