/*
 * Stand-in for android.app.ADWApiManager (not served): the ADW (Rockchip board) vendor API of
 * the ROM. Only the members vendor/CmdCtrlFactory and vendor/RockchipAWDCmdCtrl call. The panel
 * and the power schedule are device state, kept across instances; the RAM size is read from the
 * platform.
 */
package android.app;

import android.content.Context;

public class ADWApiManager {
    private static boolean sLcdOn = true;
    private static String sPowerOffTime;
    private static String sPowerOnTime;
    private static boolean sPowerScheduleEnabled;

    private final Context mContext;

    public ADWApiManager(Context context) {
        mContext = context;
    }

    public long GetDeviceRamSize() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(info);
        }
        return info.totalMem;
    }

    public void OpenOrCloseLCD(boolean open) {
        synchronized (ADWApiManager.class) {
            sLcdOn = open;
        }
    }

    public void SetPowerOffOnTime(String offTime, String onTime, boolean enable) {
        synchronized (ADWApiManager.class) {
            sPowerOffTime = offTime;
            sPowerOnTime = onTime;
            sPowerScheduleEnabled = enable;
        }
    }
}
