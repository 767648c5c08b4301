/*
 * Stand-in for com.mstar.android.tv.TvPipPopManager (not served): the MStar TV's picture-in-
 * picture control. Only the members widget/MstarHDMIInSurfaceView calls; it keeps the focus
 * window, the PIP sources and window, and the PIP flag. A sub source equal to the main source is
 * not supported.
 */
package com.mstar.android.tv;

import com.mstar.android.tvapi.common.vo.EnumPipReturn;
import com.mstar.android.tvapi.common.vo.EnumScalerWindow;
import com.mstar.android.tvapi.common.vo.TvOsType.EnumInputSource;
import com.mstar.android.tvapi.common.vo.VideoWindowType;

public class TvPipPopManager {
    private static final TvPipPopManager INSTANCE = new TvPipPopManager();

    private EnumScalerWindow mFocusWindow;
    private boolean mPipEnabled;
    private EnumInputSource mMainSource;
    private EnumInputSource mSubSource;
    private VideoWindowType mSubWindow;
    private boolean mPipOnFlag;

    private TvPipPopManager() {
    }

    public static TvPipPopManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean setPipDisplayFocusWindow(EnumScalerWindow window) {
        mFocusWindow = window;
        return true;
    }

    public synchronized EnumPipReturn enablePipTV(EnumInputSource mainSource, EnumInputSource subSource, VideoWindowType window) {
        if (mainSource == subSource) {
            return EnumPipReturn.E_PIP_NOT_SUPPORT;
        }
        mMainSource = mainSource;
        mSubSource = subSource;
        mSubWindow = window;
        mPipEnabled = true;
        return EnumPipReturn.E_PIP_SUCCESS;
    }

    public synchronized boolean disablePip() {
        boolean wasEnabled = mPipEnabled;
        mPipEnabled = false;
        mSubSource = null;
        mSubWindow = null;
        return wasEnabled;
    }

    public synchronized void setPipOnFlag(boolean on) {
        mPipOnFlag = on;
    }
}
