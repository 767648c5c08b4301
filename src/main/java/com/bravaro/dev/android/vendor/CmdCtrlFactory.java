/*
 * Picks the CmdCtrl implementation from Build.MANUFACTURER, compared case-insensitively in a fixed
 * order where the first match wins. Rockchip and Allwinner devices are split further by probing
 * for a vendor SDK, and Amlogic also needs a specific model. Any device not matched falls back to
 * GenericCmdCtrl. Shimeta devices and Allwinner devices with the SMDT SDK share SMDTCmdCtrl.
 */
package com.bravaro.dev.android.vendor;

import android.app.ADWApiManager;
import android.app.smdt.SmdtManager;
import android.content.Context;
import android.os.Build;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.ContextHolder;

public class CmdCtrlFactory {
    public static CmdCtrl getCmdCtrl() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equalsIgnoreCase("Hisilicon")) {
            return HisiliconCmdCtrl.getInstance();
        }

        if (manufacturer.equalsIgnoreCase("TPV")) {
            return TPVCmdCtrl.getInstance();
        }

        if (manufacturer.equalsIgnoreCase("Shimeta")) {
            return SMDTCmdCtrl.getInstance();
        }

        // Rockchip boards are split by probing the ADW SDK.
        if (manufacturer.equalsIgnoreCase("rockchip")) {
            if (hasADWSupport())
                return RockchipAWDCmdCtrl.getInstance();
            else
                return RockchipCmdCtrl.getInstance();
        }

        // Checked after the manufacturers above but before Sony, so this preference wins for Sony
        // and every manufacturer tested later.
        if (AgentPref.getInstance().isDisplaySonyProfessional()) {
            return SonyProfessionalCmdCtrl.getInstance();
        }

        if (manufacturer.equalsIgnoreCase("Sony")) {
            return SonyCmdCtrl.getInstance();
        }

        if (manufacturer.equalsIgnoreCase("TCL Multimedia")) {
            return TCLCmdCtrl.getInstance();
        }

        if (manufacturer.equalsIgnoreCase("Vestel")) {
            return VestelCmdCtrl.getInstance();
        }

        if (manufacturer.equalsIgnoreCase("Allwinner")) {
            if (hasSMDTSupport())
                return SMDTCmdCtrl.getInstance();
            else
                return GenericCmdCtrl.getInstance();
        }

        if (manufacturer.equalsIgnoreCase("iadea")) {
            return IadeaCmdCtrl.getInstance();
        }

        if (manufacturer.equalsIgnoreCase("Hisense")) {
            return HisenseCmdCtrl.getInstance();
        }

        // Amlogic needs this exact model too; other Amlogic boards fall through to GenericCmdCtrl.
        if (manufacturer.equalsIgnoreCase("Amlogic") && Build.MODEL.equalsIgnoreCase("WYST-T972")) {
            return T972AmlogicCmdCtrl.getInstance();
        }

        return GenericCmdCtrl.getInstance();
    }

    /**
     * Constructs the manager and makes one call; catching Throwable also covers linkage errors
     * when the vendor classes are absent, which counts as no support.
     */
    private static boolean hasADWSupport() {
        try {
            Context context = ContextHolder.getInstance().getContext();
            ADWApiManager manager = new ADWApiManager(context);
            manager.GetDeviceRamSize();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Same probe for the SMDT SDK, used only for Allwinner devices.
     */
    private static boolean hasSMDTSupport() {
        try {
            Context context = ContextHolder.getInstance().getContext();
            SmdtManager smdtManager = new SmdtManager(context);
            smdtManager.smdtVersion();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
