/*
 * Controls the display through a vendor TvApi object, which is created and initialized once in the
 * constructor and shared by every command. Screen off, reboot and image snapshot each call one
 * TvApi method with a callback that only logs the result, so a false result is not reported to the
 * caller. The instance is built lazily by InstanceHolder, which reads ContextHolder's context at
 * that moment. Video snapshots throw ZMRuntimeException.
 */
package com.bravaro.dev.android.vendor;

import android.content.Context;

import com.ralsadex.tv.api.Callback1;
import com.ralsadex.tv.api.SDKResult;
import com.ralsadex.tv.api.TvApi;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;

import java.io.File;

public class TCLCmdCtrl extends BaseCmdCtrl {
    private static final String TAG =
            TCLCmdCtrl.class.getName();
    private final TvApi api;
    
    static TCLCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    private TCLCmdCtrl() {
        // The context comes from ContextHolder, not from a caller, so it has to be available
        // before the first getInstance call.
        api = init(ContextHolder.getInstance().getContext());
    }
    
    private TvApi init(final Context context) {
        TvApi api = new TvApi(context);
        // The outcome of initialization is only logged; the api is returned and used whatever that
        // outcome is.
        api.init(new Callback1<SDKResult<Boolean>>() {
            @Override
            public void onMsg(final SDKResult<Boolean> results) {
                LogHandler.i(TAG, "getOrCreate", "Status " + results.getContent());
            }
        });
        return api;
    }
    
    @Override
    public void setScreenOFF(final Context context, final long nextOn) {
        // Suspends the device through the API; nextOn is ignored, so no wake time is scheduled.
        api.suspend(new Callback1<SDKResult<Boolean>>() {
            @Override
            public void onMsg(final SDKResult<Boolean> results) {
                LogHandler.i(TAG, "setScreenOFF", "Suspend " + results.getContent());
            }
        });
    }
    
    @Override
    public void reboot(final Context context) throws Exception {
        api.setAndroidReboot(new Callback1<SDKResult<Boolean>>() {
            @Override
            public void onMsg(SDKResult<Boolean> results) {
                LogHandler.i(TAG, "reboot", "Status " + results.getContent());
            }
        });
    }
    
    @Override
    public File takeImgSnap(final String prefix) {
        File snapFile = new File(VendorUtil.getTempPathForExtProcess(), prefix);
        // The file name is just prefix, in the external-process temp directory. The callback only
        // logs, so the file is checked through VendorUtil.checkIfSnapFileCreated before it is
        // returned.
        api.shotScreen(snapFile.getAbsolutePath(), 0, new Callback1<SDKResult<Boolean>>() {
            @Override
            public void onMsg(SDKResult<Boolean> results) {
                LogHandler.i(TAG, "takeImgSnap", "Status " + results.getContent());
            }
        });
        VendorUtil.checkIfSnapFileCreated(snapFile, 10);
        return snapFile;
    }
    
    @Override
    public File takeVideoSnap(final String prefix) {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }
    
    @Override
    public boolean isRooted() {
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
    public boolean supportsPanelOff() {
        return true;
    }
    
    @Override
    public boolean supportsPowerSchedule() {
        return true;
    }
    
    @Override
    public boolean supportsReboot(){
        return true;
    }
    
    @Override
    public void clearPowerSchedule(final Context context) {
    }
    
    private static class InstanceHolder {
        private static final TCLCmdCtrl INSTANCE = new TCLCmdCtrl();
    }
}
