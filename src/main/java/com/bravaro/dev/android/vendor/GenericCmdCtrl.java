/*
 * Fallback controller that inherits the root-based features and turns the panel off by sending a
 * power key event as root; one instance is created on the first getInstance call.
 */
package com.bravaro.dev.android.vendor;

import android.content.Context;

import com.bravaro.dev.android.util.ZMUtil;

import java.io.IOException;

public class GenericCmdCtrl extends AbstractGenericCmdCtrl {
    private GenericCmdCtrl() {
    }

    static GenericCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void setScreenOFF(Context cxt, long duration) throws IOException, InterruptedException {
        // Sends the power key as root; duration is not used.
        ZMUtil.runCmdAsRoot("input keyevent KEYCODE_POWER");
    }

    @Override
    public void clearPowerSchedule(Context cxt) {

    }

    private static class InstanceHolder {
        private static final GenericCmdCtrl INSTANCE = new GenericCmdCtrl();
    }
}
