/*
 * Stand-in for androidx.media3.exoplayer.rtsp.RtspMediaSource (not served: no version of
 * media3-exoplayer-rtsp resolves). Only the Factory members player/VideoPlayer calls. The source
 * it makes plays nothing: preparing it fails at once with an IOException saying that RTSP is not
 * available in this build, which the player reports as a source error.
 */
package androidx.media3.exoplayer.rtsp;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource {
    private final MediaItem mediaItem;
    private final long timeoutMs;
    private final boolean debugLoggingEnabled;

    private RtspMediaSource(MediaItem mediaItem, long timeoutMs, boolean debugLoggingEnabled) {
        this.mediaItem = mediaItem;
        this.timeoutMs = timeoutMs;
        this.debugLoggingEnabled = debugLoggingEnabled;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        throw new IOException("RTSP is not available in this build (no media3-exoplayer-rtsp): "
                + (mediaItem.localConfiguration == null ? mediaItem.mediaId : mediaItem.localConfiguration.uri));
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        throw new UnsupportedOperationException("RTSP is not available in this build");
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
    }

    @Override
    protected void releaseSourceInternal() {
    }

    public static final class Factory {
        private long timeoutMs = 8000;
        private boolean debugLoggingEnabled;

        public Factory() {
        }

        public Factory setTimeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Factory setDebugLoggingEnabled(boolean debugLoggingEnabled) {
            this.debugLoggingEnabled = debugLoggingEnabled;
            return this;
        }

        public RtspMediaSource createMediaSource(MediaItem mediaItem) {
            return new RtspMediaSource(mediaItem, timeoutMs, debugLoggingEnabled);
        }
    }
}
