/*
 * Controls the display through system broadcasts. Reboot and screenshot each send one intent
 * action. Power control sends separate power-on and power-off broadcasts that carry only an hour
 * and a minute. setScreenOFF turns millisecond timestamps into those fields through
 * getHourMinuteTuple, with the power-off set one minute ahead and the power-on at nextOn. The
 * single instance is built lazily through InstanceHolder.
 */
package com.bravaro.dev.android.vendor;

import android.content.Context;
import android.content.Intent;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class HisiliconCmdCtrl extends BaseCmdCtrl {
    
    /**
     * Returns the one shared instance; InstanceHolder is only initialized on the first call, which
     * is when the instance is created.
     */
    static HisiliconCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    private HisiliconCmdCtrl() {}
    
    @Override
    public void clearPowerSchedule(Context context) {
    }
    
    @Override
    public void setScreenOFF(Context context, long nextOn) {
        // The power-off is scheduled one minute from now rather than at once; nextOn is passed
        // through unchanged as the power-on time.
        powerOffOn(context, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1), nextOn);
    }
    
    @Override
    public void reboot(Context context) throws Exception {
        Intent i = new Intent();
        i.setAction("cms.intent.action.REBOOT");
        context.sendBroadcast(i);
    }
    
    @Override
    public File takeImgSnap(final String prefix) {
        Context context = ContextHolder.getInstance().getContext();
        // The whole file name is prefix, inside the external-process temp directory, with no
        // extension added.
        File snapFile = new File(VendorUtil.getTempPathForExtProcess(), prefix);
        Intent i = new Intent();
        i.setAction("cms.intent.action.SCREENSHOT");
        // The receiver is told where to write the image through the filePath extra; sendBroadcast
        // returns without waiting for any receiver, so no file exists yet at this point.
        i.putExtra("filePath", snapFile.getAbsolutePath());
        context.sendBroadcast(i);
        // The broadcast gives no result of its own, so the file is handed to
        // VendorUtil.checkIfSnapFileCreated before it is returned.
        VendorUtil.checkIfSnapFileCreated(snapFile, 10);
        return snapFile;
    }
    
    @Override
    public File takeVideoSnap(final String prefix) {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }
    
    private void powerOn(Context context, long nextOn, TimeZone offSetFromUTC) {
        ZMIOUtil.Tuple<Integer, Integer> nextOnTuple = getHourMinuteTuple(nextOn);
        powerOn(context, nextOnTuple.t1, nextOnTuple.t2);
    }
    
    private void powerOn(Context context, int hour, int minute) {
        Intent i = new Intent();
        i.setAction("com.tpv.action.SetPowerOnTime");
        i.putExtra("hour", hour);
        i.putExtra("minute", minute);
        context.sendBroadcast(i);
    }
    
    /**
     * Sends the power-on time before the power-off time. Both keep only hour and minute, so a
     * nextOn more than a day ahead is reduced to its time of day.
     */
    private void powerOffOn(Context context, long offTime, long nextOn) {
        ZMIOUtil.Tuple<Integer, Integer> offTuple = getHourMinuteTuple(offTime);
        ZMIOUtil.Tuple<Integer, Integer> nextOnTuple = getHourMinuteTuple(nextOn);
        powerOn(context, nextOnTuple.t1, nextOnTuple.t2);
        powerOff(context, offTuple.t1, offTuple.t2);
    }
    
    private void powerOff(Context context, int hour, int minute) {
        Intent i = new Intent();
        i.setAction("com.tpv.action.SetPowerOffTime");
        i.putExtra("hour", hour);
        i.putExtra("minute", minute);
        context.sendBroadcast(i);
    }
    
    /**
     * Reads the hour (0 to 23) and minute in the device's default time zone, dropping the date and
     * seconds; for example, a timestamp at 14:37:50 local time yields (14, 37).
     */
    public static ZMIOUtil.Tuple<Integer, Integer> getHourMinuteTuple(long scheduleTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(scheduleTime);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        return new ZMIOUtil.Tuple<>(hour, min);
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
        return false;
    }
    
    @Override
    public boolean supportsPowerSchedule() {
        return true;
    }
    
    @Override
    public boolean supportsReboot() {
        return true;
    }
    
    private static class InstanceHolder{
        private static final HisiliconCmdCtrl INSTANCE = new HisiliconCmdCtrl();
    }
}
