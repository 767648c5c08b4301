/*
 * Stand-in for com.realtek.hardware.RtkHDMIRxManager (not served): the HDMI-in manager of the
 * Realtek ROM. Only the members widget/RtkHDMIInSurfaceView calls. The HDMI-in port is device
 * state shared by all instances: a 1920x1080 source is present and ready. Each instance keeps
 * its own opened/playing state, display and parameters; it draws nothing on the display.
 */
package com.realtek.hardware;

import android.view.SurfaceHolder;

import java.util.Arrays;

public class RtkHDMIRxManager {
    private static final int SIGNAL_WIDTH = 1920;
    private static final int SIGNAL_HEIGHT = 1080;
    private static final int[][] SUPPORTED_SIZES = {{1280, 720}, {1920, 1080}};
    private static final Integer[] SUPPORTED_RATES = {30, 60};

    /**
     * Package that holds the port, or null when no manager has it open.
     */
    private static String sOwner;

    private String mOpenedBy;
    private boolean mPlaying;
    private boolean mVideoOn;
    private boolean mAudioOn;
    private SurfaceHolder mDisplay;
    private HDMIRxParameters mParameters;

    public RtkHDMIRxManager() {
        mParameters = new HDMIRxParameters();
        for (int[] size : SUPPORTED_SIZES) {
            mParameters.getSupportedPreviewSizes().add(new Size(size[0], size[1]));
        }
        mParameters.getSupportedPreviewFrameRates().addAll(Arrays.asList(SUPPORTED_RATES));
        mParameters.setPreviewSize(SIGNAL_WIDTH, SIGNAL_HEIGHT);
        mParameters.setPreviewFrameRate(SUPPORTED_RATES[SUPPORTED_RATES.length - 1]);
    }

    public HDMIRxStatus getHDMIRxStatus() {
        return new HDMIRxStatus(HDMIRxStatus.STATUS_READY, SIGNAL_WIDTH, SIGNAL_HEIGHT);
    }

    /**
     * Returns 0 when the port is opened for packageName, -1 when another package holds it.
     */
    public int open(String packageName) {
        synchronized (RtkHDMIRxManager.class) {
            if (sOwner != null && mOpenedBy == null) {
                return -1;
            }
            sOwner = packageName;
            mOpenedBy = packageName;
            return 0;
        }
    }

    public HDMIRxParameters getParameters() {
        return mParameters;
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
        mDisplay = holder;
    }

    public void setParameters(HDMIRxParameters parameters) {
        parameters.getSupportedPreviewSizes().clear();
        parameters.getSupportedPreviewSizes().addAll(mParameters.getSupportedPreviewSizes());
        parameters.getSupportedPreviewFrameRates().clear();
        parameters.getSupportedPreviewFrameRates().addAll(mParameters.getSupportedPreviewFrameRates());
        mParameters = parameters;
    }

    public boolean play() {
        mPlaying = mOpenedBy != null && mDisplay != null;
        return mPlaying;
    }

    public void setPlayback(boolean video, boolean audio) {
        mVideoOn = video;
        mAudioOn = audio;
    }

    public boolean stop() {
        boolean wasPlaying = mPlaying;
        mPlaying = false;
        return wasPlaying;
    }

    public void release() {
        stop();
        synchronized (RtkHDMIRxManager.class) {
            if (mOpenedBy != null) {
                sOwner = null;
                mOpenedBy = null;
            }
        }
        mDisplay = null;
    }

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
