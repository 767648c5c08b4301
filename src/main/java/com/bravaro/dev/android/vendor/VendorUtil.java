/*
 * Shared helpers for vendor controllers: the temp directory for capture files, and a wait that
 * polls once a second for such a file to appear.
 */
package com.bravaro.dev.android.vendor;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.StoragePaths;

import java.io.File;

public class VendorUtil {
    static String getTempPathForExtProcess() {
        return StoragePaths.externalTemp();
    }

    static void checkIfSnapFileCreated(File snapFile, int waitTimeoutInSec) {
        final long timeoutMillis = waitTimeoutInSec * 1000L;
        final long tickMillis = 1000L;
        int count = 0;
        // A waitTimeoutInSec of 10 gives maxCount 10, so at most ten one-second sleeps; zero or
        // negative means no wait. Interrupts are swallowed and polling continues.
        int maxCount = (int)(timeoutMillis / tickMillis);
        while (!snapFile.exists() && count < maxCount) {
            count++;
            try {
                Thread.sleep(tickMillis);
            } catch (InterruptedException ignored) {
            }
        }

        if(!snapFile.exists()) {
            throw new ExceptionSuit.ZMRuntimeException("Unable to capture image snapshot");
        }
    }
}
