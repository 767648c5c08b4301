/*
 * Stand-in for com.realtek.hardware.HDMIRxStatus (not served): the HDMI-in signal state of the
 * Realtek ROM. Only the fields widget/RtkHDMIInSurfaceView reads.
 */
package com.realtek.hardware;

public class HDMIRxStatus {
    public static final int STATUS_NOT_READY = 0;
    public static final int STATUS_READY = 1;

    public int status;
    public int width;
    public int height;

    public HDMIRxStatus() {
    }

    HDMIRxStatus(int status, int width, int height) {
        this.status = status;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "HDMIRxStatus{status=" + status + ", width=" + width + ", height=" + height + "}";
    }
}
