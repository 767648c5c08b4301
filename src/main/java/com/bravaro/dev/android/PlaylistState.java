package com.bravaro.dev.android;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.concurrent.TimeUnit;

/**
 * Used to keep a state of each playlist.
 * <p>
 * Processing media for random playlist has
 * <ul>
 * <li> If playlist has any schedule take abs start for it as absStart and abs end as absEnd</li>
 * <li> If playlist has no schedule associated take, take the 12 am for the day as absStart and Absend as 11:59:59:999 p.m.</li>
 * </ul>
 */
public class PlaylistState {
    /**
     * Key format is plId_absStart_absEnd. The key constructor reads fields 1 and 2, so plId must
     * not contain an underscore.
     */
    private final String plKey;
    private final long absStart;
    private final long absEnd;
    private int counter;
    private double seed;

    /**
     * Rebuilds a state from a stored key. The bounds come from the key, and the playlist id is
     * kept only inside plKey.
     */
    PlaylistState(final String plKey, final int counter, final double seed){
        String[] vals = plKey.split("_");
        this.plKey = plKey;
        this.absStart = Long.parseLong(vals[1]);
        this.absEnd = Long.parseLong(vals[2]);
        this.counter = counter;
        this.seed = seed;
    }

    PlaylistState(final Structure.Playlist pl, final long absStart, final long absEnd, final int counter, final double seed) {
        long dayStart = getDayStart();
        // -1 means no schedule, and the bounds fall back to the current day. Example: dayStart 0
        // gives absEnd 86399999.
        this.absStart = absStart == -1 ? dayStart : absStart;
        this.absEnd = absEnd == -1 ? dayStart + TimeUnit.DAYS.toMillis(1) - 1L : absEnd;
        // getKey gets the raw arguments and applies the same -1 substitution itself.
        this.plKey = getKey(pl, absStart, absEnd);
        this.counter = counter;
        this.seed = seed;
    }

    private static long getDayStart() {
        return ZMUtil.getDayStart(Display.getDisplay().getTz());
    }

    /**
     * Returns the same key for the same playlist and bounds, so it can be used to look up saved
     * state.
     */
    public static String getKey(Structure.Playlist pl, long absStart, long absEnd) {
        long dayStart = getDayStart();
        absStart = absStart == -1 ? dayStart : absStart;
        absEnd = absEnd == -1 ? dayStart + TimeUnit.DAYS.toMillis(1) - 1L : absEnd;
        return pl.getPlId() + "_" + absStart + "_" + absEnd;
    }

    public String getPlKey() {
        return plKey;
    }

    public int getCounter() {
        return counter;
    }

    public long getAbsStart() {
        return absStart;
    }

    public long getAbsEnd() {
        return absEnd;
    }

    public double getSeed() {
        return seed;
    }

    /**
     * Each setter marks the state modified so PlaylistStateManager persists it.
     */
    public void setSeed(final double seed) {
        this.seed = seed;
        PlaylistStateManager.getInstance().modified(this);
    }

    public void setCounter(final int counter) {
        this.counter = counter;
        PlaylistStateManager.getInstance().modified(this);
    }

    /**
     * Will inc counter and call Modified to save it later.
     * @return counter's new value
     */
    public int incCounter() {
        this.counter += 1;
        PlaylistStateManager.getInstance().modified(this);
        return this.counter;
    }
}
