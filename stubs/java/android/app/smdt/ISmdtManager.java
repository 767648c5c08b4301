/*
 * Stand-in for android.app.smdt.ISmdtManager (not served): the AIDL interface of the SMDT board
 * service "smdt" in the vendor ROM. Only the members android.app.smdt.SmdtManager calls.
 * Stub.asInterface hands back the binder's own interface when it holds one; otherwise (no "smdt"
 * service, as on a host) the one in-process stand-in service, which keeps what it is given and
 * answers from it. It never runs a shell command and never reboots or powers off anything.
 */
package android.app.smdt;

import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ISmdtManager extends IInterface {

    void shutdown() throws RemoteException;

    String getMCUVersion() throws RemoteException;

    void smdtSilentInstall(String path) throws RemoteException;

    String getUartPath(String devName) throws RemoteException;

    String getRunningMemory() throws RemoteException;

    String getInternalStorageMemory() throws RemoteException;

    String getFormattedKernelVersion() throws RemoteException;

    void reboot(String reason) throws RemoteException;

    int setUSBEnable(int enabled) throws RemoteException;

    int setUsbMode(int port, int mode) throws RemoteException;

    void setVolumeStates(int enabled) throws RemoteException;

    void setPowerOffOnAlarm(String offOn, String time) throws RemoteException;

    void smdtSetPowerOffOnAlarm(String enabled, String timeHHMM, String onOff) throws RemoteException;

    void execSuCmd(String cmd) throws RemoteException;

    String getAndroidBoardType() throws RemoteException;

    void setRotation(String rotation) throws RemoteException;

    String getCurrentNetType() throws RemoteException;

    String[] getSerialPorts() throws RemoteException;

    ParcelFileDescriptor openSerialPort(String path) throws RemoteException;

    abstract class Stub extends Binder implements ISmdtManager {
        private static final String DESCRIPTOR = "android.app.smdt.ISmdtManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISmdtManager asInterface(IBinder obj) {
            if (obj != null) {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin instanceof ISmdtManager) {
                    return (ISmdtManager) iin;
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
     * The in-process board service: one per process, as the system service is one per device.
     */
    final class StandIn extends Stub {
        static final StandIn SERVICE = new StandIn();

        private boolean poweredOn = true;
        private String lastRebootReason;
        private int usbEnabled = 1;
        private final Map<Integer, Integer> usbModes = new HashMap<>();
        private int volumeStates;
        private String powerOffOn;
        private String powerTime;
        private String alarmEnabled;
        private String alarmOnOff;
        private String rotation = "0";
        private final List<String> installed = new ArrayList<>();
        private final List<String> suCommands = new ArrayList<>();

        private StandIn() {
        }

        @Override
        public synchronized void shutdown() {
            poweredOn = false;
        }

        @Override
        public String getMCUVersion() {
            // A stand-in board has no MCU.
            return null;
        }

        @Override
        public synchronized void smdtSilentInstall(String path) {
            installed.add(path);
        }

        @Override
        public String getUartPath(String devName) {
            File dev = new File("/dev", devName);
            return dev.exists() ? dev.getAbsolutePath() : null;
        }

        @Override
        public String getRunningMemory() {
            return String.valueOf(Runtime.getRuntime().maxMemory());
        }

        @Override
        public String getInternalStorageMemory() {
            StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            return String.valueOf(stat.getTotalBytes());
        }

        @Override
        public String getFormattedKernelVersion() {
            return System.getProperty("os.version");
        }

        @Override
        public synchronized void reboot(String reason) {
            lastRebootReason = reason;
        }

        @Override
        public synchronized int setUSBEnable(int enabled) {
            usbEnabled = enabled;
            return 0;
        }

        @Override
        public synchronized int setUsbMode(int port, int mode) {
            usbModes.put(port, mode);
            return 0;
        }

        @Override
        public synchronized void setVolumeStates(int enabled) {
            volumeStates = enabled;
        }

        @Override
        public synchronized void setPowerOffOnAlarm(String offOn, String time) {
            powerOffOn = offOn;
            powerTime = time;
        }

        @Override
        public synchronized void smdtSetPowerOffOnAlarm(String enabled, String timeHHMM, String onOff) {
            alarmEnabled = enabled;
            powerTime = timeHHMM;
            alarmOnOff = onOff;
        }

        @Override
        public synchronized void execSuCmd(String cmd) {
            // Kept, never run.
            suCommands.add(cmd);
        }

        @Override
        public String getAndroidBoardType() {
            return Build.BOARD;
        }

        @Override
        public synchronized void setRotation(String rotation) {
            this.rotation = rotation;
        }

        @Override
        public String getCurrentNetType() {
            return null;
        }

        @Override
        public String[] getSerialPorts() {
            String[] names = new File("/dev").list((dir, name) -> name.startsWith("ttyS"));
            if (names == null) {
                return new String[0];
            }
            String[] paths = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                paths[i] = "/dev/" + names[i];
            }
            return paths;
        }

        @Override
        public ParcelFileDescriptor openSerialPort(String path) {
            try {
                return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (FileNotFoundException | RuntimeException e) {
                return null;
            }
        }
    }
}
