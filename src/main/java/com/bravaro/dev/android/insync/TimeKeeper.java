/*
 * Static front end to the NtpClient singleton, waiting at most two seconds for its first round.
 */
package com.bravaro.dev.android.insync;

public class TimeKeeper {

    public static long currentTimeMillis() {
        return NtpClient.getInstance().getNowUnixTimeMs();
    }

    public static void waitForCorrectTime() {
        NtpClient.getInstance().waitForTimeInitialization(2);
    }
}
