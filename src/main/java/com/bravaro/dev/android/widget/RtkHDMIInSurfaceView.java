/*
 * Plays the HDMI input on this surface through the Realtek HDMI receiver manager. Init registers a
 * hot-plug receiver that reports an error on unplug; opening checks the signal is ready, opens the
 * receiver for this app's package, picks a supported preview size and frame rate, and starts
 * playback on the holder. A failed open is retried after a delay, releasing the manager in between
 * so a new one is built. Closing stops and releases the manager; destroy also unregisters the
 * receiver.
 */
package com.bravaro.dev.android.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.realtek.hardware.HDMIRxParameters;
import com.realtek.hardware.HDMIRxStatus;
import com.realtek.hardware.RtkHDMIRxManager;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;

import java.util.List;

public class RtkHDMIInSurfaceView extends HDMIInSurfaceView {
    private static final String TAG = RtkHDMIInSurfaceView.class.getName();

    public RtkHDMIInSurfaceView(Context context) {
        super(context);
    }

    public RtkHDMIInSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RtkHDMIInSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private BroadcastReceiver hdmiRxHotPlugReceiver = null;

    /**
     * Chosen by getSupportedPreviewSize; both start at 0 and keep their previous values when the
     * receiver lists no sizes.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private boolean isConnect = false;

    @Override
    void _init() {
        hdmiRxHotPlugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing state extra counts as unplugged, and only an unplugged state raises an
                // error.
                isConnect = intent.getBooleanExtra("state", false);
                if (!isConnect)
                    onError(new Exception("HDMI-IN disconnected"));
            }
        };
        // Seeds the flag from the current sticky broadcast, since the receiver only sees later
        // changes.
        isConnect = isConnect(getContext());

        IntentFilter filter = new IntentFilter("android.intent.action.HDMIRX_PLUGGED");
        this.getContext().registerReceiver(hdmiRxHotPlugReceiver, filter);
    }

    private HDMIRxStatus openHDMIIn() throws Throwable {
        HDMIRxStatus hrs = grcRtkHDMIRxManager().getHDMIRxStatus();
        // status 1 means the HDMI-IN signal is ready
        if (hrs == null || hrs.status != 1) {
            throw new Exception("Unable to open HDMI-IN " + toString(hrs));
        }
        String agentPackage = ContextHolder.getInstance().getContext().getPackageName();
        int status = mHDMIRX.open(agentPackage);
        if (status != 0) {
            throw new Exception("Unable to open HDMI-IN for package " + agentPackage + " status " + status);
        }
        return hrs;
    }

    private int retryCount = 0;
    private static final int MAX_RETRY = 3;

    /**
     * Retries a failed open up to MAX_RETRY times, 200 ms apart, closing the manager first.
     * Example: failures at counts 0, 1 and 2 each schedule a retry; a fourth failure finds count
     * 3, resets it and rethrows, which inside a delayed attempt is caught and passed to onError.
     */
    private void play(SurfaceHolder holder) throws Throwable {
        HDMIRxStatus hrs;
        try {
            hrs = openHDMIIn();
        } catch (Throwable t) {
            LogHandler.e(TAG, "play", "Exception while play", t);
            if (retryCount >= MAX_RETRY) {
                retryCount = 0;
                throw t;
            }
            ++retryCount;
            _closePip();
            runAfter(() -> {
                try {
                    play(holder);
                } catch (Throwable t1) {
                    LogHandler.e(TAG, "retryOpen.run", "Exception while play", t1);
                    onError(t1);
                }
            },200L);
            // Returns normally while a retry is pending, so the caller sees no failure yet.
            return;
        }

        retryCount = 0;
        RtkHDMIRxManager hmgr = grcRtkHDMIRxManager();
        HDMIRxParameters parameters = hmgr.getParameters();

        getSupportedPreviewSize(parameters, hrs.width, hrs.height);
        int mFps = getSupportedPreviewFrameRate(parameters);

        hmgr.setPreviewDisplay(holder);
        // A fresh parameters object carries only the chosen size and frame rate, not the values
        // read from the manager.
        HDMIRxParameters hdmi_param = new HDMIRxParameters();
        LogHandler.i(TAG, "_play", "hdmi setPreviewSize  mWidth = " + mWidth + "  mHeight = " + mHeight + "  mFps = " + mFps);

        hdmi_param.setPreviewSize(mWidth, mHeight);
        hdmi_param.setPreviewFrameRate(mFps);
        hmgr.setParameters(hdmi_param);
        hmgr.play();
        hmgr.setPlayback(true, !mute);
    }

    @Override
    void _openPip(final SurfaceHolder holder, final int x, final int y, final int width, final int height) throws Throwable {
        play(holder);
    }

    /**
     * Takes the last listed rate, so [24, 30, 60] gives 60; an empty or null list gives 30.
     */
    private int getSupportedPreviewFrameRate(HDMIRxParameters parameters) {
        List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
        if (frameRates != null && frameRates.size() > 0) {
            return frameRates.get(frameRates.size() - 1);
        }
        return 30;
    }


    /**
     * Prefers an entry matching both width and height, else keeps the last one with the signal's
     * width, else the last entry overall. Example: signal 1920x1200 with sizes [1280x720,
     * 1920x1080] picks 1920x1080; signal 1024x768 with that list also picks 1920x1080, as the last
     * entry.
     */
    private void getSupportedPreviewSize(HDMIRxParameters parameters, int w, int h) {
        List<RtkHDMIRxManager.Size> sizes = parameters.getSupportedPreviewSizes();

        if (sizes != null && sizes.size() > 0) {
            int _width = 0;
            int _height = 0;
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i) != null && w == sizes.get(i).width) {
                    _width = sizes.get(i).width;
                    _height = sizes.get(i).height;
                    if (h == sizes.get(i).height) {
                        break;
                    }
                }
            }
            if (_width == 0 && _height == 0 && sizes.get(sizes.size() - 1) != null) {
                _width = sizes.get(sizes.size() - 1).width;
                _height = sizes.get(sizes.size() - 1).height;
            }
            mWidth = _width;
            mHeight = _height;
        }
    }

    @Override
    void _closePip() {
        // Nulling the field lets grcRtkHDMIRxManager build a new manager on the next open.
        if (mHDMIRX!=null) {
            mHDMIRX.stop();
            mHDMIRX.release();
            mHDMIRX = null;
        }
    }

    @Override
    void _destroy() {
        this._closePip();
        this.getContext().unregisterReceiver(hdmiRxHotPlugReceiver);
        hdmiRxHotPlugReceiver = null;
    }

    /**
     * Registering a null receiver just returns the last sticky plug broadcast; none yet means not
     * connected.
     */
    private static boolean isConnect(Context context) {
        Intent hotPlugIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.HDMIRX_PLUGGED"));

        if (hotPlugIntent != null) {
            return hotPlugIntent.getBooleanExtra("state", false);
        }
        return false;
    }

    private String toString(HDMIRxStatus hrs) {
        if (hrs == null)
            return "null";
        return hrs + " status " + hrs.status;
    }

    private RtkHDMIRxManager mHDMIRX;

    /**
     * Creates the manager lazily and reuses it until _closePip releases it; a missing native
     * library becomes a runtime exception.
     */
    private RtkHDMIRxManager grcRtkHDMIRxManager() {
        if (mHDMIRX == null) {
            try {
                mHDMIRX = new RtkHDMIRxManager();
            } catch (UnsatisfiedLinkError ule) {
                throw new ExceptionSuit.ZMRuntimeException("Unable to create RtkHDMIRxManager", ule);
            }
        }
        return mHDMIRX;
    }


}
