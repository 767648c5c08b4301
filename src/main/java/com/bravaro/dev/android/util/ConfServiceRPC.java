/*
 * Commands a host implements: orientation, setup completion, next item, player restart.
 */
package com.bravaro.dev.android.util;

public interface ConfServiceRPC {
    void setOrientation(boolean force);
    void setupCompleted();
    void playNext();
    void restartPlayer();
}
