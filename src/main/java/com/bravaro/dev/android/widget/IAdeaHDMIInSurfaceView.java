/*
 * Shows HDMI input by opening the default camera through the legacy Camera API and previewing it
 * onto the surface the base class supplies. Each open first closes any earlier camera, and the
 * first error code 16 triggers one delayed reopen. After each open or close, the rx_audio switch
 * node is read.
 */
package com.bravaro.dev.android.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.bravaro.dev.android.LogHandler;

import java.io.BufferedReader;
import java.io.FileReader;

public class IAdeaHDMIInSurfaceView extends HDMIInSurfaceView {
    private final String TAG = IAdeaHDMIInSurfaceView.class.getCanonicalName();
    /**
     * Never reset, so only the first error 16 in this view's lifetime gets a retry; later ones are
     * only logged.
     */
    private boolean triedOnce = false;
    /**
     * Kept so _closePip can release it; null while no camera is open.
     */
    private Camera camera;

    public IAdeaHDMIInSurfaceView(Context context) {
        super(context);
    }

    public IAdeaHDMIInSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IAdeaHDMIInSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void _init() {

    }

    @Override
    void _destroy() {

    }

    private void openCamera(SurfaceHolder holder) {
        try {
            // Camera.open() returns null when there is no back-facing camera. The next call then
            // throws, the catch below handles it, and it goes to onError.
            camera = Camera.open();
            camera.setErrorCallback((int error, Camera camera) -> {
                // Retry once on error code 16
                if(error == 16 && !triedOnce ){
                    triedOnce = true;
                    LogHandler.e(TAG, "onError", "Got error code 16 trying one more time");
                    // Goes through runAfter, so the retry is skipped if the view is destroyed
                    // within the 200 ms delay. It closes the failing camera before reopening on
                    // the same holder.
                    runAfter(() -> {
                        _closePip();
                        openCamera(holder);
                    }, 200);
                    return;
                }
                LogHandler.e(TAG, "onError", "" + error);
            });
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            LogHandler.i(TAG,"init","Added camera preview to view");
        } catch (Exception ex) {
            // Forwarded through the base class to the listener, so _openPip itself does not throw
            // for these failures.
            onError(ex);
        }
    }

    @Override
    void _openPip(SurfaceHolder holder, int x, int y, int width, int height) {
        // Closing first keeps a single camera open when surfaceChanged calls this repeatedly.
        _closePip();
        openCamera(holder);
        setVolume();
    }

    public void _closePip() {
        if (camera != null) {
            try {
                LogHandler.i(TAG, "clearResource","going to destroy camera "+ camera);
                camera.stopPreview();
                // The callback is removed before release so a late error cannot schedule a retry
                // against a released camera.
                camera.setErrorCallback(null);
                camera.release();
            } catch (Exception e) {
                LogHandler.e(TAG, "clearResource","Exception while releasing camera",e);
            }
            // Cleared even if release threw, so the next close skips this block.
            camera = null;
        }
        muteHDMIRxAudio();
    }

    private boolean setHDMIRxAudio() {
        return getSwitchState("/sys/devices/virtual/switch/rx_audio/state");
    }

    private boolean muteHDMIRxAudio() {
        return getSwitchState("/sys/devices/virtual/switch/rx_audio/state");
    }

    /**
     * Returns true only when the node's first line parses as 1. A missing node, an empty file or a
     * non-number is logged and returns false.
     */
    private boolean getSwitchState(String node) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(node));
            String value = reader.readLine();
            return value != null && Integer.parseInt(value) == 1;
        } catch (Exception e) {
            LogHandler.e(TAG, "getSwitchState","IOException in getSwitchState ", e);
        }
        return false;
    }

    private void setVolume() {
        // mute comes from the base class's init.
        if( mute) {
            muteHDMIRxAudio();
        } else {
            setHDMIRxAudio();
        }
    }

}
