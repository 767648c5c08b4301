/*
 * Stand-in for com.realtek.hardware.HDMIRxParameters (not served): the HDMI-in preview
 * parameters of the Realtek ROM. Only the members widget/RtkHDMIInSurfaceView calls; it keeps the
 * size and rate it is given and the supported lists the manager fills in.
 */
package com.realtek.hardware;

import java.util.ArrayList;
import java.util.List;

public class HDMIRxParameters {
    private int previewWidth;
    private int previewHeight;
    private int previewFrameRate;
    private final List<RtkHDMIRxManager.Size> supportedPreviewSizes = new ArrayList<>();
    private final List<Integer> supportedPreviewFrameRates = new ArrayList<>();

    public HDMIRxParameters() {
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setPreviewFrameRate(int fps) {
        previewFrameRate = fps;
    }

    public List<Integer> getSupportedPreviewFrameRates() {
        return supportedPreviewFrameRates;
    }

    public List<RtkHDMIRxManager.Size> getSupportedPreviewSizes() {
        return supportedPreviewSizes;
    }

    int getPreviewWidth() {
        return previewWidth;
    }

    int getPreviewHeight() {
        return previewHeight;
    }

    int getPreviewFrameRate() {
        return previewFrameRate;
    }
}
