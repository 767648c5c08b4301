/*
 * Device control for rooted devices through root shell commands. Root status is probed once per
 * instance, and reboot plus the supports* checks depend on it, with snapshot support also needing
 * the screencap or screenrecord binary. Snapshots are written under VendorUtil's temp path,
 * checked for a non-empty file, then made world read-write.
 */
package com.bravaro.dev.android.vendor;

import android.content.Context;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.util.ZMInstallerUtil;
import com.bravaro.dev.android.util.ZMUtil;

import java.io.File;
import java.io.IOException;

public abstract class AbstractGenericCmdCtrl extends BaseCmdCtrl {
    /**
     * Probed once per instance; reboot and every supports* answer that needs root read this value.
     */
    protected final boolean rooted = ZMInstallerUtil.isRooted();

    AbstractGenericCmdCtrl() {
    }

    @Override
    public void reboot(Context cxt) throws Exception {
        if (!isRooted())
            throw new ExceptionSuit.ZMRuntimeException("Not supported");
        ZMUtil.runCmdAsRoot("reboot");
    }

    @Override
    public boolean isRooted() {
        return rooted;
    }

    @Override
    public boolean supportsReboot() {
        return isRooted();
    }

    @Override
    public boolean supportsImgSnap() {
        // Needs root and the named binary; takeImgSnap itself runs without this check.
        return isRooted() && ZMInstallerUtil.findBinary("screencap");
    }

    @Override
    public boolean supportsVideoSnap() {
        return isRooted() && ZMInstallerUtil.findBinary("screenrecord");
    }

    @Override
    public File takeImgSnap(String fileName) throws IOException, InterruptedException {
        File tempFile = new File(VendorUtil.getTempPathForExtProcess(), fileName);
        String resp = ZMUtil.runCmdAsRoot("screencap -p " + tempFile.getAbsolutePath());

        validateSnapFile(tempFile, resp);

        // The file is created by a root process, so its permissions are opened to let it be read
        // and removed without root.
        ZMUtil.runCmdAsRoot("chmod 666 " + tempFile.getAbsolutePath());
        return tempFile;
    }

    private void validateSnapFile(File tempFile, String resp) {
        // A missing or empty file is treated as failure; the command output only goes into the
        // message.
        if (!tempFile.exists() || tempFile.length() == 0)
            throw new ExceptionSuit.ZMRuntimeException("Unable to take snapshot. Got response " + resp);
    }

    @Override
    public File takeVideoSnap(String fileName) throws IOException, InterruptedException {
        File tempFile = new File(VendorUtil.getTempPathForExtProcess(), fileName);
        // Recording is capped at 10 seconds at 640x480 and 2 Mbit/s.
        String resp = ZMUtil.runCmdAsRoot("screenrecord --size 640x480 --bit-rate 2000000 --time-limit 10 " + tempFile.getAbsolutePath());

        validateSnapFile(tempFile, resp);

        ZMUtil.runCmdAsRoot("chmod 666 " + tempFile.getAbsolutePath());
        return tempFile;
    }

    @Override
    public boolean supportsPanelOff() {
        return true;
    }

    @Override
    public boolean supportsPowerSchedule() {
        return true;
    }
}
