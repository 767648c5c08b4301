/*
 * Implements the vendor command controller by sending broadcast intents instead of running
 * commands itself. Reboot fires a single broadcast. Image capture broadcasts a target file path,
 * then polls the file system until the file appears and its size stops changing. Panel off, power
 * schedules and video capture report unsupported, and the screen-off and video methods throw if
 * called anyway. One lazily created instance is handed out through a holder class, so JVM class
 * initialization yields a single instance without locking.
 */
package com.bravaro.dev.android.vendor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.ExceptionSuit;

import java.io.File;

public class TPVCmdCtrl extends BaseCmdCtrl {
    /**
     * Upper bound, in milliseconds, on the size-settling loop in takeImgSnap. It starts counting
     * only after the file exists, so the whole capture can take the creation wait plus this.
     */
    private static final long SNAP_TIMEOUT = 10000L;

    static TPVCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private final static TPVCmdCtrl INSTANCE = new TPVCmdCtrl();
    }

    private TPVCmdCtrl() {

    }

    @Override
    public boolean isRooted() {
        return false;
    }

    @Override
    public void setScreenOFF(Context ctx, long extendedDelay) {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }

    @Override
    public boolean supportsPanelOff() {
        return false;
    }

    @Override
    public void reboot(Context ctx) throws Exception {
        Intent intent = new Intent();
        intent.setAction("php.intent.action.REBOOT");
        // On API 26 and up, this flag lets the broadcast reach a receiver whose package is in the
        // stopped state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        ctx.sendBroadcast(intent);
    }

    @Override
    public boolean supportsReboot() {
        return true;
    }

    @Override
    public void clearPowerSchedule(Context ctx) {

    }

    @Override
    public boolean supportsPowerSchedule() {
        return false;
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
    public File takeImgSnap(String fileName) throws InterruptedException {
        Context ctx = ContextHolder.getInstance().getContext();
        // The file sits under VendorUtil's temp directory, and its absolute path travels in the
        // filePath extra for the receiver to write to.
        File snapFile = new File(VendorUtil.getTempPathForExtProcess(), fileName);
        Intent intent = new Intent();
        intent.setAction("php.intent.action.TAKE_SCREENSHOT");
        intent.putExtra("filePath", snapFile.getAbsolutePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        ctx.sendBroadcast(intent);
        // Throws ZMRuntimeException if the file has not appeared after about ten one-second
        // checks.
        VendorUtil.checkIfSnapFileCreated(snapFile, 10);
        // Wait until the file size stays unchanged for three consecutive seconds
        long lastLength = snapFile.length();
        int count = 0;
        // Each second the length is compared, and any change resets count to 0. The loop exits
        // after three unchanged readings in a row or when SNAP_TIMEOUT has passed since here. For
        // example, a start of 0 followed by readings 4096, 8192, 8192, 8192, 8192 stops after the
        // fifth sleep.
        long now = SystemClock.uptimeMillis();
        do{
            Thread.sleep(1000L);
            long currentLength = snapFile.length();
            if(currentLength != lastLength) {
                count = 0;
                lastLength = currentLength;
            } else {
                count++;
            }
        } while(count < 3 && SystemClock.uptimeMillis() - now < SNAP_TIMEOUT);

        // The file is returned even if its size was still changing when the timeout ended.
        return snapFile;
    }

    @Override
    public File takeVideoSnap(String fileName) {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }
}
