/*
 * Builds ExoPlayer renderers like DefaultRenderersFactory, except that the video list is replaced
 * by a single ZMMediaCodecVideoRenderer. That renderer takes ZMMediaCodecSelector instead of the
 * selector passed in, and the extension mode and decoder-fallback flag are ignored. The selector
 * hands the decoder query straight to MediaCodecUtil.
 */
package com.bravaro.dev.android.util;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;

public class ZMRendererFactory extends DefaultRenderersFactory {
  private static final String TAG = ZMRendererFactory.class.getName();

  public ZMRendererFactory(Context context) {
    super(context);
  }

  @Override
  protected void buildVideoRenderers(Context context, int extensionRendererMode,
                                     MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback,
                                     Handler eventHandler, VideoRendererEventListener eventListener,
                                     long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
    // Only this one renderer is added to the output list, so no extension or fallback video
    // renderer is built here.
    out.add(new ZMMediaCodecVideoRenderer(context, new ZMMediaCodecSelector(), allowedVideoJoiningTimeMs,
            eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
  }

  /* package */
  static class ZMMediaCodecSelector implements MediaCodecSelector {

    /**
     * Formats each codec as "name : X mime Y secure Z, ", one after another, and closes the string
     * with ']'. An empty list gives just "]".
     */
    private String toString(List<MediaCodecInfo> codeInfos) {
      final StringBuilder builder = new StringBuilder(91);
      for (final MediaCodecInfo info : codeInfos) {
        builder.append("name : ").append(info.name).append(" mime ").append(info.mimeType).append(" secure ").append(info.secure);
        builder.append(", ");
      }

      builder.append(']');

      return builder.toString();
    }

    @Override
    public List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {
      // No filtering or reordering happens here, so codec choice is the same as MediaCodecUtil's
      // default list for these flags.
      return MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
    }
  }
}
