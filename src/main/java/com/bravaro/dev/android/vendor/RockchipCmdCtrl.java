/*
 * Turns the screen off by broadcasting two sleep intent actions in a row, and leaves the power
 * schedule untouched. Everything else is inherited from AbstractGenericCmdCtrl, and the single
 * instance is created lazily by InstanceHolder.
 */
package com.bravaro.dev.android.vendor;

import android.content.Context;
import android.content.Intent;

import com.bravaro.dev.android.LogHandler;

import java.io.IOException;

public class RockchipCmdCtrl extends AbstractGenericCmdCtrl {
    private static final String TAG =
            RockchipCmdCtrl.class.getName();

    static RockchipCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    private RockchipCmdCtrl() {
    }
    
    @Override
    public void setScreenOFF(final Context context, final long nextOn) throws IOException,
            InterruptedException {
        LogHandler.i(TAG, "setScreenOFF", "");
        
        // Both actions are sent, gotosleep first and then sleep, each in a fresh intent. nextOn is
        // ignored, and this body never throws the declared IOException or InterruptedException.
        Intent sleepIntent = new Intent();
        sleepIntent.setAction("android.intent.action.gotosleep");
        context.sendBroadcast(sleepIntent);

        sleepIntent = new Intent();
        sleepIntent.setAction("android.intent.action.sleep");
        context.sendBroadcast(sleepIntent);


    }
    
    @Override
    public void clearPowerSchedule(final Context context){

    }
    
    private static class InstanceHolder {
        private static final RockchipCmdCtrl INSTANCE = new RockchipCmdCtrl();
    }
}
