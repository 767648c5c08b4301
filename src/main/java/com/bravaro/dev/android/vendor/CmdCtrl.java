/*
 * Contract for vendor-specific device control: screen off, reboot, power schedules, volume,
 * orientation, snapshots and serial number, with supports* methods reporting which operations a
 * device offers. The default setOrientation maps system orientation codes 0 to 3 onto ActivityInfo
 * constants and applies them only on a change.
 */
package com.bravaro.dev.android.vendor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.bravaro.dev.android.LogHandler;

import java.io.File;
import java.io.IOException;

@SuppressWarnings({"UnnecessaryInterfaceModifier", "unused"})
public interface CmdCtrl {
    String TAG = CmdCtrl.class.getName();

    public void setScreenOFF(Context cxt, long duration) throws Exception;

    public void reboot(Context cxt) throws Exception;

    public void clearPowerSchedule(Context cxt);

    public void setVolume(Context self, int level);

    public int getVolume(Context self);

    public default void setOrientation(Activity activity, int systemOrientation) {
        int curOrientation = activity.getRequestedOrientation();

        // -1 is SCREEN_ORIENTATION_UNSPECIFIED, so the configuration's current orientation is used
        // instead.
        if (curOrientation == -1) {
            curOrientation = activity.getResources().getConfiguration().orientation;
        }

        int newOrientation;
        switch (systemOrientation) {
            case 0:
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            case 1:
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 2:
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case 3:
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            // Unknown values are logged and fall back to landscape.
            default:
                LogHandler.e(TAG, "setOrientation", "Unknown orientation " + systemOrientation);
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }

        // setRequestedOrientation is called only on a change, and each change is logged with both
        // values.
        if (curOrientation != newOrientation) {
            activity.setRequestedOrientation(newOrientation);
            LogHandler.i(TAG, "setOrientation", "oldOrientation: " + curOrientation + " newOrientation: " + newOrientation);
        }
    }

    public boolean isRooted();

    public File takeImgSnap(String fileName) throws Exception;

    public boolean supportsReboot();

    public boolean supportsImgSnap();

    public boolean supportsVideoSnap();

    public boolean supportsPanelOff();

    public boolean supportsPowerSchedule();

    public File takeVideoSnap(String fileName) throws IOException, InterruptedException;

    public String getSerialNumber();
}
