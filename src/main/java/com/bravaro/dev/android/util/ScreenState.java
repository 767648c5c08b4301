package com.bravaro.dev.android.util;

import com.bravaro.dev.android.LogHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the display shows anything: it is off while the screen is off or the HDMI cable is
 * removed. Listeners are told when that changes.
 */
public class ScreenState {
    private static final String TAG = ScreenState.class.getName();
    private static final ScreenState INSTANCE = new ScreenState();

    public interface OnOffListener {
        void onScreenOff(boolean off);
    }

    private final List<OnOffListener> listeners = new CopyOnWriteArrayList<>();
    private boolean screenOff = false;
    private boolean hdmiRemoved = false;
    private boolean displayOff = false;

    private ScreenState() {
    }

    public static ScreenState getInstance() {
        return INSTANCE;
    }

    public synchronized void setScreenOff(boolean off) {
        screenOff = off;
        update();
    }

    public synchronized void setHDMIRemoved(boolean removed) {
        hdmiRemoved = removed;
        update();
    }

    /**
     * The listener is told the current state at once, then every change.
     */
    public synchronized void addListener(OnOffListener listener) {
        listeners.add(listener);
        listener.onScreenOff(displayOff);
    }

    private void update() {
        boolean off = screenOff || hdmiRemoved;
        if (off == displayOff) {
            return;
        }
        displayOff = off;
        LogHandler.i(TAG, "update", "Display off " + off + " screenOff " + screenOff + " hdmiRemoved " + hdmiRemoved);
        for (OnOffListener listener : listeners) {
            listener.onScreenOff(off);
        }
    }
}
