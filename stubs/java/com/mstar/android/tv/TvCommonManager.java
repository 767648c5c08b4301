/*
 * Stand-in for com.mstar.android.tv.TvCommonManager (not served): the MStar TV's source control.
 * Only the members widget/MstarHDMIInSurfaceView calls; it keeps the current input source, which
 * starts as the storage (Android) source.
 */
package com.mstar.android.tv;

import com.mstar.android.tvapi.common.vo.TvOsType.EnumInputSource;

public class TvCommonManager {
    private static final TvCommonManager INSTANCE = new TvCommonManager();

    private EnumInputSource mInputSource = EnumInputSource.E_INPUT_SOURCE_STORAGE;

    private TvCommonManager() {
    }

    public static TvCommonManager getInstance() {
        return INSTANCE;
    }

    public synchronized EnumInputSource getCurrentInputSource() {
        return mInputSource;
    }

    public synchronized boolean setInputSource(EnumInputSource source) {
        mInputSource = source;
        return true;
    }
}
