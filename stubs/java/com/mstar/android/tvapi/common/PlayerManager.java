/*
 * Stand-in for com.mstar.android.tvapi.common.PlayerManager (not served): the MStar TV API's
 * player, reached through TvManager.getPlayerManager(). Only setDisplay, which
 * widget/MstarHDMIInSurfaceView calls; it keeps the display and draws nothing on it.
 */
package com.mstar.android.tvapi.common;

import android.view.SurfaceHolder;

public class PlayerManager {
    private SurfaceHolder mDisplay;

    PlayerManager() {
    }

    public synchronized void setDisplay(SurfaceHolder holder) {
        mDisplay = holder;
    }
}
