/*
 * Stand-in for com.mstar.android.tvapi.common.AudioManager (not served): the MStar TV API's
 * audio, reached through TvManager.getAudioManager(). Only the mute calls
 * widget/MstarHDMIInSurfaceView makes; it keeps the muted kinds.
 */
package com.mstar.android.tvapi.common;

import com.mstar.android.tvapi.common.vo.MuteType.EnumMuteType;

import java.util.EnumSet;
import java.util.Set;

public class AudioManager {
    private final Set<EnumMuteType> mMuted = EnumSet.noneOf(EnumMuteType.class);

    AudioManager() {
    }

    public synchronized boolean enableMute(EnumMuteType type) {
        mMuted.add(type);
        return true;
    }

    public synchronized boolean disableMute(EnumMuteType type) {
        mMuted.remove(type);
        return true;
    }
}
