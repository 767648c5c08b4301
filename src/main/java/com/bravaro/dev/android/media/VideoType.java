/*
 * Lists video stream kinds: SS, DASH, HLS, and any other.
 */
package com.bravaro.dev.android.media;

public enum VideoType {
    TYPE_SS,
    TYPE_DASH,
    TYPE_HLS,
    TYPE_OTHER
}
