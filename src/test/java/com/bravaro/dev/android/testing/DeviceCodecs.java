package com.bravaro.dev.android.testing;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * A player device's decoders, of which Robolectric lists none unless told: H.264 video (constrained baseline,
 * baseline, main and high profiles, up to level 5.1, up to 4080x4080, as Android's own c2.android.avc.decoder), as
 * MediaCodecList lists them and MediaCodec runs them (Robolectric's codec, with input buffers that take a video's
 * samples). PCM audio (a WAV) needs none: ExoPlayer hands it to the audio sink as it is. Host adds them.
 */
final class DeviceCodecs {
    private static final String AVC = "c2.android.avc.decoder";

    static void add() {
        int[] profiles = {CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCProfileBaseline,
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = CodecProfileLevel.AVCLevel51;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AVC).setCapabilities(
                CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4080, 4080))
                        .setProfileLevels(levels)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // takes in each sample whole and gives out an empty buffer: the picture goes to the surface, not drawn here
        ShadowMediaCodec.addDecoder(AVC, new ShadowMediaCodec.CodecConfig(2 << 20, 0, (in, out) -> in.position(in.limit())));
    }
}
