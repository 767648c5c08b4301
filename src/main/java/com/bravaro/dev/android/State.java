/*
 * Four playback states, declared in order: prepare, play, pause, end.
 */
package com.bravaro.dev.android;

public enum State {
    PREPARE, PLAY, PAUSE, END
}
