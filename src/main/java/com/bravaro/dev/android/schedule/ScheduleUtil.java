/*
 * Turns a media's configured duration in seconds into total display time in milliseconds by type:
 * videos use their metadata length plus transition delays, PDFs multiply per-page time by page
 * count, feeds scale by a factor, and everything else converts directly.
 */
package com.bravaro.dev.android.schedule;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.util.TransitionType;

import org.json.JSONObject;

public class ScheduleUtil {
    public static int getTotalDurationInMs(Structure.Media media, int durationInSecs, boolean forFeed) {
        Structure.MediaType type = media.getType();
        if(type == Structure.MediaType.VIDEO) {
            return getVideoDuration(media, durationInSecs);
        } else if( type == Structure.MediaType.PDF) {
            return getPDFDuration(media, durationInSecs);
        } else {
            // Feeds get 10 times the duration with forFeed and 5 times otherwise; 10 s gives
            // 100000 or 50000 ms. The product is computed in int arithmetic.
            int multiple = 1;
            if(type == Structure.MediaType.FEEDS) {
                if( forFeed ) {
                    multiple = 10;
                } else {
                    multiple = 5;
                }
            }
            return durationInSecs * multiple * 1000;
        }
    }

    /**
     * Longer of the in and out animation durations, in the animations' own units.
     */
    public static long getTransTime(TransitionType transitionType) {
        return Math.max(transitionType.getInAnimation().getDuration(),
                transitionType.getOutAnimation().getDuration());
    }

    private static int getPDFDuration(Structure.Media media, int duration) {
        try {
            int transTime = (int) getTransTime(Display.getDisplay().getTransitionType());
            int count = media.getResource().getInt("count");
            // Transitions fall only between pages, so one is subtracted: 3 pages of 5 s with 500
            // ms transitions give 3 * 5500 - 500 = 16000 ms. Any failure, such as a missing count,
            // falls back to a single page's duration.
            return count * (duration * 1000 + transTime) - transTime;
        } catch (Exception e) {
            return duration * 1000;
        }
    }

    private static int getVideoDuration(Structure.Media media, int seeddur) {
        AgentProfile ap = AgentProfile.getInstance();
        // Both transition delays are added whether the length comes from metadata or
        // configuration; with 300 ms of delay, metadata of 12.5 s gives 12800 ms and a 10 s
        // setting gives 10300 ms.
        int vidOffset = ap.getMediaLastFrameTransitionDelay() +
                ap.getMediaFirstFrameTransitionDelay();
        seeddur = vidOffset + seeddur*1000;
        try {
            if(media.getResource().has("meta")) {
                JSONObject meta = media.getResource().getJSONObject("meta");
                if(meta.has("duration")){
                    return (int) (vidOffset + (meta.getDouble("duration") * 1000));
                }
            }
        } catch (Exception e) {
            // fall back to the configured duration
        }
        return seeddur;
    }

}
