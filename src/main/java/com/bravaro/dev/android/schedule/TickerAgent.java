/*
 * Rotates through a playlist's ticker media, giving each out as a 10-second MediaWrapper tagged
 * with the playlist's id and name and the display's names. The index advances on each getNext and
 * wraps by modulo; setNextIndex moves it so that a given ticker is followed by the next one.
 * On-top placement and size percentage come from the playlist.
 */
package com.bravaro.dev.android.schedule;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.media.Structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TickerAgent {
    private final List<Structure.Media> tickerList;
    private final long containerId;
    private final String containerName;
    private final Display display;
    private final boolean isOnTop;
    private final int tickerSize;
    private int index;

    TickerAgent(Structure.Playlist playlist, Set<Structure.Media> mediaAL, Display display) {
        // Copies the set into a list, so the rotation order is the set's iteration order.
        this(playlist, new ArrayList<>(mediaAL), display);
    }

    TickerAgent(Structure.Playlist playlist, List<Structure.Media> mediaAL, Display display) {
        containerId = playlist.getPlId();
        containerName = playlist.getName();
        tickerList = mediaAL;
        isOnTop = playlist.isTickerOnTop();
        tickerSize = playlist.getTickerSizeInPercentage();
        this.display = display;
    }

    /**
     * Returns the live list, not a copy.
     */
    List<Structure.Media> getAll() {
        return tickerList;
    }

    public MediaWrapper getNext() {
        // Needs a non-empty list; with zero entries the modulo by zero throws ArithmeticException.
        int c = index++;
        Structure.Media m = tickerList.get(c % tickerList.size());
        return new MediaWrapper(m, 10, containerId, containerName, display.getName(),
                display.getChannelName(), false, false, 0);
    }

    public boolean isOnTop() {
        return isOnTop;
    }

    public int getTickerSizeInPercentage() {
        return tickerSize;
    }

    public boolean setNextIndex(Structure.Media nextTicker) {
        if(nextTicker == null || tickerList.isEmpty()) {
            return false;
        }
        // Matches by equals and sets the index one past the match, so the next getNext returns the
        // entry after it; matching index 2 of 4 gives entry 3.
        int index = tickerList.indexOf(nextTicker);
        if( index < 0 || index >= tickerList.size()) {
            return false;
        }
        this.index = index + 1;
        return true;
    }

}
