/*
 * Stand-in for com.mstar.android.tvapi.common.vo.MuteType (not served): the MStar TV API's mute
 * kinds. Only the one widget/MstarHDMIInSurfaceView uses.
 */
package com.mstar.android.tvapi.common.vo;

public class MuteType {
    public enum EnumMuteType {
        E_MUTE_ALL
    }
}
