/*
 * Represents a display on which none of the power commands work. clearPowerSchedule does nothing,
 * setScreenOFF and reboot throw ZMRuntimeException, and the matching support flags and isRooted
 * return false. Other behaviour comes from AbstractSonyCmdCtrl, and the single instance is created
 * lazily through InstanceHolder.
 */
package com.bravaro.dev.android.vendor;

import android.content.Context;

import com.bravaro.dev.android.ExceptionSuit;

class SonyCmdCtrl extends AbstractSonyCmdCtrl {
    static SonyCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    private SonyCmdCtrl() {}
    
    @Override
    public void clearPowerSchedule(Context context) {
    }
    
    @Override
    public void setScreenOFF(Context context, long nextOn) {
        // Thrown as an unchecked exception, matching supportsPanelOff returning false.
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }
    
    @Override
    public void reboot(final Context context) {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }
    
    @Override
    public boolean isRooted() {
        return false;
    }
    
    @Override
    public boolean supportsPanelOff() {
        return false;
    }

    @Override
    public boolean supportsPowerSchedule() {
        return false;
    }
    
    @Override
    public boolean supportsReboot(){
        return false;
    }
    
    private static class InstanceHolder {
        private static final SonyCmdCtrl INSTANCE = new SonyCmdCtrl();
    }
}
