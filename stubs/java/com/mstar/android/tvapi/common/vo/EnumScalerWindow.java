/*
 * Stand-in for com.mstar.android.tvapi.common.vo.EnumScalerWindow (not served): the MStar TV
 * API's scaler windows. Only the one widget/MstarHDMIInSurfaceView uses.
 */
package com.mstar.android.tvapi.common.vo;

public enum EnumScalerWindow {
    E_MAIN_WINDOW
}
