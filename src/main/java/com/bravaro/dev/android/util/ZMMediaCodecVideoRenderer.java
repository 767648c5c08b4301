/*
 * Passes video through the standard media3 codec renderer while remembering the width and height
 * of the latest input format, so that output format changes can report those dimensions swapped.
 * The swap happens only when VideoUtil.IS_BRAVIA_VU31_LAT_VER is set and VideoUtil.isPortrait()
 * returns true. The output surface workaround is also requested for every codec.
 */
package com.bravaro.dev.android.util;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public class ZMMediaCodecVideoRenderer extends MediaCodecVideoRenderer {
  /**
   * Dimensions of the last non-null input format; both stay 0 until the first input format
   * arrives.
   */
  private int width;
  private int height;

  ZMMediaCodecVideoRenderer(
      Context context,
      MediaCodecSelector mediaCodecSelector,
      long allowedJoiningTimeMs,
      Handler eventHandler,
      VideoRendererEventListener eventListener,
      int maxDroppedFramesToNotify) {
    super(context, mediaCodecSelector, allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
  }

  @Nullable
  @Override
  protected DecoderReuseEvaluation onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
    // The superclass runs first so its reuse decision is returned unchanged; only the dimensions
    // are captured afterwards.
    final DecoderReuseEvaluation decoderReuseEvaluation = super.onInputFormatChanged(formatHolder);
    final Format format = formatHolder.format;
    if (format != null) {
      width = format.width;
      height = format.height;
    }
    return decoderReuseEvaluation;
  }

  @Override
  protected void onOutputFormatChanged(Format format, @Nullable MediaFormat mediaFormat) {
    if (VideoUtil.IS_BRAVIA_VU31_LAT_VER && VideoUtil.isPortrait()) {
      // The replacement format carries only the width and height keys, so any other keys the codec
      // reported are dropped. For example, 1920x1080 input is reported as width 1080 and height
      // 1920.
      mediaFormat = new MediaFormat();
      mediaFormat.setInteger(MediaFormat.KEY_WIDTH, height);
      mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, width);
    }

    super.onOutputFormatChanged(format, mediaFormat);
  }

  /**
   * The codec name is ignored, so the result is true for every name.
   */
  @Override
  protected boolean codecNeedsSetOutputSurfaceWorkaround(String name) {
    // Apply the output surface workaround for every codec
    return true;
  }
}
