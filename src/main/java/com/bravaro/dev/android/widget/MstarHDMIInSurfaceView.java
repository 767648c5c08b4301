/*
 * Shows the HDMI input inside this surface through the chipset's picture-in-picture feature, with
 * the storage source as main input and HDMI as the PIP source at the requested rectangle. Opening
 * binds the player to the surface holder, enables PIP, raises the PIP flag and applies the
 * inherited mute setting; closing disables PIP and lowers the flag. Init and destroy need no work
 * here.
 */
package com.bravaro.dev.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.mstar.android.tv.TvCommonManager;
import com.mstar.android.tv.TvPipPopManager;
import com.mstar.android.tvapi.common.TvManager;
import com.mstar.android.tvapi.common.vo.EnumPipReturn;
import com.mstar.android.tvapi.common.vo.EnumScalerWindow;
import com.mstar.android.tvapi.common.vo.MuteType.EnumMuteType;
import com.mstar.android.tvapi.common.vo.TvOsType.EnumInputSource;
import com.mstar.android.tvapi.common.vo.VideoWindowType;
import com.bravaro.dev.android.LogHandler;

public class MstarHDMIInSurfaceView extends HDMIInSurfaceView {
    private static final String TAG = MstarHDMIInSurfaceView.class.getName();

    public MstarHDMIInSurfaceView(Context context) {
        super(context);
    }

    public MstarHDMIInSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MstarHDMIInSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void _init() {
    }

    @Override
    void _openPip(final SurfaceHolder holder, final int x, final int y, final int width, final int height) throws Exception {
        LogHandler.i(TAG, "openPip", "called");
        // Binds the player output to this view's surface before any source switching or PIP call.
        TvManager.getInstance().getPlayerManager().setDisplay(holder);
        TvCommonManager tvCommonManager = TvCommonManager.getInstance();
        TvPipPopManager tvPipPopManager = TvPipPopManager.getInstance();
        tvPipPopManager.setPipDisplayFocusWindow(EnumScalerWindow.E_MAIN_WINDOW);
        EnumInputSource inputSource = tvCommonManager.getCurrentInputSource();
        EnumPipReturn pip_prompt;
        LogHandler.i(TAG, "openPip.run", "InputSource " + inputSource);
        // A null source and any source other than storage both lead to switching to storage, while
        // an already current storage source skips the switch; both branches then make the same
        // enablePipTV call with storage, HDMI and the given rectangle.
        if (inputSource == null) {
            tvCommonManager.setInputSource(EnumInputSource.E_INPUT_SOURCE_STORAGE);
            pip_prompt = tvPipPopManager.enablePipTV(EnumInputSource.E_INPUT_SOURCE_STORAGE, EnumInputSource.E_INPUT_SOURCE_HDMI, getScaledWindowType(x, y, width, height));
        } else {
            if (inputSource != EnumInputSource.E_INPUT_SOURCE_STORAGE) {
                tvCommonManager.setInputSource(EnumInputSource.E_INPUT_SOURCE_STORAGE);
            }
            pip_prompt = tvPipPopManager.enablePipTV(EnumInputSource.E_INPUT_SOURCE_STORAGE, EnumInputSource.E_INPUT_SOURCE_HDMI, getScaledWindowType(x, y, width, height));
        }
        LogHandler.i(TAG, "openPip.run", "InputSource " + inputSource + " return " + pip_prompt);
        // Only E_PIP_NOT_SUPPORT counts as failure; any other return continues and sets the PIP
        // flag.
        if (pip_prompt == EnumPipReturn.E_PIP_NOT_SUPPORT) {
            throw new Exception("Unable to start HDMI-IN. PIP Error Prompt " + pip_prompt);
        }
        tvPipPopManager.setPipOnFlag(true);
        setVolume();
    }

    /**
     * Copies the rectangle into a VideoWindowType unchanged, so (100, 50, 640, 360) stays exactly
     * that; no scaling is applied.
     */
    private VideoWindowType getScaledWindowType(int x, int y, int width, int height) {
        VideoWindowType sw = new VideoWindowType();
        sw.x = x;
        sw.y = y;
        sw.width = width;
        sw.height = height;
        return sw;
    }

    @Override
    void _closePip() {
        LogHandler.i(TAG, "closePip", "called Thread " + Thread.currentThread());
        TvPipPopManager tvPipPopManager = TvPipPopManager.getInstance();
        tvPipPopManager.disablePip();
        tvPipPopManager.setPipOnFlag(false);
     }

    @Override
    void _destroy() {
     }

    /**
     * Mutes or unmutes all audio from the inherited mute flag; a failure is only logged, so
     * opening still completes.
     */
    private void setVolume() {
        try {
            if (mute)
                TvManager.getInstance().getAudioManager().enableMute(EnumMuteType.E_MUTE_ALL);
            else
                TvManager.getInstance().getAudioManager().disableMute(EnumMuteType.E_MUTE_ALL);
        } catch (Exception e) {
            LogHandler.e(TAG, "mute", "Exception while muting/un-muting", e);
        }
    }

}
