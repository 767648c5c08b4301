/*
 * Stand-in for com.mstar.android.tvapi.common.vo.TvOsType (not served): the MStar TV API's input
 * sources. Only the ones widget/MstarHDMIInSurfaceView uses.
 */
package com.mstar.android.tvapi.common.vo;

public class TvOsType {
    public enum EnumInputSource {
        E_INPUT_SOURCE_STORAGE,
        E_INPUT_SOURCE_HDMI
    }
}
