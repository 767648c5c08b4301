/*
 * Handles screen off and clearing the power schedule through the vendor ADWApiManager, which is
 * created fresh from the given context on every call. All other behaviour comes from
 * AbstractGenericCmdCtrl.
 */
package com.bravaro.dev.android.vendor;

import android.app.ADWApiManager;
import android.content.Context;

import com.bravaro.dev.android.LogHandler;

public class RockchipAWDCmdCtrl extends AbstractGenericCmdCtrl {
    private static final String TAG =
            RockchipAWDCmdCtrl.class.getName();

    static RockchipAWDCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    private RockchipAWDCmdCtrl() {
    }
    
    @Override
    public void setScreenOFF(final Context context, final long nextOn) {
        LogHandler.i(TAG, "setScreenOFF", "");
        
        ADWApiManager mADWApiMgr = new ADWApiManager(context);
        // Switches the LCD off by passing false; nextOn is not used, so no power-on is scheduled
        // here.
        mADWApiMgr.OpenOrCloseLCD(false);
    }
    
    @Override
    public void clearPowerSchedule(final Context context) {
        ADWApiManager mADWApiMgr = new ADWApiManager(context);
        mADWApiMgr.SetPowerOffOnTime("23:59","0:0",false);
    }
    
    private static class InstanceHolder {
        private static final RockchipAWDCmdCtrl INSTANCE = new RockchipAWDCmdCtrl();
    }
}
