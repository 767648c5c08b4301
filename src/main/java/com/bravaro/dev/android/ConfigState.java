package com.bravaro.dev.android;

/**
 * Steps of the pairing talk in GenTokenActivity.
 */
public enum ConfigState {
    NEW,
    STATUS,
    COMPLETE
}
