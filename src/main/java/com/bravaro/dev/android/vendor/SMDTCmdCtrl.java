/*
 * Controls the panel through the vendor SmdtManager, built fresh from the context on each call.
 * Screen off sets the LCD backlight to 0, and clearing the schedule passes fixed values to
 * smdtSetPowerOnOff. It reports support for panel off and power schedules; the rest is inherited
 * from AbstractGenericCmdCtrl.
 */
package com.bravaro.dev.android.vendor;

import android.app.smdt.SmdtManager;
import android.content.Context;

import java.io.IOException;

public class SMDTCmdCtrl extends AbstractGenericCmdCtrl {
    static SMDTCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    private SMDTCmdCtrl() {
    }
    
    @Override
    public void setScreenOFF(final Context context, final long nextOn) throws IOException,
            InterruptedException {
        
        SmdtManager smdtManager = new SmdtManager(context);
        // Only the backlight level changes, to 0; nextOn is not used.
        smdtManager.smdtSetLcdBackLight(0);
        
    }
    
    @Override
    public void clearPowerSchedule(final Context context) {
        SmdtManager smdtManager = new SmdtManager(context);
        smdtManager.smdtSetPowerOnOff((char) 0x17, (char) 0x3B, (char) 0x00, (char) 0x00, (char) 0x00);
        
    }
    
    @Override
    public boolean supportsPanelOff() {
        return true;
    }
    
    @Override 
    public boolean supportsPowerSchedule() {
        return true;
    }
    
    private static class InstanceHolder {
        private static final SMDTCmdCtrl INSTANCE = new SMDTCmdCtrl();
    }
}
