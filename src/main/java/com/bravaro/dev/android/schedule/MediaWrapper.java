/*
 * Carries one scheduled item: the media, its duration in seconds, playlist id and name, display
 * and channel names, playback flags, and the listeners to notify when playback ends. Callers call
 * start() when playback begins and end() when it stops; end() fires each listener once with the
 * elapsed milliseconds and any skipped time set through setMediaTimeSkipped. A Crystal supplies
 * how far into the media playback should seek, which getLeftDurationInMs subtracts from the total
 * computed by ScheduleUtil. Extra constructors derive a VAST ad item from an existing wrapper and
 * build a fixed one-minute welcome page item.
 */
package com.bravaro.dev.android.schedule;

import com.bravaro.dev.android.MediaEndListener;
import com.bravaro.dev.android.insync.Crystal;
import com.bravaro.dev.android.media.Structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaWrapper {

    /**
     * No-op placeholder listener; asEndListList recognises it by reference and stores no listener
     * for it.
     */
    private static final MediaEndListener DUMMY_ON_MEDIA_PLAYED = (b, l, s) -> {};
    /**
     * Crystal that always reports zero elapsed time, so getSeekToInMs returns 0 and playback
     * starts from the beginning.
     */
    private static final Crystal DUMMY_CRYSTAL = (v) -> 0;
    private final Structure.Media media;
    private final long plId;
    private final String plName;
    private final int duration;
    private final boolean stretch;
    private final boolean mute;
    private final String channelName;
    private final List<MediaEndListener> endLList;
    /**
     * start and end hold wall-clock milliseconds; the two flags make start() and end() take effect
     * only once each.
     */
    private boolean started;
    private long start;
    private long end;
    private final String vdName;
    private final int freq;
    private boolean ended;
    private final Crystal c;
    private final int minPrepTimeInMs;
    /**
     * Skipped playback time passed unchanged to end listeners; it stays 0 unless
     * setMediaTimeSkipped is called.
     */
    private long mediaTimeSkippedInMs = 0;


    MediaWrapper(final Structure.Media media, int duration, long plId, String plName, String vdName,
                 String channelName, MediaEndListener endList, boolean stretch, boolean mute,
                 int freq, Crystal c, int minPrepTimeInMs) {
        this.media = media;
        this.plId = plId;
        this.plName = plName;
        this.duration = duration;
        this.vdName = vdName;
        this.stretch = stretch;
        this.mute = mute;
        this.channelName = channelName;
        this.endLList = asEndListList(endList);
        this.freq = freq;
        this.c = c;
        this.minPrepTimeInMs = minPrepTimeInMs;
    }

    /**
     * Derives an ad item from an existing wrapper: it keeps the playlist, names, mute and
     * frequency, takes its duration from the VAST media, never stretches and seeks from 0. Its
     * listeners are the original's, followed by mel and then the VAST media's own listener when it
     * has one.
     */
    private MediaWrapper(MediaWrapper wrapper, Structure.VASTMedia vastMedia, MediaEndListener mel) throws JSONException {
        this.media = new Structure.Media(vastMedia);
        this.plId = wrapper.getPlId();
        this.plName = wrapper.getPlName();
        this.duration = vastMedia.duration();
        this.vdName = wrapper.vdName;
        this.channelName = wrapper.channelName;
        this.stretch = false;
        this.mute = wrapper.mute;
        this.freq = wrapper.freq;
        // A fresh mutable list, so adding mel and the VAST listener leaves the source wrapper's
        // listener list untouched.
        this.endLList = new ArrayList<>(wrapper.endLList.size() + 1);
        this.c = DUMMY_CRYSTAL;
        this.minPrepTimeInMs = 0;
        this.endLList.addAll(wrapper.endLList);
        this.endLList.add(mel);
        if(vastMedia.vastMediaEndListener() != null) {
            this.endLList.add(vastMedia.vastMediaEndListener());
        }
    }

    /**
     * Builds the media from a small JSON object holding name, id, type and resource url, so it
     * goes through the same Structure.Media parsing as regular items; it has no end listeners.
     */
    private MediaWrapper(String vdName, String channelName,
                         Structure.MediaType type, String path, String id) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name",id);
        o.put("id", 1);
        o.put("type", type.toString());
        final JSONObject resJson = new JSONObject();
        resJson.put("url", path);
        o.put("resource", resJson);
        this.media = new Structure.Media(o);

        this.plId = 0;
        this.plName = "zm_init_pl";
        // One minute, stored as 60 seconds like every other duration in this class.
        this.duration = (int) TimeUnit.MINUTES.toSeconds(1);
        this.vdName = vdName;
        this.channelName = channelName;
        this.stretch = false;
        this.mute = false;
        this.freq = 0;
        this.c = DUMMY_CRYSTAL;
        this.minPrepTimeInMs = 0;
        this.endLList = Collections.emptyList();
    }

    /**
     * Convenience constructor with no end listener, a zero-seek Crystal and no minimum preparation
     * time.
     */
    public MediaWrapper(final Structure.Media media, int duration, long plId, String plName, String vdName,
                        String channelName, boolean stretch, boolean mute, int freq) {
        this(media, duration, plId, plName, vdName, channelName,
                DUMMY_ON_MEDIA_PLAYED, stretch, mute, freq, (val) -> 0, 0);
    }

    public static MediaWrapper createVASTMedia(MediaWrapper mediaW, Structure.VASTMedia vAST
                                                , MediaEndListener mel) throws JSONException {
        return new MediaWrapper(mediaW, vAST, mel);
    }

    /**
     * Wraps the single listener in a one-element list; the placeholder or null gives the shared
     * immutable empty list, so end() notifies nobody.
     */
    private List<MediaEndListener> asEndListList(MediaEndListener endList) {
        if( endList == DUMMY_ON_MEDIA_PLAYED || endList == null) {
            return Collections.emptyList();
        }
        List<MediaEndListener> list = new ArrayList<>(1);
        list.add(endList);
        return list;
    }

    public static MediaWrapper getWelcomeMediaWrapper(String vdName, String channelName) throws JSONException {
        return new MediaWrapper(vdName,
                channelName, Structure.MediaType.EURL, "http://localhost:8989/welcome.html", "welcome.html");
    }

    public Structure.Media getMedia() {
        return media;
    }

    public int getDuration() {
        return duration;
    }

    public long getPlId() {
        return plId;
    }

    public String getPlName() {
        return plName;
    }

    public String getUri() {
        return media.getUri();
    }

    public boolean isStretch() {
        return stretch;
    }

    public boolean isMute() {
        return mute;
    }

    /**
     * Only the first call records the time; later calls keep the original start.
     */
    public void start() {
        if(!started) {
            start = System.currentTimeMillis();
            started = true;
        }
    }

    public void end() {
        if(!ended) {
            // Sets start if it was never set, so an item ended without being started reports about
            // 0 ms rather than a time measured from the epoch.
            start();
            end = System.currentTimeMillis();
            ended = true;
            for(MediaEndListener listener : endLList) {
                // The first argument is always false here; listeners get the elapsed end - start
                // in ms and the skipped time.
                listener.onEnd(false, end - start, mediaTimeSkippedInMs);
            }
         }
    }

    public long getStart() {
        return start;
    }

    public void setMediaTimeSkipped(long timeInMs) {
        this.mediaTimeSkippedInMs = timeInMs;
    }

    public int getFreq() {
        return freq;
    }

    public long getEnd() {
        return end;
    }

    public String getVdName() {
        return vdName;
    }

    public String getChannelName() {
        return channelName;
    }

    @Override
    public String toString() {
        return media.toString();
    }

    public int getMinPrepTimeInMs() {
        return minPrepTimeInMs;
    }

    /**
     * Total playing time in ms minus the seek offset; a 10 s image whose Crystal reports 3000 ms
     * has 10000 - 3000 = 7000 ms left.
     */
    public long getLeftDurationInMs() {
        return ScheduleUtil.getTotalDurationInMs(getMedia(), getDuration(), false)
                - getSeekToInMs(false);
    }

    /**
     * Asks the Crystal how far playback has progressed; infi is passed through unchanged.
     */
    public long getSeekToInMs(boolean infi) {
        return c.timePassed(infi);
    }
}
