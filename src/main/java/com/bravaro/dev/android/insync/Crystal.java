/*
 * Declares one method, timePassed, which takes a boolean reset flag and returns a long.
 */
package com.bravaro.dev.android.insync;

public interface Crystal {
    long timePassed(boolean reset);
}
