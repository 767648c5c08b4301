/*
 * Contract for a view component that logs its state and reports a parent.
 */
package com.bravaro.dev.android;

public interface ViewProcess {
    void logCurrentState();

    boolean hasParent();
}
