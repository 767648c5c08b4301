/*
 * Decides whether a media item can be played with the device's codecs and whether video should use
 * a surface view. hasNativeDecoder keeps a verdict for each media id in a concurrent map. On first
 * request it opens the media with MediaExtractor, compares the first video track's profile with
 * the profiles decoders list through Media3's MediaCodecUtil, logs a domain event when the media
 * is unsupported, and stores the result. hadExceptionOnNative stores false for that id. The static
 * checks choose the view type from model, build number, manufacturer and orientation.
 */
package com.bravaro.dev.android.util;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.DomainEvent;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.media.Structure;

import java.util.concurrent.ConcurrentHashMap;

import java.util.List;
import java.util.Locale;

public class VideoUtil {

    //*********************************************************************
    //SPECIAL NOTE:
    // this class also contains media player native codec checks as of now
    //**********************************************************************
    private static final String TAG = VideoUtil.class.getName();
    private static final VideoUtil INSTANCE = new VideoUtil();
    /**
     * This is computed once, when the class loads.
     */
    public static final boolean IS_BRAVIA_VU31_LAT_VER = isBraviaVU31LatVer();

    private final ConcurrentHashMap<String, Boolean> nativeMedMap = new ConcurrentHashMap<>();

    private VideoUtil() {
    }

    public static VideoUtil getInstance() {
        return INSTANCE;
    }

    public void hadExceptionOnNative(Structure.Media med){
        // A stored false makes later hasNativeDecoder calls return false without probing the media
        // again.
        nativeMedMap.put(med.getId(), false);
    }

    private static boolean isBraviaVU31LatVer(){
        //must start with expected name
        if(!Build.MODEL.startsWith("BRAVIA VU31")){
            return false;
        }
        //incremental needs to be a number of at least 60755
        String incremental = Build.VERSION.INCREMENTAL;
        int buildNumber;
        try {
            // The build number is the text after the first '-' in INCREMENTAL: for example,
            // "x-60800-y" gives 60800, which passes. A missing dash or a non-numeric part is
            // logged and returns false.
            buildNumber = Integer.parseInt(incremental.split("-")[1]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            LogHandler.e(TAG, "checkBraviaVU31", "Error parsing kernel version", e);
            return false;
        }
        return buildNumber >= 60755;
    }

    private boolean computeTrackInfo(Structure.Media med){
        boolean videoDecoderSupported = false, audioDecoderSupported = false;
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(med.getUri());
            int numTracks = extractor.getTrackCount();
            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null) {
                    if (mime.startsWith("video/")) {
                        // A track without a profile key is checked as profile 1.
                        int profile = format.containsKey(MediaFormat.KEY_PROFILE) ? format.getInteger(MediaFormat.KEY_PROFILE) : 1;
                        // the first video track decides, regardless of audio tracks
                        audioDecoderSupported = false;
                        videoDecoderSupported = hasDecoder(mime, profile);
                        break;
                    } else if (mime.startsWith("audio/")) {
                        // This only decides the result when no video track is found later.
                        audioDecoderSupported = true;
                    }
                }
            }
        } catch (Exception e){
            LogHandler.e(TAG, "computeTrackInfo", "Exception while computing track info for "
                    +med, e);
        } finally {
            if (extractor != null) extractor.release();
        }

        // Audio followed by an unsupported video track gives false, and audio-only media gives
        // true. Flags set before an exception are kept.
        return videoDecoderSupported || audioDecoderSupported;
    }

    public boolean hasNativeDecoder(Structure.Media med) {
        Boolean res = nativeMedMap.get(med.getId());
        // The lookup and the store are separate steps, so two threads asking at once may both
        // probe, and the last store wins.
        if(res == null){
            res = false;
            try{
                res = computeTrackInfo(med);
            } catch(Exception e){
                LogHandler.e(TAG, "hasNativeDecoder", "Exception while parsing media " +med, e);
            }
            // The domain event is logged only for a negative verdict, once for each probe.
            if(!res) LogHandler.logDE(DomainEvent.M_HARDWARE_DEC_NOT_SUPP, ZMUtil.getJson("id", med.getId(),
                    "name",med.getName()));
            nativeMedMap.put(med.getId(), res);
        }
        return res;
    }

    /**
     * Matches on profile number only, not level. Any decoder listing that profile gives true, and
     * a failed query gives false.
     */
    private boolean hasDecoder(String mime, int profile) {
        try {
            List<MediaCodecInfo> codecInfos
                    = MediaCodecUtil.getDecoderInfos(mime, false, false);

            for (MediaCodecInfo codecInfo : codecInfos) {
                android.media.MediaCodecInfo.CodecProfileLevel[] codecProfileLevels = codecInfo.getProfileLevels();
                for (android.media.MediaCodecInfo.CodecProfileLevel codecProfileLevel : codecProfileLevels) {
                    if (profile == codecProfileLevel.profile) {
                        return true;
                    }
                }
            }
        } catch (MediaCodecUtil.DecoderQueryException e) {
            LogHandler.e(TAG, "hasDecoder", "Exception while trying to query for code "+mime, e);
        }

        return false;
    }


     public static boolean isPortrait(){
         int or = AgentPref.getInstance().getOrientation();
         // Orientation values 1 and 2 count as portrait.
         return or == 1 || or == 2;
     }

    /**
     * Whether this device should use a surface view rather than a texture view
     *
     * @return true for the matching Bravia build or a Sony device not in portrait
     */
    public static boolean isSonyModelSupSurView() {
        return IS_BRAVIA_VU31_LAT_VER || (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).startsWith("sony") && !isPortrait());
    }


    public boolean canUseTextureView() {
        // This is false on models that must use a surface view; otherwise it is the opposite of
        // the profile's surface-view preference.
        return isSonyModelSupSurView() ? false : !AgentProfile.getInstance().prioritiseSurView();
    }

}
