package com.bravaro.dev.android;

/**
 * Told when a media has ended: whether it was skipped, how long it played and how much of it was
 * skipped, both in ms.
 */
@FunctionalInterface
public interface MediaEndListener {
    void onEnd(boolean skipped, long playedInMs, long mediaTimeSkippedInMs);
}
