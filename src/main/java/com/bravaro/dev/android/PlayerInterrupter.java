package com.bravaro.dev.android;

/**
 * Contract with one operation that interrupts whatever is current. It holds no state.
 */
public interface PlayerInterrupter {
    void interruptCurrent();
}
