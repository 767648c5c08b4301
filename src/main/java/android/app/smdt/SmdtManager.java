/*
 * Exposes one facade for controlling an embedded Android board: displays, storage paths, GPIO,
 * watchdog, networking, power, recovery updates and screenshots. Work goes to three back ends:
 * binder calls to the system service registered as "smdt" through mService, shell commands that
 * cat or echo sysfs nodes through executer, and static native methods reached through thin
 * smdt-prefixed wrappers. Other calls use framework managers directly or invoke hidden methods by
 * reflection, rethrowing reflection failures as RuntimeException. Methods that read mContext need
 * a Context constructor or create(). The screen methods overwrite the mWindowManager, mDisplay and
 * mDisplayMetrics fields on each call.
 */
package android.app.smdt;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.IEthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkUtils;
import android.net.StaticIpConfiguration;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.storage.DiskInfo;
import android.os.storage.IMountService;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SmdtManager {
    private EthernetManager mEthManager;
    private Display mDisplay;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Recovery command and log locations used by bootCommand, which recreates the directory and
     * replaces both files before rebooting into recovery.
     */
    private static File RECOVERY_DIR = new File("/cache/recovery");
    private static File COMMAND_FILE = new File(RECOVERY_DIR, "command");
    private static File LOG_FILE = new File(RECOVERY_DIR, "log");

    public static final String TAG = "SmdtManager";
    private Context mContext;
    private WindowManager mWindowManager;
    /**
     * Binder proxy that each constructor looks up by the name "smdt", ignoring any service
     * argument; it is null when no such service is registered.
     */
    ISmdtManager mService;

    private static String smdtGlobalClass = "/sys/class/smdt_global/";
    private static String MIPS_DISP = "/sys/devices/virtual/smdt/device/screen_number";

    private static final String CHANGE_ICON = "com.smdt.ytsx.changepointicon";
    private static final String SET_POSITION = "com.smdt.ytsx.setposition";
    private static final String SET_SIZE = "com.smdt.ytsx.setsize";
    private static final String AUTO_HIDE = "com.smdt.ytsx.autohide";
    private static final String SMDT_PATHS = "smdt_usb_path";

    private Calendar mycalendar;

    private EthernetManager ethernetManager;
    private IEthernetManager mIEthernetService;
    private IpConfiguration mIpConfiguration;
    private StaticIpConfiguration mStaticIpConfiguration;
    private SmdtManager smdtManager;

	public static final int USB_MODE_HOST = 0;
	public static final int USB_MODE_OTG = 1;
	public static final int USB_PORT_0= 0;
    private Matrix mDisplayMatrix;
    private Bitmap mScreenBitmap;

    public SmdtManager(ISmdtManager service) {
        mService = ISmdtManager.Stub.asInterface(ServiceManager.getService("smdt"));
    }

    public SmdtManager(Context context) {
        mContext = context;
        mService = ISmdtManager.Stub.asInterface(ServiceManager.getService("smdt"));
    }

    /**
     * Returns null instead of a manager whose mService is null, so callers can detect a missing
     * service once rather than hitting a null proxy in later binder wrappers.
     */
    static public SmdtManager create(Context context) {
        SmdtManager managerService = new SmdtManager(context);
        if (managerService.mService != null) {
            return managerService;
        } else {
            return null;
        }
    }

    /**
     * Behaves like the Context constructor; the service argument is not consulted.
     */
    public SmdtManager(ISmdtManager service, Context context) {
        mService = ISmdtManager.Stub.asInterface(ServiceManager.getService("smdt"));
        mContext = context;
    }

    /**
     * <p>返回当前使用的LCD屏个数
     *
     * @return Number of LCD screen
     */
    public int getScreenNumber(){
        // Reads the screen count through a shell cat. An empty or non-numeric reply makes parseInt
        // throw, so 0 is returned both for a real zero and for any read failure.
        int result = 0;
        String dispnum = "cat /sys/class/param/smdt_param/screen_number";
        String msg = "";
        try {
            msg = executer(dispnum);
            result = Integer.parseInt(msg);
        } catch(Exception ex) {
            Log.e(TAG, "[getScreenNumber] Exception");
        }
        return result;
    }

    /**
     * Follows the same pattern as getScreenNumber for the HDMI-in status node: the trimmed shell
     * output is parsed as an int, and 0 is returned if the read or parse fails.
     */
    public int getHdmiinStatus(){
        int result = 0;
        String dispnum = "cat /sys/class/hdmiin_reg/hdmiin_status";
        String msg = "";
        try {
            msg = executer(dispnum);
            result = Integer.parseInt(msg);
        } catch(Exception ex) {
            Log.e(TAG, "[getScreenNumber] Exception");
        }
        return result;
    }
	/**
	 * Maps the auxiliary display type from sys.hwc.device.aux to that DRM connector's mode file by
	 * substring match, tried in the order HDMI, LVDS, eDP, DP; the DP test excludes eDP
	 * explicitly. Any other value, including the default "noused", yields "", so callers run a
	 * bare cat whose empty output fails parsing and leaves their result at 0.
	 */
	private String getLCDPath(String path)
	{
		if(path.contains("HDMI"))
		    return "/sys/devices/platform/display-subsystem/drm/card0/card0-HDMI-A-1/mode";
		if(path.contains("LVDS"))
		    return "/sys/devices/platform/display-subsystem/drm/card0/card0-LVDS-1/mode";
		if(path.contains("eDP"))
		    return "/sys/devices/platform/display-subsystem/drm/card0/card0-eDP-1/mode";
		if(path.contains("DP") && !path.contains("eDP"))
		    return "/sys/devices/platform/display-subsystem/drm/card0/card0-DP-1/mode";
		return "";
	}	
	/**
	 * Takes the text before the first "x" of the mode string, so a mode such as "1920x1080p60"
	 * gives 1920. If the file is missing or has no "x", indexOf returns -1, substring throws, and
	 * the method returns 0.
	 */
	public int getExtendScreenWidth() {
		String extendScreenType = android.os.SystemProperties.get("sys.hwc.device.aux","noused");
		int extendScreenWidth = 0;
		String RESOLUTION = "cat " + getLCDPath(extendScreenType);
		String msg;
		int index=0;

		try {
			msg = executer(RESOLUTION);
			index=msg.indexOf("x");
			msg=msg.substring(0,index);
			Log.e(TAG, "===================extend screen width:" + msg);
			extendScreenWidth = Integer.parseInt(msg);

		} catch (Exception ex) {
			Log.e(TAG, "[getExtendScreenWidth] Exception");
		}
		return extendScreenWidth;
	}

    /**
     * Takes the text between the first "x" and the first "p". For "1920x1080p60" that is
     * substring(5, 9), giving 1080. A mode without a "p" makes substring throw, so the method
     * returns 0.
     */
    public int getExtendScreenHeight() {
        String extendScreenType = android.os.SystemProperties.get("sys.hwc.device.aux","noused");
        int extendScreenHeight = 0;
        String RESOLUTION = "cat " + getLCDPath(extendScreenType);
        String msg = "";
        int index=0;
        int index2=0;

        try {
            msg = executer(RESOLUTION);
			index=msg.indexOf("x");
			index2=msg.indexOf("p");
			msg=msg.substring(index+1, index2);

            Log.e(TAG, "===================extend screen height:" + msg);
            extendScreenHeight = Integer.parseInt(msg);

        } catch (Exception ex) {
            Log.e(TAG, "[getExtendScreenHeight] Exception");
        }
        return extendScreenHeight;
    }

    /**
     * Returns the mount path of the first volume whose disk reports itself as SD, in
     * StorageManager's listing order. When none matches it returns the literal string "null", not
     * a null reference. It needs mContext.
     */
    public String getSDpath() {
        StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        List<VolumeInfo> volumes = storageManager.getVolumes();
        for (int i = 0; i < volumes.size(); i++) {
            VolumeInfo volume = volumes.get(i);
            DiskInfo disk = volume.getDisk();
            String path = volume.path;
            if (disk != null && disk.isSd()) {
                return path;
            }
        }
        return "null";
    }

    /**
     * Collects the paths of USB-backed volumes in listing order, keeping at most six, then picks
     * one by a 1-based index in which 0 counts as 1. Example: with two USB volumes, which=2 reads
     * path[1], which=3 returns "null" because 3 > 2, and which=0 reads path[0]. Unfilled slots
     * also hold "null".
     */
    public String getUSBpath(int which) {
        StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        String samplePath= "null";
        String[] path = new String[] {samplePath,samplePath,samplePath,samplePath,samplePath,samplePath};
        int j = 0;
        List<VolumeInfo> volumes = sm.getVolumes();
        for (int i = 0; i < volumes.size(); i++) {
            VolumeInfo volume = volumes.get(i);
            DiskInfo disk = volume.getDisk();
            String path2 = volume.path;
            if (disk != null && disk.isUsb()) {
                if(j < 6) {
                    path[j] = path2;
                    j++;
                }
                Log.d("aaa","dev====path="+path2+",is sd");
            }
        }
        if (which > j) {
            return "null";
        }
        which = (which >= 1) ? which - 1 : which;
        return path[which];
    }


    /**
     * Does nothing when the path does not exist on the file system. Otherwise it asks the mount
     * service to unmount the volume, and any failure is only printed.
     */
    public void unmountVolume(String path, boolean force, boolean removeEncryption) {
        File checkFile = new File(path);
        if (!checkFile.exists()) {
            return ;
        }
        final IMountService service = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
        try {
            service.unmountVolume(path, force, removeEncryption);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts mode 0 or 1 and writes the mapped value to the mic_status node, but only after
     * reading that node back as 1 or 2. Any other current value, a read failure or an invalid mode
     * leaves the node untouched. The method returns 0 in every case.
     */
    public int setHeadsetMicOnOff(int mode) {
        String isMicOnIo = "cat /sys/devices/platform/ff660000.i2c/i2c-2/2-001c/mic_status";

        if (mode != 0 && mode != 1) {
            Log.e(TAG, "[getValue] value is not 0 ro 1");
            return 0;
        }
		// Maps mode 0 to 2 so the written value is one of the two states, 1 or 2, that the
		// read-back check accepts; mode 1 is written unchanged.
		mode = (mode == 0 ? 2 : mode);
		String switchMicOn = "echo \"" + mode + "\"" + " > /sys/devices/platform/ff660000.i2c/i2c-2/2-001c/mic_status";

        try {
            int value = Integer.parseInt(executer(isMicOnIo));
            if (value  == 1 || value == 2) {
                executer(switchMicOn);
            } else {
                Log.e(TAG, "[getValue] result is not 1 ro 2");
            }
        } catch (Exception ex) {
            Log.e(TAG, "[getValue] Exception");
        }
        return 0;
    }

    /**
     * Runs one command in a fresh sh process: it writes the command and an exit line to stdin,
     * waits for the shell to end, then reads all of stdout line by line. The result is trimmed, so
     * the trailing newline is gone and callers can pass it straight to parseInt. Errors are
     * printed and whatever was read so far, often "", is returned. Stderr is not captured.
     */
    private String executer(final String cmd) {
        StringBuffer result = new StringBuffer();
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            BufferedReader in = new BufferedReader(new InputStreamReader(
            process.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
                result.append(line + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result.toString().trim();
    }

    /**
     * The binder wrappers from here on forward to mService and log a RemoteException, returning
     * null or -1 where a value is expected. mService is not checked for null, so they need a
     * manager created while the smdt service was registered.
     */
    public void shutDown()
    {
        try {
            mService.shutdown();
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
    }

    public String getMCUVersion()
    {
        try {
            return mService.getMCUVersion();
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
        return null;
    }

    /**
     * Delegates to smdtReadGpioValue, so external GPIOs use the same numbering and the same -1 on
     * exception.
     */
    public int smdtReadExtrnalGpioValue(int gpio)
    {
        return 	smdtReadGpioValue(gpio);
    }

    /**
     * Delegates to smdtSetGpioValue, which sends 1 for true and 0 for false.
     */
    public int smdtSetExtrnalGpioValue(int gpio,boolean on)
    {
        return 	smdtSetGpioValue(gpio, on);
    }

    /**
     * Forwards only the path to the service; the context argument is not used.
     */
    public void smdtSilentInstall(String path,Context context)
    {
        try {
            mService.smdtSilentInstall(path);
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
    }

    public String getUartPath(String dev_name)
    {
        try {
            return mService.getUartPath(dev_name);
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
        return null;
    }

    public String getRunningMemory()
    {
        try {
            return mService.getRunningMemory();
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
        return null;
    }

    public String getInternalStorageMemory()
    {
        try {
            return mService.getInternalStorageMemory();
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
        return null;
    }


    /**
     * Ignores the context argument and goes through getSDpath, which uses mContext, so it still
     * needs a Context constructor.
     */
    public String smdtGetSDcardPath(Context context)
    {
        return getSDpath();
    }

    /**
     * Reads the semicolon-separated list stored under the Settings.System key smdt_usb_path. It
     * drops duplicates and entries of three characters or fewer, then returns the entry at the
     * 0-based index. Example: "x;/mnt/u1;/mnt/u1;/mnt/u2" becomes [/mnt/u1, /mnt/u2], so which=1
     * returns "/mnt/u2" while which=2 or -1 returns "null".
     */
    private String getUSBpath(Context context,int which)
    {
        String samplePath= "null";
        String path = Settings.System.getString(context.getContentResolver(), SMDT_PATHS);
        if(path != null && path != "") {
            Log.d("smdtmanager","dev======old paths="+path);
            String[] paths = path.split(";");
            //remove repeating elements
            List currentList = new ArrayList();
            for(int i=0;i<paths.length;i++) {
                if(!currentList.contains(paths[i]) && paths[i].length() > 3) {
                    currentList.add(paths[i]);
                }
            }

            if(currentList.size() == 0 || currentList.size() <= which || which < 0) {
                return samplePath;
            }

            return ((String)currentList.get(which)).replace(";","");
        }

        return samplePath;
    }

    /**
     * Converts the caller's 1-based index to the 0-based one the private overload expects. which=1
     * gives the first listed path, and which=0 becomes -1 and returns "null".
     */
    public String smdtGetUSBPath(Context context, int which) {
        return getUSBpath(context,--which);
    }

    public String getFormattedKernelVersion()
    {
        try {
            return mService.getFormattedKernelVersion();
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
        return null;
    }

    public void smdtReboot(String reason)
    {
        try {
            mService.reboot(reason);
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
    }

    public int smdtSetUSBEnable(int enabled)
    {
        try {
            return mService.setUSBEnable(enabled);
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
        return -1;
    }

    /**
     * Returns the service's result, or -1 when the binder call fails.
     */
    public int setUsbMode(int port, int mode)
	{
		try {
			return mService.setUsbMode(port, mode);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
		return -1;
	}

    public void setVolumeStates(int enabled)
    {
        try {
            mService.setVolumeStates(enabled);
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
    }

    /**
     * Sends HDMIin_enable=true or false to the audio layer through AudioManager.setParameters. It
     * returns false only if getting the manager or the call itself throws.
     */
    public boolean setHdmiInAudioEnable(Context context, boolean enable) {
        try {
            final AudioManager mAudioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            if (enable) {
                mAudioManager.setParameters("HDMIin_enable=true");
            } else {
                mAudioManager.setParameters("HDMIin_enable=false");
            }
        } catch (Exception e) {
            Log.e(TAG,"[setHdmiInAudioEnable] Exception");
            return false;
        }
        return true;
    }

    /**
     * Both alarm setters pass their strings to the service unchanged; no format checks happen on
     * this side.
     */
    public void setPowerOffOnAlarm(String OFF_ON,String mTime){
        try {
            mService.setPowerOffOnAlarm(OFF_ON,mTime);
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
    }

    public void smdtSetTimingSwitchMachine(String enabled,String timeHHMM,String onoff){
        try {
            mService.smdtSetPowerOffOnAlarm(enabled,timeHHMM,onoff);
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
    }

    public String interMask2String(int prefixLength) {
        String netMask = null;
        int binary = 0;
        int num = prefixLength / 8;
        int surplus = prefixLength % 8;

        for (int i = 8; i > (8 - surplus); i--) {
            binary += (int)Math.pow(2, i - 1);
        }
        if (num == 0) {
            netMask = binary + ".0.0.0";
        } else if (num == 1) {
            netMask = "255." + binary + ".0.0";
        } else if (num == 2) {
            netMask = "255.255." + binary + ".0";
        } else if (num == 3) {
            netMask = "255.255.255." + binary;
        } else if (num == 4) {
            netMask = "255.255.255.255";
        }
        return netMask;
    }

    private int maskStr2InetMask(String maskStr) {
        int inetmask = 0;
        int count = 0;
        String reg = "(^((\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$)|^(\\d|[1-2]\\d|3[0-2])$";
        Pattern ipPattern = Pattern.compile(reg);
        if (ipPattern.matcher(maskStr).matches() == false) {
            Log.e("SmdtManager", "subMask is error");
            return 0;
        } else {
            String[] ipSegment = maskStr.split("\\.");
            if (ipSegment.length == 1) {
                return Integer.parseInt(maskStr);
            }
            for (int n = 0; n < ipSegment.length; n++) {
                StringBuffer sbBufferstr = new StringBuffer(Integer.toBinaryString(Integer.parseInt(ipSegment[n])));
                String str2 = sbBufferstr.reverse().toString();
                count = 0;
                // indexOf jumps to the next "1" at or after strCount, and the loop increment then
                // steps past it, so each set bit is counted once. For 240, the reversed string
                // "00001111" yields hits at 4, 5, 6 and 7, a count of 4.
                for (int strCount = 0; strCount < str2.length(); strCount++) {
                    strCount = str2.indexOf("1", strCount);
                    if (strCount == -1)
                        break;
                    count++;
                }
                inetmask += count;
            }
            return inetmask;
        }
    }

    /**
     * Parses a numeric IPv4 literal. It returns null for text that is not numeric, and for text
     * that parses to an IPv6 address because the cast then fails.
     */
    private Inet4Address getIPv4Address(String text) {
        try {
            return (Inet4Address) NetworkUtils.numericToInetAddress(text);
        } catch (IllegalArgumentException | ClassCastException e) {
            return null;
        }
    }


    /**
     * Builds a static IpConfiguration from the four strings and applies it with
     * EthernetManager.setConfiguration, called by reflection; a missing method surfaces as a
     * RuntimeException. The mask may be dotted or a prefix length, and maskStr2InetMask turns an
     * invalid one into prefix 0. Each address goes through getIPv4Address, so a malformed one
     * arrives as null. It needs mContext.
     */
    public void smdtSetEthIPAddress(String ip,String mask,String gateway,String dns)
    {
        mEthManager = (EthernetManager) mContext.getSystemService(Context.ETHERNET_SERVICE);
        mStaticIpConfiguration= new StaticIpConfiguration();
        Inet4Address  ipAddr = getIPv4Address(ip);
        int netPrefixLength= maskStr2InetMask(mask);
        Inet4Address  gatAddr = getIPv4Address(gateway);
        Inet4Address  dnsAddr = getIPv4Address(dns);
        mStaticIpConfiguration.ipAddress = new LinkAddress(ipAddr,netPrefixLength);
        mStaticIpConfiguration.gateway = gatAddr;
        mStaticIpConfiguration.dnsServers.add(dnsAddr);
        mIpConfiguration = new IpConfiguration(IpConfiguration.IpAssignment.STATIC, IpConfiguration.ProxySettings.NONE,
                mStaticIpConfiguration , null);
        try { mEthManager.getClass().getMethod("setConfiguration", IpConfiguration.class).invoke(mEthManager, mIpConfiguration); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    public void execSuCmd(String cmd)
    {
        try {
            mService.execSuCmd(cmd);
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
    }

    /**
     * Unlike the other wrappers, this one returns null on a failed call without logging.
     */
    public String getAndroidBoardType()
    {
        try {
            return mService.getAndroidBoardType();
        } catch (RemoteException e) {
            return null;
        }
    }

    public void setRotation(String rotation)
    {
        try {
            mService.setRotation(rotation);
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
    }

    public String getCurrentNetType()
    {
        try {
            return mService.getCurrentNetType();
        } catch (RemoteException e) {
            Log.e(TAG, "[getValue] RemoteException");
        }
        return null;
    }

    public String[] smdtGetSerialPorts() {
		try {
            return mService.getSerialPorts();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getSerialPorts", e);
            return null;
        }
    }

    /**
     * The service opens the device and returns a file descriptor. A null descriptor becomes an
     * IOException naming the path, while a failed binder call returns null. The descriptor is
     * passed to SmdtSerialPort.open together with the requested baud rate.
     */
    public  SmdtSerialPort smdtOpenSerialPort(String path,int baudrate) throws IOException{
		try {
            ParcelFileDescriptor pfd = mService.openSerialPort(path);
            if (pfd == null) {
                String msg = "Could not open serial port " + path;
                throw new IOException(msg);
            }
            SmdtSerialPort port = new SmdtSerialPort(path);
            port.open(pfd, baudrate);
            return port;
        } catch (RemoteException e) {
            Log.e(TAG, "exception in UsbManager.openDevice", e);
            return null;
        }
    }


    /**
     * Starts the system reboot activity with KEY_CONFIRM set to false. FLAG_ACTIVITY_NEW_TASK is
     * required when startActivity is called from a Context that is not an Activity. It needs
     * mContext.
     */
    public void smdtReboot(){
        Intent mIntent = new Intent("android.intent.action.REBOOT");
            mIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(mIntent);

    }

    public String smdtGetAPIVersion(){
        return "V1.0.0-2018-12-18";
    }

    public String getApiplatformVersion()
    {
        return "1.0.0(20181212)";
    }

    /**
     * Writes Settings.Global.AUTO_TIME as 1 or 0 and returns the requested state, not whether the
     * write took effect. Writing global settings requires a system-level permission.
     */
    public boolean setTimeFromNetwork(boolean on , Context context)
    {
        if(on == true)
        {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
            return true;
        }
        else
        {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
            return false;
        }
    }

    /**
     * Stores the raw value in SCREEN_BRIGHTNESS without range checks, then notifies observers of
     * that setting's URI so listeners re-read it.
     */
    public void setBrightness(ContentResolver cr, int brightness) {
        Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);
        cr.notifyChange(uri, null);
    }
    // 将预览帧转换为Bitmap
    public Bitmap onPreview(byte[] data, Camera camera) {
        // Treats data as an NV21 frame of the camera's current preview size, compresses it to JPEG
        // at quality 100 and decodes the JPEG back into a Bitmap. The frame length only sets the
        // output buffer's starting capacity. A failed compression returns null. The camera must
        // still be usable because its parameters are read here.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height,
                null);
        ByteArrayOutputStream outputSteam = new ByteArrayOutputStream(
                data.length);
        if (!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100,
                outputSteam))
            return null;
        byte[] jdata = outputSteam.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
        return bmp;
    }

    /**
     * Month is 1-based and converted to Calendar's 0-based field. Only February 30 is rejected,
     * with -1. Calendar is lenient by default, so other out-of-range days roll over: February 31
     * of a non-leap year becomes March 3. Seconds and milliseconds keep the current clock's
     * values. AlarmManager.setTime needs the SET_TIME permission.
     */
    public int setTime(Context context,int year,int month,int day,int hour,int min)
    {
        if(month == 2 && day == 30)
        {
            return -1;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        AlarmManager mgr = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        mgr.setTime(calendar.getTimeInMillis());
        return 1;
    }

    /**
     * Sends a broadcast whose action requests showing or hiding the navigation bar, returning 1
     * for show and 0 for hide. The change itself depends on a receiver handling those actions.
     */
    public int smdtSetStatusBar(Context context, boolean show){
        if (show==true){
            Intent intent = new Intent();
            intent.setAction("com.allwinner.show_nav_bar");
            context.sendBroadcast(intent);
            return 1;
        }else if (show==false){
            Intent intent = new Intent();
            intent.setAction("com.allwinner.hide_nav_bar");
            context.sendBroadcast(intent);
            return 0;
        }else{
            return -1;
        }
    }

    /**
     * Reads the systembar_hide system setting and returns 0 when the key has never been written.
     */
    public int smdtGetStatusBar(Context context){
        int result=0;
        try {
            result = Settings.System.getInt(context.getContentResolver(), "systembar_hide");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Forwards its four arguments to the native readEeprom in the same order. An exception and a
     * null buffer both yield null.
     */
    public byte[] smdtReadExtROM(int addrs,int readoffset,int type,int size)
    {
        byte[] readbuf = null;
        try{
            readbuf = readEeprom(addrs,readoffset,type,size);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
        if(null == readbuf)
        {
            return null;
        }
        return readbuf;
    }

    /**
     * Normalises the native result: 0 stays 0, any other value becomes 1, and an exception gives
     * -1.
     */
    public int smdtWriteExtROM(int addrs,int writeoffset,int type,int size,byte[] data)
    {
	int result=0;
        try{
            result = writeEeprom(addrs,writeoffset,type,size,data);
            if(0 == result)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the stored SCREEN_BRIGHTNESS value, or 0 when the setting is missing.
     */
    public int getScreenBrightness(Context context){
        int result=0;
        try {
            result = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * These property getters pass null as the default, so they return null when the property is
     * unset.
     */
    public String getAndroidVersion()
    {
        return SystemProperties.get("ro.build.version.release", null);
    }

	public String getAndroidDisplay()
    {
        return SystemProperties.get("ro.build.display.id", null);
    }

	public String getAndroidModel()
    {
        return SystemProperties.get("ro.product.model", null);
    }
	public String getFirmwareVersion()
    {
        return SystemProperties.get("ro.product.firmware", null);
    }

	/**
	 * Only levels 0 to 15 are applied to the music stream; anything else returns false and leaves
	 * the volume untouched. Flags 0 means no volume panel or feedback sound goes with the change.
	 */
	public boolean smdtSetVolume(Context context, int volume)
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(volume >=0 && volume < 16)
        {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            return true;
        }
        return false;
    }
	/**
	 * Returns the current music stream volume index with no scaling.
	 */
	public int smdtGetVolume(Context context)
   {
       AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
       return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
   }
	/**
	 * Reads ConnectivityManager's private mService field by reflection and invokes
	 * setMobileDataEnabled(boolean) on the object it holds. The method returns true only when that
	 * invocation returns normally; each listed reflection failure is logged at debug level and
	 * leads to false. Both lookups use the runtime classes, and getDeclaredField and
	 * getDeclaredMethod see only members declared on those exact classes.
	 */
	public boolean smdtSetMobileDataEnabled(Context context, boolean enabled)
	{
		 ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
		
		//ConnectivityManager类   
		Class<?> ownerClass = Class.forName(conMgr.getClass().getName());   
		Field field = ownerClass.getDeclaredField("mService");
		//修改变量的可访问性   
		field.setAccessible(true);   
		//得到iConnectivityManagerObj对象   
		Object iConnectivityManagerObj = field.get(conMgr);  
		//得到iConnectivityManageObj对象所属的类   
		Class<?> iConnectivityManageClass = Class.forName(iConnectivityManagerObj.getClass().getName());
		//获取到该函数，并且获取到参数类型和参数   
		Method method = iConnectivityManageClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);   
		//修改变量可访问性   
		method.setAccessible(true);   
		//调用函数   
		method.invoke(iConnectivityManagerObj, enabled);   
		return true;
		}
		catch(ClassNotFoundException e)
		{
			Log.d("setMobileDataEnabled","ClassNotFoundException");
		}
		catch(NoSuchFieldException e)
		{
			Log.d("setMobileDataEnabled","NoSuchFieldException");
		}
		catch(IllegalArgumentException e)
		{
			Log.d("setMobileDataEnabled","IllegalArgumentException");
		}
		catch(IllegalAccessException e)
		{
			Log.d("setMobileDataEnabled","IllegalAccessException");
		}
		catch(NoSuchMethodException e)
		{
			Log.d("setMobileDataEnabled","NoSuchMethodException");
		}
		catch(InvocationTargetException e)
		{
			Log.d("setMobileDataEnabled","InvocationTargetException");
		}
		return false;
	
	}

	/**
	 * Resolves the package to its canonical path and hands --update_package and --locale arguments
	 * to bootCommand, which writes them for recovery and reboots. argcmd is built only for the log
	 * line. The caller needs permission to reboot the device.
	 */
	public void smdtInstallPackage(Context context, File packageFile)
			throws IOException {
		String filename = packageFile.getCanonicalPath();
		Log.w(TAG, "!!! REBOOTING TO INSTALL " + filename + " !!!");
		String arg = "--update_package=" + filename;
		String arg2 = "--locale=" + Locale.getDefault().toString();
		String argcmd="--update_package="+arg+"     "+"--locale="+arg2;
		String[] incmd={arg,arg2};
		Log.d(TAG, argcmd);
		bootCommand(context, incmd);
	}

	/**
	 * Recreates /cache/recovery, deletes any earlier command and log files, writes each non-empty
	 * argument on its own line, and closes the file in finally before the reboot so the contents
	 * are on disk first. PowerManager.reboot does not return when it succeeds, so reaching the
	 * final throw means the reboot was refused.
	 */
	private static void bootCommand(Context context, String... arg)
			throws IOException {
		RECOVERY_DIR.mkdirs();
		COMMAND_FILE.delete();
		LOG_FILE.delete();

		FileWriter command = new FileWriter(COMMAND_FILE);
		try {
			for (String cmd : arg) {
				if (!TextUtils.isEmpty(cmd)) {
					command.write(cmd);
					command.write("\n");
				}
			}
		} finally {
			command.close();
		}

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		pm.reboot("recovery");

		throw new IOException("Reboot failed (no permissions?)");
	}

	/**
	 * Checks the fixed update.zip locations in order and uses only the first file that exists,
	 * building the same recovery arguments as smdtInstallPackage. The loop breaks after that file
	 * whether or not bootCommand threw. If no file exists the method returns without doing
	 * anything. It uses mContext.
	 */
	public void smdtRebootRecovery() {

		String[] strZip={"/data/media/0/update.zip",
				                 "/mnt/sdcard/update.zip",
						 "/mnt/internal_sd/update.zip",
						 "/mnt/external_sd/update.zip",
						 "/mnt/usb_storage/USB_DISK1/udisk2/update.zip",
						 "/mnt/usb_storage/USB_DISK1/udisk0/update.zip",
						 "/mnt/usb_storage/USB_DISK1/udisk1/update.zip",
						 "/mnt/usb_storage/USB_DISK2/udisk0/update.zip",
						 "/mnt/usb_storage/USB_DISK0/udisk0/update.zip"};
		String strDirct="";
		for (int i=0;i<strZip.length;i++){
                    
                       File filezip= new File(strZip[i]);
                       if(filezip.exists()){
                            strDirct=strZip[i];
			   try {

						String filename = strDirct;
						Log.w(TAG, "!!! REBOOTING TO INSTALL " + filename + " !!!");
						String arg = "--update_package=" + filename;
						String arg2 = "--locale=" + Locale.getDefault().toString();

						String argcmd="--update_package="+arg+"     "+"--locale="+arg2;
						String[] incmd={arg,arg2};
						Log.d(TAG, argcmd);
						bootCommand(mContext, incmd);
			   } catch (IOException e) {
			   	e.printStackTrace();
			   }
                
			   break;
                       }
		}
	}
    /**
     * Uses getRealMetrics on the default display, which reports the full panel size including
     * system bar areas. As a side effect it stores the window manager, display and metrics in the
     * shared fields.
     */
    public int smdtGetScreenWidth(Context context)
    {
        mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        mDisplay = mWindowManager.getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        mDisplay.getRealMetrics(mDisplayMetrics);

        int screenWidth = mDisplayMetrics.widthPixels;
		return screenWidth;
    }
    /**
     * Works like smdtGetScreenWidth but returns heightPixels.
     */
    public int smdtGetScreenHeight(Context context)
    {
			mWindowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);

			mDisplay = mWindowManager.getDefaultDisplay();
			mDisplayMetrics = new DisplayMetrics();
			mDisplay.getRealMetrics(mDisplayMetrics);

			int screenHeight = mDisplayMetrics.heightPixels;


		return screenHeight;
    }
    /**
     * Scans every network interface, not only eth0, and returns the first address that is neither
     * loopback nor link-local, in the order NetworkInterface enumerates them. That can be a Wi-Fi
     * or IPv6 address. It returns null when none qualifies or the enumeration throws.
     */
    public String smdtGetEthIPAddress() 
    {
			try {
						Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
						while (en.hasMoreElements()) {
							NetworkInterface nif = en.nextElement();
							Enumeration<InetAddress> inet = nif.getInetAddresses();
							while (inet.hasMoreElements()) {
								InetAddress ip = inet.nextElement();
								if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress()) {
									return ip.getHostAddress().toString();
								}
							}
						}
					} catch (SocketException ex) {
						Log.e("WifiPreference IpAddress", ex.toString());
					}
					return null;
			}
    /**
     * Reads eth0's sysfs address file, upper-cases it and keeps the first 17 characters, the
     * length of a colon-separated MAC such as AA:BB:CC:DD:EE:FF, which drops the trailing newline.
     * A missing file returns null.
     */
    public String smdtGetEthMacAddress()
    {
			try {
            	return loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
        		} catch (IOException e) {
            	e.printStackTrace();
            	return null;
        		}
			}
    // 读取文件
        private static String loadFileAsString(String fileName) throws IOException {
            // Reads the whole file in 1024-character chunks; the 1000-character capacity is only a
            // starting size for the buffer.
            StringBuffer buffer = new StringBuffer(1000);
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            char[] buf = new char[1024];
            int numRead = 0;
            while ((numRead = reader.read(buf)) != -1) {
                    String readData = String.valueOf(buf, 0, numRead);
                    buffer.append(readData);
            }
            reader.close();
            return buffer.toString();
        }
    /**
     * Both watchdog calls pass straight to native code with no checks on this side.
     */
    public int smdtWatchDogFeed()
    {
        return watchDogFeed();
    }
    public int smdtWatchDogEnable(char time)
    {
        return watchDogEnable(time);
    }
    /**
     * Works out the display's size in its native orientation and asks
     * SurfaceControl.screenshot(int, int), looked up by reflection and invoked statically, for a
     * bitmap of that size. Reflection failures become a RuntimeException. The result is also kept
     * in mScreenBitmap.
     */
    public Bitmap smdtScreenShot(Context context)
    {
        mDisplayMatrix = new Matrix();
        mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        mDisplay = mWindowManager.getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        mDisplay.getRealMetrics(mDisplayMetrics);

        float[] dimensions = { mDisplayMetrics.widthPixels,
                mDisplayMetrics.heightPixels };

        int rotation = mDisplay.getRotation();
        String strrotation= android.os.SystemProperties.get("persist.sys.hwrotation","0");
        // compensate a hardware rotation of 90 or 270 degrees by one step back
        if(strrotation.equals("270") || strrotation.equals("90"))
            rotation = (rotation + 3) % 4;
        // Example: a display reporting 1920x1080 at ROTATION_90 with hwrotation 0 gives 270
        // degrees. preRotate(-270) maps (1920, 1080) to (-1080, 1920), and the absolute values
        // request 1080x1920. ROTATION_0 gives 0 degrees, and the size is used as reported.
        float degrees = getDegreesForRotation(rotation);
        boolean requiresRotation = (degrees > 0);
        if (requiresRotation) {
            // Get the dimensions of the device in its native orientation
            mDisplayMatrix.reset();
            mDisplayMatrix.preRotate(-degrees);
            mDisplayMatrix.mapPoints(dimensions);
            // mapPoints treats the width and height as a point, so the rotation can make a
            // coordinate negative; abs turns each back into a length.
            dimensions[0] = Math.abs(dimensions[0]);
            dimensions[1] = Math.abs(dimensions[1]);
        }

        try { mScreenBitmap = (Bitmap) SurfaceControl.class.getMethod("screenshot", int.class, int.class).invoke(null, (int) dimensions[0],
                (int) dimensions[1]); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }


        return mScreenBitmap;

    }
    /**
     * Runs screencap -p through executer, writing to filepath followed directly by filename, so
     * filepath needs its own trailing separator. The context argument is not used, and the shell's
     * output is discarded.
     */
    public void smdtTakeScreenshot(String filepath,String filename,Context context)
    {
        // quote the target so the shell treats it as one argument
        String target = (filepath+filename).replace("'", "'\\''");
        // Each ' becomes '\'', which closes the quote, emits an escaped quote and reopens it, so a
        // name like a'b.png reaches the shell as 'a'\''b.png'.
        executer("screencap -p '"+target+"'");
    }

    /**
     * Returns the angle that undoes a Surface rotation constant: ROTATION_90 gives 270,
     * ROTATION_180 gives 180, ROTATION_270 gives 90, and ROTATION_0 or any other value gives 0.
     */
    private float getDegreesForRotation(int value)
    {
        switch (value)
        {
            case Surface.ROTATION_90:
                return 360f - 90f;
            case Surface.ROTATION_180:
                return 360f - 180f;
            case Surface.ROTATION_270:
                return 360f - 270f;
        }
        return 0f;
    }

    /**
     * Computes 90 minus the default display's rotation angle, modulo 360. ROTATION_0 gives 90,
     * ROTATION_90 gives 0, ROTATION_180 gives 270 and ROTATION_270 gives 180.
     */
    public int getPreviewDegree(Context context) {
        int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }
        return degree;
    }

    /**
     * Returns the shared LogcatFileManager instance instead of creating one.
     */
    public LogcatFileManager getLogcatInterface() {
        return LogcatFileManager.getInstance();
    }

    /**
     * Creates a new SystemLogcat on each call and hands it the file name through setupTimer.
     * Nothing is kept on this manager.
     */
    public void smdtGetSystemLogcat(String fileName) {
        new SystemLogcat().setupTimer(fileName);
    }

    /**
     * Each call builds a fresh WifiUtils bound to the given context.
     */
    public WifiUtils getWifiInterface(Context context) {
        return new WifiUtils(context);
    }

    /**
     * Accepts control IDs 3 through 16 and forwards each to the native setControl under the same
     * ID, returning its result. Any other ID returns -1 without a native call.
     */
    public int smdtSetControl(int ID,int status){
       int result=0;

		if (ID==3){
		result = setControl(3,status);
		}
		else if (ID==4){
		result = setControl(4,status);
		}
		else if (ID==5){
		result = setControl(5,status);
		}
		else if (ID==6){
		result = setControl(6,status);
		}
		else if (ID==7){
		result = setControl(7,status);
		}
		else if (ID==8){
		result = setControl(8,status);
		}
		else if (ID==9){
		result = setControl(9,status);
		}
		else if (ID==10){
		result = setControl(10,status);
		}
		else if (ID==11){
		result = setControl(11,status);
		}
		else if (ID==12){
		result = setControl(12,status);
		}
		else if (ID==13){
		result = setControl(13,status);
		}
		else if (ID==14){
		result = setControl(14,status);
		}
		else if (ID==15){
		result = setControl(15,status);
		}
		else if (ID==16){
		result = setControl(16,status);
		}
		else{
		return -1;
		}

		return result;
    }
    /**
     * Logs the request and forwards all three values unchanged to the native setUSBPower.
     */
    public int smdtSetUsbPower(int port_type,int port_num,int status)
    {
				Log.i("SmdtManager", "SmdtManager.java==smdtSetUsbPower type:"+port_type+", num:"+port_num+", values:"+status);
				return setUSBPower(port_type ,port_num , status);
    }
    /**
     * Calls EthernetManager's reconnect or disconnect for eth0 by reflection, then stores "true"
     * or "false" in persist.sys.eth0switch. A reflection failure throws before the property is
     * written, so the stored value changes only after the call succeeds. It needs mContext.
     */
    public void smdtSetEthernetState(boolean on)
    {
        mEthManager = (EthernetManager) mContext.getSystemService(Context.ETHERNET_SERVICE);
        if(on)
        {
            try { mEthManager.getClass().getMethod("reconnect", String.class).invoke(mEthManager, "eth0"); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        }
        else
        {
            try { mEthManager.getClass().getMethod("disconnect", String.class).invoke(mEthManager, "eth0"); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        }
        android.os.SystemProperties.set("persist.sys.eth0switch", "" + on);
    }

	/**
	 * On first use, builds its own EthernetManager from the ethernet binder and caches it and the
	 * binder interface in fields. The binder is looked up on every call but used only the first
	 * time. Returns true only when the hidden getEthernetConnectState, called by reflection,
	 * returns exactly 2.
	 */
	public boolean smdtGetEthernetState() 
	{
		IBinder b = ServiceManager.getService(Context.ETHERNET_SERVICE);
		if (mIEthernetService == null)
			mIEthernetService = IEthernetManager.Stub.asInterface(b);
		if (ethernetManager == null)
			ethernetManager = new EthernetManager(mContext,mIEthernetService);
	    try { return (int) ethernetManager.getClass().getMethod("getEthernetConnectState").invoke(ethernetManager) == 2; } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
	}

    /**
     * Only 1 and 0 reach the native setBackLight. The return value echoes the requested value
     * rather than the native result, and any other input returns -1 without a call.
     */
    public int smdtSetLcdBackLight(int lcd_backlight){
        int result=0;

        if (lcd_backlight==1){
            setBackLight(1);
            result=1;
        }
        else if (lcd_backlight==0){
            setBackLight(0);
            result=0;
        }

        else{
            result=-1;
        }
        return result;
    }

    public int smdtGetLcdLightStatus()
    {
        return getLcdLight();
    }

    /**
     * IDs 2 and below or 17 and above return -1. IDs 3 to 16 go to the native getControl, the same
     * range smdtSetControl accepts.
     */
    public int smdtGetControlStatus(int id){
        int result=0;

        if ((id<=2)||(id>=17)){
	       result=-1;
        }
        else{
	       result=getControl(id);
        }
        return result;
    }

    /**
     * This and the following GPIO wrappers catch any exception from the native call, log it, and
     * return -1.
     */
    public int smdtSetGpioDirection(int gpionum,int mode,int value){
        try {
               return setGpioDirection(gpionum,mode,value);
        } catch (Exception e) {
            Log.e(TAG, "[setValue] Exception:"+e.toString());
        }
        return -1;
    }
    public int smdtGetGpioDirection(int gpionum){
        try {
               return getGpioDirection(gpionum);
        } catch (Exception e) {
            Log.e(TAG, "[getValue] Exception:"+e.toString());
        }
        return -1;
    }
 /**
  * The Xrm117x variants follow the same pattern and also log their arguments at debug level.
  */
 public int smdtSetXrm117xGpioValue(int gpionum,int value){
        try {
		Log.d("ddd", "smdtSetXrm117xGpioValue->>gpioNumber="+gpionum+"  value="+value);
               return setXrm117xGpioValue(gpionum,value);
        } catch (Exception e) {
            Log.e(TAG, "[setValue] Exception:"+e.toString());
        }
        return -1;
    }
    public int smdtGetXrm117xGpioValue(int gpionum){
        try {
		Log.d("ddd", "smdtGetXrm117xGpioValue->>gpioNumber="+gpionum);
               return getXrm117xGpioValue(gpionum);
        } catch (Exception e) {
            Log.e(TAG, "[getValue] Exception:"+e.toString());
        }
        return -1;
    }
 public int smdtSetXrm117xGpioDirection(int gpionum,int direction,int value){
        try {
		Log.d("ddd", "smdtSetXrm117xGpioDirection->>gpioNumber="+gpionum+"  direction="+direction+"  value="+value);
               return setXrm117xGpioDirection(gpionum,direction,value);
        } catch (Exception e) {
            Log.e(TAG, "[setValue] Exception:"+e.toString());
        }
        return -1;
    }

    public int smdtGetXrm117xGpioDirection(int gpionum){
        try {
		Log.d("ddd", "smdtSetXrm117xGpioDirection->>gpioNumber="+gpionum);
               return getXrm117xGpioDirection(gpionum);
        } catch (Exception e) {
            Log.e(TAG, "[getValue] Exception:"+e.toString());
        }
        return -1;
    }



    public int smdtReadGpioValue(int gpionum) {
        try {
               return readGpioValue(gpionum);
        } catch (Exception e) {
            Log.e(TAG, "[getValue] Exception:"+e.toString());
        }
        return -1;
    }

    /**
     * Maps true to 1 and false to 0 for the native setGpioValue.
     */
    public int smdtSetGpioValue(int gpionum, boolean high){
        try {
               return setGpioValue(gpionum, high?1:0);
        } catch (Exception e) {
            Log.e(TAG, "[setValue] Exception:"+e.toString());
        }
        return -1;
    }


    /**
     * Passes the on and off hours and minutes as char values straight to the native poweronoff,
     * with no range checks on this side.
     */
    public int smdtSetPowerOnOff(char on_hour_0,char on_min_0,char off_hour_1,char off_min_1, char debug){
        return poweronoff(on_hour_0,on_min_0,off_hour_1,off_min_1, debug);
    }

    /**
     * The PWM, version and MCU calls from here on are thin pass-throughs that expose private
     * native methods under smdt-prefixed names.
     */
    public int smdtSetPwmReg(int num,char div){
        return setpwmreg(num,div);
    }

    public int smdtGetPwmRate() {
        return getpwmrate();
    }

    public int smdtGetPwmRatio() {
        return getpwmratio();
    }

    public String smdtVersion(){
        return version();
    }

    /**
     * Passes a raw descriptor number and the buffer or size unchanged to native code; nothing on
     * the Java side opens or tracks the descriptor.
     */
    public int smdtWrite(int fd,byte[] writebuff){
        return write(fd,writebuff);
    }

    public String smdtRead(int fd,int size){
        return read(fd,size);
    }

    public long smdtLseek(int fd,long off,int flag){
        return lseek(fd,off,flag);
    }

    public void smdtExit(int err){
        exit(err);
    }

    public int smdtMcusetcmd(char cmd1,char cmd2, int timeout){
        return mcusetcmd(cmd1,cmd2,timeout);
    }

    public int smdtGetfwver(int type){
        return getfwver(type);
    }

    public int smdtOpen(){
        return open();
    }

    public int smdtIoctlDIR(int mode){
        return ioctlDIR(mode);
    }

    public int smdtIoctlR(){
        return ioctlR();
    }

    public int smdtIoctlW(int timeout){
        return ioctlW(timeout);
    }

    /**
     * JNI entry points implemented in native code. The public ones can be called directly, which
     * skips the checks that wrappers such as smdtSetControl and smdtSetLcdBackLight apply.
     */
    public static native byte[] readEeprom(int size, int offset, int count, int addr);
    public static native int writeEeprom(int size, int offset, int count, int addr, byte[] bytes);
    public static native int setBackLight(int on_off);
    public static native int watchDogEnable(char timeout);
    public static native int watchDogFeed();
    public static native int setUSBPower(int type, int port , int status);
    public static native int setControl(int id,int value);
    public static native int getControl(int id);
    public static native int getGpioDirection(int io_id);
    public static native int getXrm117xGpioDirection(int io_id);
    public static native int getXrm117xGpioValue(int io_id);
    public static native int setXrm117xGpioValue(int id,int value);
    public static native int setXrm117xGpioDirection(int id,int direction,int value);
    public static native int readGpioValue(int gpo_id);
    public static native int setGpioDirection(int id,int direction,int value);
    public static native int setGpioValue(int id,int value);	
    public static native int getLcdLight();
    /**
     * These private natives are reachable only through the smdt wrappers above.
     */
    private static native int poweronoff(char on_hour_0,char on_min_0,char off_hour_1,char off_min_1, char junk);
    private static native int setpwmreg(int num,char div);
    private static native int getpwmrate();
    private static native int getpwmratio();

    private static native String version();
    private static native int write(int fd,byte[] writebuff);
    private static native String read(int fd,int size);
    private static native long lseek(int fd,long off,int flag);
    private static native void exit(int err);

    private static native int mcusetcmd(char cmd1,char cmd2, int timeout);
    private static native int getfwver(int type);
    private static native int open();
    private static native int ioctlDIR(int mode);
    private static native int ioctlR();
    private static native int ioctlW(int timeout);
}
