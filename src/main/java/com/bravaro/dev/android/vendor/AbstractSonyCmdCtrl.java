package com.bravaro.dev.android.vendor;

import com.bravaro.dev.android.ExceptionSuit;

import java.io.File;

/**
 * Common base of the Sony controllers. Volume and serial number come from BaseCmdCtrl. A Sony
 * display is not rooted, so neither snapshot kind is supported: the supports flags return false
 * and the snapshot calls throw, as SonyCmdCtrl does for what it does not support.
 */
abstract class AbstractSonyCmdCtrl extends BaseCmdCtrl {
    AbstractSonyCmdCtrl() {
    }

    @Override
    public boolean supportsImgSnap() {
        return false;
    }

    @Override
    public boolean supportsVideoSnap() {
        return false;
    }

    @Override
    public File takeImgSnap(String fileName) {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }

    @Override
    public File takeVideoSnap(String fileName) {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }
}
