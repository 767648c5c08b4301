/*
 * Shows an animated GIF in an image view for the media's scheduled time. _prepare decodes the file
 * at the media URI into a GifDrawable and resolves or rejects at once. _play reports the duration
 * and resolves a new promise after the remaining time, and stop halts the animation.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.widget.ImageView;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.ZMDeferredObject;

import org.jdeferred.Promise;

import pl.droidsonroids.gif.GifDrawable;

public class GifPlayer extends MediaPlayer<ImageView> {
    private GifDrawable drawable;
    private ZMDeferredObject<Void, Throwable, Void> diff;

    public GifPlayer(Context context, ImageView imgView, MediaHandler.Props props, MediaWrapper mw) {
        super(context, imgView, props, mw);
    }

    @Override
    protected Promise<Void, Throwable, Void> _prepare() {
        diff = new ZMDeferredObject<>();
        try {
            // Any decoding failure rejects with a playback exception carrying the media name and
            // message.
            drawable = new GifDrawable(mw.getUri());
            view.setImageDrawable(drawable);
            diff.resolve(null);
        } catch (Exception e) {
            diff.reject(new ExceptionSuit.ZMPlayBackException(e,
                    getMedia().getName(), e.getMessage(), true));
        }
        return diff;
    }

    @Override
    protected Promise<Void, Throwable, Void> _play(DurationListener listener) {
        diff = new ZMDeferredObject<>();
        listener.duration(mw.getDuration());
        // Resolves after the remaining milliseconds rather than the full duration.
        diff.resolveInMs(null, mw.getLeftDurationInMs());
        return diff;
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
    protected void stop() {
        // Does nothing before prepare has created the drawable.
        if (drawable != null) drawable.stop();
    }

    @Override
    protected Promise<Void, Throwable, Void> destroyPlayer() {
        // Nothing to release; resolves immediately.
        return ZMDeferredObject.getResolvedPromise(null);
    }
}
