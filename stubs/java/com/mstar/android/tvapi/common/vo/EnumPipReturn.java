/*
 * Stand-in for com.mstar.android.tvapi.common.vo.EnumPipReturn (not served): the MStar TV API's
 * PIP result. Only the failure widget/MstarHDMIInSurfaceView tests for, and success.
 */
package com.mstar.android.tvapi.common.vo;

public enum EnumPipReturn {
    E_PIP_NOT_SUPPORT,
    E_PIP_SUCCESS
}
