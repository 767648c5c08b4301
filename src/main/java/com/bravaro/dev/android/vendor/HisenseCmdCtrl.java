/*
 * Device control through the service of ZMHisenseManager instead of shell commands. The
 * constructor obtains the manager, registers a listener that logs readiness and initialises it
 * with the app context. Every operation then calls manager.getService(). getSerialNumber and
 * setOrientation catch failures, while screen off, reboot and image snapshots let them propagate.
 */
package com.bravaro.dev.android.vendor;

import android.app.Activity;
import android.content.Context;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.LogHandler;

import java.io.File;
import java.io.IOException;

public class HisenseCmdCtrl extends BaseCmdCtrl {
    private static final String TAG = HisenseCmdCtrl.class.getName();

    private final ZMHisenseManager manager;

    private HisenseCmdCtrl() {
        // Any Throwable during setup is logged; if getInstance itself fails, manager stays null.
        ZMHisenseManager tmpZMHisenseManager = null;

        try {
            tmpZMHisenseManager = ZMHisenseManager.getInstance();
            tmpZMHisenseManager.addServiceReadyListener(() -> LogHandler.i(TAG, "<init>", "Initialized all service"));
            tmpZMHisenseManager.init(ContextHolder.getInstance().getContext());
        } catch (Throwable t) {
            LogHandler.e(TAG, "<init>", "Exception in init", t);
        }

        this.manager = tmpZMHisenseManager;
    }

    static HisenseCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String getSerialNumber() {
        try {
            return manager.getService().getSerialNumber();
        } catch (Throwable t) {
            LogHandler.e(TAG, "getSerialNumber", "Exception while getting serial number", t);
            return "";
        }
    }

    @Override
    public void setScreenOFF(Context cxt, long duration) throws Exception {
        // duration is not passed on; a false result from the service becomes an exception.
        if (!manager.getService().shutdownScreen(1))
            throw new RuntimeException("Unable to turn off screen");
    }

    @Override
    public void reboot(Context cxt) throws Exception {
        manager.getService().rebootDevice();
    }

    @Override
    public boolean isRooted() {
        // Reports not rooted, so capabilities come from the overrides below rather than root
        // checks.
        return false;
    }

    @Override
    public File takeImgSnap(String fileName) throws Exception {
        File tmpFile = new File(VendorUtil.getTempPathForExtProcess(), fileName);

        // The service writes the shot next to the given path with a "_temp.png" suffix
        manager.getService().shotScreen(tmpFile.getAbsolutePath());
        return new File(tmpFile.getAbsolutePath() + "_temp.png");
    }

    @Override
    public File takeVideoSnap(String fileName) throws IOException, InterruptedException {
        // Always null; supportsVideoSnap returns false to match.
        return null;
    }

    @Override
    public boolean supportsReboot() {
        return true;
    }

    @Override
    public boolean supportsImgSnap() {
        return true;
    }

    @Override
    public boolean supportsVideoSnap() {
        return false;
    }

    @Override
    public boolean supportsPanelOff() {
        return true;
    }

    @Override
    public boolean supportsPowerSchedule() {
        return true;
    }

    @Override
    public void clearPowerSchedule(Context cxt) {

    }

    @Override
    public void setOrientation(Activity activity, int systemOrientation) {
        // Unknown values keep 0, the same as input 0.
        int orientation = 0;

        switch (systemOrientation) {
            case 0:
                orientation = 0;
                break;
            case 1:
                orientation = 1;
                break;
            case 2:
                // Inputs 2 and 3 are swapped for the service: 2 sends 3 and 3 sends 2.
                orientation = 3;
                break;
            case 3:
                orientation = 2;
                break;
            default:
                LogHandler.e(TAG, "setOrientation", "Unknown orientation " + systemOrientation);
                break;
        }

        try {
            // Skips the set when the service already reports the target; failures, including a
            // null manager, are logged and swallowed.
            if (manager.getService().getScreenRotarion() == orientation) return;

            manager.getService().setScreenRotarion(orientation);
        } catch (Exception e) {
            LogHandler.e(TAG, "setOrientation", "Unable to set orientation to " + orientation, e);
        }
    }

    /**
     * Holder idiom: the service setup in the constructor runs on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final HisenseCmdCtrl INSTANCE = new HisenseCmdCtrl();
    }
}
