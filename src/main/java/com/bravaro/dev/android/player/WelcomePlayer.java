/*
 * Shows a welcome screen whose text follows the sync progress that SyncService reports. _prepare
 * registers a progress listener and then paints the current state at once: no info or a status of
 * "NO-MANS-LAND" hides the percentage and shows the associate prompt, and any other status shows
 * the percentage with the associated text. _play only reports the media duration and returns a
 * fresh deferred. stop and destroyPlayer both unregister the listener, and stop also settles that
 * deferred through raiseKillPlay.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.service.SyncService;
import com.bravaro.dev.android.util.ZMDeferredObject;

import org.jdeferred.Promise;

public class WelcomePlayer extends MediaPlayer<LinearLayout> {
    private final TextView progressView;
    private final TextView desc;
    private SyncService.ProgressListener listener;
    private ZMDeferredObject<Void, Throwable, Void> diff ;

    public WelcomePlayer(Context context, LinearLayout view, MediaHandler.Props props, MediaWrapper mw)
    {
        super(context, view,props,mw);
        this.progressView = view.findViewById(R.id.progress);
        this.desc = view.findViewById(R.id.desc);
    }

    @Override
    protected Promise<Void, Throwable, Void> _prepare() {
        // The listener is kept in a field so clearResource can remove that exact instance. Each
        // callback is re-posted with zero delay instead of touching views inside the callback. The
        // returned array holds the progress at index 0 and the status at index 1.
        Object[] progressInfo = SyncService.getProgressListenerManager()
                .addListener(listener = (progress, status) ->
                        postDelayed(()->updateProgress(progress, status),0L)
                );
        // The null test has to come first, since indexing a null progressInfo would throw.
        if((progressInfo ==null || progressInfo[1].equals("NO-MANS-LAND")))
        {
            this.progressView.setVisibility(View.GONE);
            this.desc.setText(R.string.associate_display);
        }
        else
        {
            updateProgress((int)progressInfo[0],(String)progressInfo[1]);
        }
        return ZMDeferredObject.getResolvedPromise(null);
    }

    private void updateProgress(int progress, String status) {
        // Later updates with this status are ignored, so a screen that already shows progress
        // keeps its last values.
        if(status.equals("NO-MANS-LAND"))
            return;
        String associatedText = context.getResources().getString(R.string.display_associated);
        this.progressView.setVisibility(View.VISIBLE);
        this.progressView.setText(progress+"%");
        this.desc.setText(associatedText);
    }

    @Override
    protected Promise<Void, Throwable, Void> _play(DurationListener dl) {
        dl.duration(mw.getDuration());
        this.diff = new ZMDeferredObject<>();
        diff.getResolvedPromise(null,mw.getDuration());
        return diff;
    }

    @Override
    protected void stop() {
        clearResource();
        raiseKillPlay(diff);
    }

    private void clearResource() {
        SyncService.ProgressListenerManager progressListenerManager = SyncService.getProgressListenerManager();
        if(progressListenerManager == null) return;
        progressListenerManager
                .removeListener(this.listener);
    }

    @Override
    protected void _pause() {}

    @Override
    protected void _releasePause() {}

    @Override
    protected Promise<Void, Throwable, Void> destroyPlayer() {
        clearResource();
        return ZMDeferredObject.getResolvedPromise(null);
    }
}
