/*
 * Stand-in for com.mstar.android.tvapi.common.TvManager (not served): the MStar TV API's entry
 * point. Only the members widget/MstarHDMIInSurfaceView calls; one per process, as the TV is one
 * per device.
 */
package com.mstar.android.tvapi.common;

public class TvManager {
    private static final TvManager INSTANCE = new TvManager();

    private final AudioManager mAudioManager = new AudioManager();
    private final PlayerManager mPlayerManager = new PlayerManager();

    private TvManager() {
    }

    public static TvManager getInstance() {
        return INSTANCE;
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    public PlayerManager getPlayerManager() {
        return mPlayerManager;
    }
}
