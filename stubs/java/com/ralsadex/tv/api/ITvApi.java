/*
 * Stand-in for com.ralsadex.tv.api.ITvApi (not served): the AIDL interface of the TV's
 * "com.ralsadex.tv.api.tv_api" service. Only the 25 members com.ralsadex.tv.api.TvApi calls.
 * Stub.asInterface hands back the binder's own interface when it holds one; otherwise (no such
 * service, as on a host, where the bind delivers no binder) the one in-process stand-in service.
 * The stand-in keeps what it is given (rotation, USB/ADB/install enables, suspended flag, RTC
 * feature, alarms, installed packages) and answers from it. Alarms cross it as over a binder:
 * it stores and hands out copies. Its screenshot is a plain black PNG of the screen's size, written
 * to the path given. It never reboots or powers off anything.
 */
package com.ralsadex.tv.api;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import com.ralsadex.trtc.entity.AlarmInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ITvApi extends IInterface {

    void setScreenRotation(int rotation) throws RemoteException;

    int getScreenRotation() throws RemoteException;

    boolean setAndroidReboot() throws RemoteException;

    boolean shotScreen(String path, int quality) throws RemoteException;

    int silentInstallApk(String packageName, String apkPath) throws RemoteException;

    boolean silentUninstallApk(String packageName) throws RemoteException;

    boolean updateOTA(String path) throws RemoteException;

    boolean shutDown() throws RemoteException;

    boolean setUsbEnable(boolean enable) throws RemoteException;

    boolean isUsbEnable() throws RemoteException;

    boolean setAdbEnable(boolean enable) throws RemoteException;

    boolean isAdbEnable() throws RemoteException;

    boolean setThirdPartyInstallEnable(boolean enable) throws RemoteException;

    boolean isThirdPartyInstallEnable() throws RemoteException;

    void suspend() throws RemoteException;

    void wakeup() throws RemoteException;

    void setFeatureEnableRtc(boolean enable) throws RemoteException;

    boolean isFeatureEnableRtc() throws RemoteException;

    long addAlarmRtc(AlarmInfo alarmInfo) throws RemoteException;

    boolean updateAlarmRtc(AlarmInfo alarmInfo) throws RemoteException;

    boolean deleteAlarmRtc(long id) throws RemoteException;

    boolean setAlarmEnabledRtc(long id, boolean enabled) throws RemoteException;

    List<AlarmInfo> getAllAlarmInfoRtc() throws RemoteException;

    List<AlarmInfo> getAlarmInfoByTypeRtc(int type) throws RemoteException;

    boolean clearAllAlarmRtc() throws RemoteException;

    abstract class Stub extends Binder implements ITvApi {
        private static final String DESCRIPTOR = "com.ralsadex.tv.api.ITvApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvApi asInterface(IBinder obj) {
            if (obj != null) {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin instanceof ITvApi) {
                    return (ITvApi) iin;
                }
            }
            return StandIn.SERVICE;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The in-process TV service: one per process, as the system service is one per device.
     */
    final class StandIn extends Stub {
        static final StandIn SERVICE = new StandIn();

        private int rotation;
        private boolean usbEnabled = true;
        private boolean adbEnabled;
        private boolean thirdPartyInstallEnabled = true;
        private boolean suspended;
        private boolean poweredOn = true;
        private boolean rebootRequested;
        private boolean featureEnableRtc;
        private String lastOtaPath;
        private long nextAlarmId = 1;
        private final List<AlarmInfo> alarms = new ArrayList<>();
        private final Map<String, String> installed = new HashMap<>();

        private StandIn() {
        }

        @Override
        public synchronized void setScreenRotation(int rotation) {
            this.rotation = rotation;
        }

        @Override
        public synchronized int getScreenRotation() {
            return rotation;
        }

        @Override
        public synchronized boolean setAndroidReboot() {
            rebootRequested = true;
            return true;
        }

        @Override
        public boolean shotScreen(String path, int quality) {
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            Bitmap shot = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.RGB_565);
            try (FileOutputStream out = new FileOutputStream(path)) {
                return shot.compress(Bitmap.CompressFormat.PNG, quality, out);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public synchronized int silentInstallApk(String packageName, String apkPath) {
            if (!thirdPartyInstallEnabled || apkPath == null || !new File(apkPath).isFile()) {
                return -1;
            }
            installed.put(packageName, apkPath);
            return 0;
        }

        @Override
        public synchronized boolean silentUninstallApk(String packageName) {
            return installed.remove(packageName) != null;
        }

        @Override
        public synchronized boolean updateOTA(String path) {
            if (path == null || !new File(path).isFile()) {
                return false;
            }
            lastOtaPath = path;
            return true;
        }

        @Override
        public synchronized boolean shutDown() {
            poweredOn = false;
            return true;
        }

        @Override
        public synchronized boolean setUsbEnable(boolean enable) {
            usbEnabled = enable;
            return true;
        }

        @Override
        public synchronized boolean isUsbEnable() {
            return usbEnabled;
        }

        @Override
        public synchronized boolean setAdbEnable(boolean enable) {
            adbEnabled = enable;
            return true;
        }

        @Override
        public synchronized boolean isAdbEnable() {
            return adbEnabled;
        }

        @Override
        public synchronized boolean setThirdPartyInstallEnable(boolean enable) {
            thirdPartyInstallEnabled = enable;
            return true;
        }

        @Override
        public synchronized boolean isThirdPartyInstallEnable() {
            return thirdPartyInstallEnabled;
        }

        @Override
        public synchronized void suspend() {
            suspended = true;
        }

        @Override
        public synchronized void wakeup() {
            suspended = false;
        }

        @Override
        public synchronized void setFeatureEnableRtc(boolean enable) {
            featureEnableRtc = enable;
        }

        @Override
        public synchronized boolean isFeatureEnableRtc() {
            return featureEnableRtc;
        }

        @Override
        public synchronized long addAlarmRtc(AlarmInfo alarmInfo) {
            AlarmInfo stored = copy(alarmInfo);
            stored.setId(nextAlarmId++);
            alarms.add(stored);
            return stored.getId();
        }

        @Override
        public synchronized boolean updateAlarmRtc(AlarmInfo alarmInfo) {
            int index = indexOf(alarmInfo.getId());
            if (index < 0) {
                return false;
            }
            alarms.set(index, copy(alarmInfo));
            return true;
        }

        @Override
        public synchronized boolean deleteAlarmRtc(long id) {
            int index = indexOf(id);
            if (index < 0) {
                return false;
            }
            alarms.remove(index);
            return true;
        }

        @Override
        public synchronized boolean setAlarmEnabledRtc(long id, boolean enabled) {
            int index = indexOf(id);
            if (index < 0) {
                return false;
            }
            alarms.get(index).setEnabled(enabled);
            return true;
        }

        @Override
        public synchronized List<AlarmInfo> getAllAlarmInfoRtc() {
            List<AlarmInfo> result = new ArrayList<>();
            for (AlarmInfo alarm : alarms) {
                result.add(copy(alarm));
            }
            return result;
        }

        @Override
        public synchronized List<AlarmInfo> getAlarmInfoByTypeRtc(int type) {
            List<AlarmInfo> result = new ArrayList<>();
            for (AlarmInfo alarm : alarms) {
                if (alarm.getType() == type) {
                    result.add(copy(alarm));
                }
            }
            return result;
        }

        @Override
        public synchronized boolean clearAllAlarmRtc() {
            alarms.clear();
            return true;
        }

        private int indexOf(long id) {
            for (int i = 0; i < alarms.size(); i++) {
                if (alarms.get(i).getId() == id) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Copies through a Parcel, as the binder does.
         */
        private static AlarmInfo copy(AlarmInfo alarmInfo) {
            Parcel parcel = Parcel.obtain();
            try {
                alarmInfo.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                return AlarmInfo.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
        }
    }
}
