/*
 * Stand-in for com.mstar.android.tvapi.common.vo.VideoWindowType (not served): the MStar TV
 * API's window rectangle. Only the fields widget/MstarHDMIInSurfaceView sets.
 */
package com.mstar.android.tvapi.common.vo;

public class VideoWindowType {
    public int x;
    public int y;
    public int width;
    public int height;

    public VideoWindowType() {
    }
}
