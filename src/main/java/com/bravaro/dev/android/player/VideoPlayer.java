/*
 * Plays one scheduled video (a local file, an HLS, DASH, RTSP or UDP stream, or a progressive URL)
 * through an ExoPlayer attached to a PlayerView, and reports progress through two promises.
 * _prepare builds and prepares the player, optionally overlaying a still of the first frame, and
 * prepareDiff resolves when the player first reports STATE_READY. _play binds the player to the
 * view, reports a duration and starts playback; playDiff resolves when playback ends and is
 * rejected on errors, a stop or a release. When the first frame renders, the player is paused,
 * seeked to the schedule offset and resumed after a transition delay, which also hides the still
 * overlay. prepareDiff is set to null once it settles, so finish(Throwable) rejects it only while
 * preparation is outstanding and otherwise rejects playDiff.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.hls.DefaultHlsDataSourceFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.ExceptionSuit.KillPlayException;
import com.bravaro.dev.android.ExceptionSuit.ZMPlayBackException;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.insync.TimeKeeper;
import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.ImageUtil;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.VideoUtil;
import com.bravaro.dev.android.util.ZMDeferredObject;
import com.bravaro.dev.android.util.ZMRendererFactory;
import com.bravaro.dev.android.util.ZMUDPDataSourceFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.jdeferred.Promise;

public class VideoPlayer extends MediaPlayer<PlayerView> implements Player.Listener {
    private static final String TAG = VideoPlayer.class.getName();

    /**
     * Tags the first-frame watchdog posted on the UI handler, so releasePlayer can cancel exactly
     * that callback with removeCallbacksAndMessages.
     */
    private final Object ffHandlerToken = new Object();

    private ExoPlayer player;
    /**
     * Milliseconds subtracted from the first-frame transition delay and added to the last-frame
     * delay; it is nonzero only when VideoUtil.IS_BRAVIA_VU31_LAT_VER is set.
     */
    private long delay = 0;
    private final boolean isSurfaceView;
    /**
     * Chooses the delayed-start path in nextStep and the last-frame still in
     * casLastFrameAndFinish; when false, both steps happen at once.
     */
    private final boolean inSyncOrSurfaceView;
    private final ZMDeferredObject<Void, Throwable, Void> playDiff = new ZMDeferredObject<>();
    /**
     * Set to null after it resolves or rejects; the null check tells finish(Throwable) and
     * onPlaybackStateChanged whether preparation is still pending.
     */
    private ZMDeferredObject<Void, Throwable, Void> prepareDiff = new ZMDeferredObject<>();

    /**
     * Reset to true whenever a player is created or released, so the next preparePlayer sets a
     * media source on the fresh instance.
     */
    private boolean playerNeedsPrepare = true;
    /**
     * Written by the analytics callback and read by the watchdog runnable on the UI handler, hence
     * volatile; it ensures the first-frame handling runs only once.
     */
    private volatile boolean firstFrameBlit;
    private long seekTo;

    /**
     * Still-image overlay placed over the player view to show a decoded frame while the real video
     * starts or ends.
     */
    private final ImageView imgFrame;

    public VideoPlayer(Context context, PlayerView view, MediaHandler.Props ch,
                       MediaWrapper mw) {
        super(context, view, ch, mw);
        imgFrame = new ImageView(context);
        // RESIZE_MODE_FILL stretches the video to the view bounds and ignores its aspect ratio.
        if (stretchMedia())
            this.view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        if (VideoUtil.IS_BRAVIA_VU31_LAT_VER)
            delay = AgentProfile.getInstance().getSonyModelDelay();

        isSurfaceView = view.getVideoSurfaceView() instanceof SurfaceView;
        inSyncOrSurfaceView = Display.getDisplay().isInSync() || isSurfaceView;
    }

    /**
     * Builds an ExoPlayer with adaptive track selection, default buffering and the custom renderer
     * factory; callers must register listeners themselves.
     */
    private ExoPlayer createPlayer() {
        ExoPlayer result;
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(context, videoTrackSelectionFactory);
        DefaultLoadControl defLoadControl = new DefaultLoadControl();
        ZMRendererFactory rendererFactory = new ZMRendererFactory(context);
        result = new ExoPlayer.Builder(context, rendererFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(defLoadControl)
                .build();

        return result;
    }

    /**
     * preparePlayer returns at once, but the promise settles later: onPlaybackStateChanged
     * resolves it on STATE_READY and onPlayerError rejects it.
     */
    protected Promise<Void, Throwable, Void> _prepare() {
        preparePlayer();
        return prepareDiff.promise();
    }

    private Uri getUri(MediaWrapper mw) {
        return mw.getUri().charAt(0) == '/'
                ? Uri.parse("file://" + mw.getUri())
                : Uri.parse(mw.getUri());
    }

    /**
     * Only the first rendered frame is handled. The player is paused so the frame stays on screen
     * while the seek and the transition delay happen. A negative offset such as -1500 defers
     * nextStep by 1500 ms.
     */
    private void registerFirstFrameListener(ExoPlayer player) {
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onRenderedFirstFrame(EventTime eventTime, @NonNull Object output, long renderTimeMs) {
                if (firstFrameBlit)
                    return;
                firstFrameBlit = true;
                player.pause();

                // A negative seek position means playback has to start later
                seekTo = mw.getSeekToInMs(false);
                if (seekTo < 0)
                    postDelayedInMs(() -> nextStep(), seekTo * -1);
                else
                    nextStep();

                AnalyticsListener.super.onRenderedFirstFrame(eventTime, output, renderTimeMs);
            }

        });
    }

    /**
     * Reads the seek offset again at this moment instead of reusing the value read in the
     * first-frame callback, then seeks and resumes.
     */
    private void nextStep() {
        if (isPlayerNotAccessible())
            return;

        seekTo = mw.getSeekToInMs(false);
        if (seekTo != 0)
            LogHandler.i(TAG, "nextStep", "Duration " + player.getDuration() + " seekTo " + seekTo + " playerState " + player.getPlayWhenReady() + " time " + TimeKeeper.currentTimeMillis());

        player.seekTo(seekTo);

        // Example: a profile first-frame delay of 500 ms and a model delay of 200 ms start
        // playback 300 ms after the seek.
        long frameTransDelay = AgentProfile.getInstance().getMediaFirstFrameTransitionDelay() - delay;
        if (inSyncOrSurfaceView)
            postDelayedInMs(this::playAndClearImg, frameTransDelay);
        else
            playAndClearImg();
    }

    /**
     * The player can be released while this call is queued, hence the null check.
     */
    private void playAndClearImg() {
        if (player == null)
            return;
        player.play();
        clearImgFrame();
    }

    private void clearImgFrame() {
        imgFrame.setImageResource(android.R.color.transparent);
        imgFrame.setVisibility(View.GONE);
    }

    /**
     * Rotation applied to overlay bitmaps; it is nonzero only on the IS_BRAVIA_VU31_LAT_VER
     * devices in portrait: ROTATION_90 gives -90, ROTATION_180 gives 180, and anything else gives
     * 0.
     */
    private int getImageFrameRotDegrees() {
        int degree = 0;
        if (VideoUtil.IS_BRAVIA_VU31_LAT_VER && VideoUtil.isPortrait()) {
            int orientation = AgentPref.getInstance().getOrientation();
            if (orientation == Surface.ROTATION_90)
                degree = -90;
            else if (orientation == Surface.ROTATION_180)
                degree = 180;
        }

        return degree;
    }

    /**
     * Watchdog armed from _play. It does nothing if the first frame is already out or no video
     * format is known yet. Otherwise, after 3 seconds without a first frame, it fails playback
     * with a ZMPlayBackException, which finish(Throwable) routes to whichever promise is still
     * pending.
     */
    private void regForceStopIfNotBlit(ExoPlayer player) {
        if (firstFrameBlit || player.getVideoFormat() == null)
            return;
        PooledExecutors.getUIHandler().postAtTime(() -> {
            if (firstFrameBlit)
                return;

            String mediaName = mw.getMedia().getName();
            String msg = "First frame not blit even after " + 3 + " sec for format " + player.getVideoFormat();
            finish(new ZMPlayBackException(mediaName, msg, true, false, true));
        }, ffHandlerToken, SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(3));
    }

    /**
     * Decodes the frame at frameAt into the overlay, but only for local paths and only when the
     * agent profile asks for video frames. It returns true only when a bitmap was shown; a null
     * bitmap or any thrown error leaves the overlay unchanged and returns false.
     */
    private boolean blitFrameAt(long frameAt) {
        boolean result = false;
        if (mw.getUri().startsWith("/") && AgentProfile.getInstance().needVideoFrame()) {
            try {
                int rotDeg = getImageFrameRotDegrees();
                Bitmap bitmap = ImageUtil.getOrCreateBitmap(context, mw.getMedia(), frameAt, rotDeg);
                if (bitmap == null)
                    return result;

                if (stretchMedia())
                    imgFrame.setScaleType(ImageView.ScaleType.FIT_XY);

                imgFrame.setImageBitmap(bitmap);
                imgFrame.setVisibility(View.VISIBLE);

                result = true;
            } catch (Throwable e) {
                LogHandler.e(TAG, "blitFrameAt", "Error fetching image for " + mw.getMedia() + " positionAt: " + frameAt, e);
            }
        }

        return result;
    }

    /**
     * The overlay is attached to the view only when a first-frame bitmap was actually produced.
     */
    private void blitFirstFrame() {
        if (blitFrameAt(0))
            view.addView(imgFrame);
    }

    /**
     * An existing player is reused; a new one gets the first-frame listener before it is prepared.
     * setPlayWhenReady(false) keeps playback from starting until _play asks for it.
     */
    private void preparePlayer() {
        blitFirstFrame();
        if (player == null) {
            player = createPlayer();
            registerFirstFrameListener(player);
            playerNeedsPrepare = true;
        }
        if (playerNeedsPrepare) {
            // Registers this class for onPlaybackStateChanged and onPlayerError, which drive both
            // promises.
            player.addListener(this);

            MediaSource mediaSource = createDataSourceFactory();
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(false);

            playerNeedsPrepare = false;
        }
    }

    private String getUserAgent() {
        return Util.getUserAgent(context, context.getString(R.string.app_name));
    }

    /**
     * Builds the MediaSource that matches the VideoType. HLS uses an HTTP source with the app user
     * agent. RTSP uses a 60-second timeout. DASH uses the default data source for both chunks and
     * manifest. udp URIs go through ZMUDPDataSourceFactory as a progressive source. Everything
     * else is progressive over the default data source.
     */
    private MediaSource createDataSourceFactory() {
        DataSource.Factory dataSourceFactory;
        MediaSource source;
        Uri uri = getUri(mw);
        VideoType videoType = VideoType.getType(uri);
        MediaItem mediaItem = MediaItem.fromUri(uri);

        switch (videoType) {
            case HLS:
                dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(getUserAgent());
                DefaultHlsDataSourceFactory hlsDataSourceFactory = new DefaultHlsDataSourceFactory(dataSourceFactory);
                source = new HlsMediaSource.Factory(hlsDataSourceFactory)
                        .createMediaSource(mediaItem);
                break;
            case RTSP:
                source = new RtspMediaSource.Factory()
                        .setTimeoutMs(60000)
                        .setDebugLoggingEnabled(true)
                        .createMediaSource(mediaItem);
                break;
            case DASH:
                dataSourceFactory = new DefaultDataSource.Factory(context);
                DefaultDashChunkSource.Factory ds = new DefaultDashChunkSource.Factory(dataSourceFactory);
                source = new DashMediaSource.Factory(ds, dataSourceFactory)
                        .createMediaSource(mediaItem);
                break;
            case OTHER:
            case RTMP:
            case MPEG_TS:
            default:
                dataSourceFactory = new DefaultDataSource.Factory(context);
                if (videoType == VideoType.MPEG_TS)
                    dataSourceFactory = new ZMUDPDataSourceFactory();
                source = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);
                break;
        }

        return source;
    }

    /**
     * Returns the rejected promise if the player is gone, and returns without starting if playDiff
     * has already settled.
     */
    protected Promise<Void, Throwable, Void> _play(DurationListener dl) {
        if (isPlayerNotAccessible())
            return playDiff.promise();

        view.setPlayer(player);
        regForceStopIfNotBlit(player);

        float volume = getVolume();
        // The stored volume is divided by 10 to give ExoPlayer's 0..1 range, e.g. 7 becomes 0.7.
        player.setVolume(volume / 10);

        if (!playDiff.isPending())
            return playDiff.promise();

        boolean isStream = mw.getMedia().getType() == Structure.MediaType.STREAM;
        long seekTo = mw.getSeekToInMs(false);
        // Streams have no natural end, so the schedule decides: with a duration of 60 s and an
        // offset of 15000 ms, 45 seconds is reported and finish runs after 45000 ms. Files report
        // the player's own duration in seconds.
        if (isStream) {
            long durationInMs = (mw.getDuration() * 1000L) - seekTo;
            dl.duration((int) durationInMs / 1000);
            postDelayedInMs(this::finish, durationInMs);
        } else
            dl.duration((int) (player.getDuration() / 1000));
        player.setPlayWhenReady(true);

        return playDiff.promise();
    }

    /**
     * Treats a released player as a failure: playDiff is rejected once, and every later call only
     * returns true.
     */
    private boolean isPlayerNotAccessible() {
        if (player == null) {
            if (!playDiff.isRejected())
                playDiff.reject(new Exception("Player got released for " + mw.getMedia()));
            return true;
        }
        return false;
    }

    protected void _pause() {
        player.setPlayWhenReady(false);
    }

    protected void _releasePause() {
        player.setPlayWhenReady(true);
    }

    /**
     * Kills playback by failing it with KillPlayException, which rejects whichever promise is
     * still pending.
     */
    protected void stop() {
        finish(new KillPlayException());
    }

    /**
     * Releases the player and hides the overlay; the returned promise is already resolved.
     */
    public Promise<Void, Throwable, Void> destroyPlayer() {
        clearResource();
        clearImgFrame();
        return ZMDeferredObject.getResolvedPromise(null);
    }

    /**
     * In sync or SurfaceView mode, the last frame is put into the overlay and finish waits for the
     * last-frame delay, plus the model delay on IS_BRAVIA_VU31_LAT_VER devices; otherwise playback
     * finishes at once.
     */
    private void casLastFrameAndFinish() {
        if (inSyncOrSurfaceView) {
            blitFrameAt(player.getDuration());
            long frameTransDelay = AgentProfile.getInstance().getMediaLastFrameTransitionDelay();
            if (VideoUtil.IS_BRAVIA_VU31_LAT_VER)
                frameTransDelay = frameTransDelay + AgentProfile.getInstance().getSonyModelDelay();
            postDelayedInMs(this::finish, frameTransDelay);
        } else
            finish();
    }

    /**
     * Clears playerNeedsPrepare state so a later prepare builds a fresh player, and cancels a
     * pending first-frame watchdog.
     */
    private void releasePlayer() {
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
            playerNeedsPrepare = true;
            PooledExecutors.getUIHandler().removeCallbacksAndMessages(ffHandlerToken);
        }
    }

    /**
     * Errors from release are only logged, so the finish methods still go on to settle their
     * promises.
     */
    private void clearResource() {
        try {
            releasePlayer();
        } catch (Exception e) {
            LogHandler.e(TAG, "stop", "Exception while trying to stop", e);
        }
    }

    /**
     * Rejects prepareDiff while preparation is outstanding; after that, it rejects playDiff only
     * if playDiff is still pending.
     */
    private void finish(Throwable e) {
        clearResource();
        if (prepareDiff != null) {
            prepareDiff.reject(e);
            prepareDiff = null;
        } else if (playDiff.isPending())
            playDiff.reject(e);
    }

    /**
     * Normal end: releases the player and resolves playDiff.
     */
    private void finish() {
        clearResource();
        playDiff.resolve(null);
    }

    /**
     * STATE_ENDED leads to the last-frame handling. Only the first STATE_READY resolves
     * prepareDiff; later ready events, e.g. after the seek in nextStep, find it null and do
     * nothing.
     */
    public void onPlaybackStateChanged(int state) {
        if (Player.STATE_ENDED == state)
            casLastFrameAndFinish();
        else if (Player.STATE_READY == state) {
            if (prepareDiff != null) {
                prepareDiff.resolve(null);
                prepareDiff = null;
            }
        }
    }

    @Override
    protected String getExtraDebInfo() {
        if (player == null)
            return "";
        return "{'state': " + player.getPlaybackState() + ", 'pos': " + player.getCurrentPosition() + ", 'duration': " + player.getDuration() + ", 'playDiff': " + playDiff.state() + "}";
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        finish(transformAndHandleNativeExce(error));
    }

    /**
     * Wraps the player error for the caller. A source error whose cause is an IOException,
     * including FileNotFoundException, is not reported to VideoUtil.hadExceptionOnNative.
     * FileNotFoundException, other IOExceptions and every remaining type each pick a different
     * ZMPlayBackException constructor. Errors that are not ExoPlaybackException are wrapped
     * directly and are reported.
     */
    private ZMPlayBackException transformAndHandleNativeExce(PlaybackException exception) {
        ZMPlayBackException result;
        boolean callNativeOnException = true;

        if (exception instanceof ExoPlaybackException) {
            ExoPlaybackException ex = (ExoPlaybackException) exception;
            String mediaName = this.getMedia().getName();
            String code = ex.getErrorCodeName();
            switch (ex.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    callNativeOnException =
                            !(ex.getSourceException().getCause() instanceof IOException);

                    if (ex.getSourceException().getCause() instanceof FileNotFoundException)
                        result = new ZMPlayBackException(ex.getSourceException(), mediaName, code, false);
                    else if (ex.getSourceException().getCause() instanceof IOException)
                        result = new ZMPlayBackException(ex.getSourceException(), mediaName, code, false, true, true);
                    else
                        result = new ZMPlayBackException(ex.getSourceException(), mediaName, code, true);
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    result = new ZMPlayBackException(ex.getRendererException(), mediaName, code, true);
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    result = new ZMPlayBackException(ex.getUnexpectedException(), mediaName, code, true);
                    break;
                case ExoPlaybackException.TYPE_REMOTE:
                default:
                    result = new ZMPlayBackException(ex, mediaName, code, true);

                    break;
            }
        } else
            result = new ZMPlayBackException(exception, getMedia().getName(), exception.getErrorCodeName(), true);

        if (callNativeOnException)
            VideoUtil.getInstance().hadExceptionOnNative(mw.getMedia());

        return result;
    }

    /**
     * Classifies a URI by scheme and path; a null scheme or path counts as empty.
     */
    enum VideoType {
        RTMP, RTSP, HLS, DASH, MPEG_TS, OTHER;

        public static VideoType getType(Uri uri) {
            String scheme = uri.getScheme();
            if (scheme == null)
                scheme = "";

            String path = uri.getPath();
            if (path == null)
                path = "";

            if ("udp".equals(uri.getScheme()))
                return MPEG_TS;
            else if (scheme.startsWith("http") && path.endsWith(".m3u8"))
                return HLS;
            else if (scheme.startsWith("http") && path.endsWith(".mpd"))
                return DASH;
            else if (scheme.startsWith("rtmp"))
                return RTMP;
            else if (scheme.startsWith("rtsp"))
                return RTSP;

            return OTHER;
        }
    }
}
