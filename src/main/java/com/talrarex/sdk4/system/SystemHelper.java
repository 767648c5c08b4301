/*
 * Wraps a platform binder service and a manager singleton from the imported hotel package behind
 * one plain Java class, so callers can drive power and screen blanking, boot logo and animation,
 * serial numbers, sensors, input locks, screen recording and factory settings without handling
 * remote calls. Most methods fetch the system, sound, picture, database, OPS or system-UI
 * interface from the XbhAidlApi singleton on every call, pass their arguments through unchanged
 * and return the remote answer. A RemoteException is printed and replaced by a sentinel, usually
 * false, null, an empty string, -1 or -1.0f, so a failed call cannot be told apart from a real
 * false or negative value. The class keeps no instance state; shared state lives only behind the
 * two singletons. A few methods, such as powerOff, setSerialNum, setBootLogo and
 * getCustomFactoryVersion, combine other methods of this class and depend on the order of those
 * calls.
 */
package com.talrarex.sdk4.system;

import android.app.backup.BackupManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalmevik.hotel.HisenseManager;
import com.talrarex.sdk4.utils.UtilsHelper;
import com.talrarex.unf4.PlatformLogUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import xbh.platform.aidl.XbhAidlApi;
import xbh.platform.aidl.listener.ISystemListener;

/** 系统管理（关机、重启、截屏、进入factory等） */
public class SystemHelper {
    /**
     * Log tag passed to PlatformLogUtil by the remote-controller lock methods near the end of the
     * class.
     */
    private static final String TAG = "XBH-SDK-SystemHelper";
    public static final int DV650QUB_N20 = 0x00;
    /** 老化时长属性 */
    public static final String FACTORY_AGING_TIMER = "sys.xbh.factory.agingtime";
    /** 普通用户模式 */
    public static final int USER_STATE = 0x01;
    /** 工厂工程模式 */
    public static final int FACTORY_STATE = 0x00;
    /** 第一次设置的序列号在 emmc 环境变量中的键名 */
    private static final String ENV_FIRST_SN = "first_SN";
    public static final int START = 0x01;
    public static final int STOP = 0x00;
    public static final String SYSTEM_DB_KEY_TO_FAC_UI = "to_fac_ui";
    /**
     * Values for setToFacUiState, matching its note that U is 1 and M is 0; because
     * getToFacUiState returns 0 when the manager throws, a failed read looks the same as
     * TO_FAC_UI_M.
     */
    public static final int TO_FAC_UI_M = 0x00;
    public static final int TO_FAC_UI_U = 0x01;
    /** 软件背光 */
    public static final int SOFTNESS = 0x01;
    /** 硬件背光 */
    public static final int BRIGHTNESS = 0x00;
    /**
     * getTconType starts from this value and keeps it when the manager call throws, so on failure
     * callers receive 1 rather than an error.
     */
    public static final int TCON_TYPE_MAX = 1;

    /** 失败 */
    public static final int FAIL = 0x00;
    /** 成功 */
    public static final int OK = 0x01;
    private static final int port = 1025;

    /**
     * 注册 platform 与 app 交互的监听
     *
     * @param iSystemListener 回调
     * @return true 成功，false 失败
     */
    public boolean registerSystemListener(ISystemListener iSystemListener) {
        // The listener object goes straight to the system interface; false covers both a
        // registration the service refuses and a binder call that throws.
        boolean result = false;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().registerSystemListener(iSystemListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 取消注册 platform 与 app 交互的监听
     *
     * @param iSystemListener 回调
     * @return true 成功，false 失败
     */
    public boolean unRegisterSystemListener(ISystemListener iSystemListener) {
        // Counterpart of registerSystemListener with the same contract: false when the service
        // reports failure or when the remote call throws.
        boolean result = false;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().unRegisterSystemListener(iSystemListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 执行系统命令，以 system 权限执行
     *
     * @param command sh command
     * @return command execute result
     */
    public String executeCommand(String command) {
        // The command text is forwarded as is, with no quoting or checking in this class; null is
        // returned when the binder call throws. setBootLogo uses this method to run its rm
        // command.
        String result = null;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().executeCommand(command);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 执行命令，非 system 权限执行
     *
     * @param command sh command
     * @return command execute result
     */
    public String executeCommandWithoutSystem(String command) {
        // Same forwarding and null-on-failure contract as executeCommand, but through the separate
        // non-system entry point of the system interface.
        String result = null;

        try {
            result = XbhAidlApi.getInstance().getSystemInterface().executeCommandWithoutSystem(command);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取 burn-in 模式状态
     *
     * @return boolean result
     */
    public boolean getBurnInModeState() {
        // A RemoteException yields false, which reads the same as burn-in mode being off.
        try {
            return XbhAidlApi.getInstance().getSystemInterface().getBurnInModeState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置 burn-in 模式状态
     *
     * @param state boolean state
     * @return boolean result
     */
    public boolean setBurnInModeState(boolean state) {
        // false means either that the service rejected the new state or that the binder call
        // threw.
        try {
            return XbhAidlApi.getInstance().getSystemInterface().setBurnInModeState(state);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 升级系统
     *
     * @param path        文件路径
     * @param resetFlag   是否重置 flag
     * @param removeCache 是否移除缓存
     * @return 是否成功
     */
    public boolean updateSystem(String path, boolean resetFlag, boolean removeCache) {
        // The path and both flags reach the service unchanged; nothing here checks that the file
        // exists before the request goes out.
        try {
            return XbhAidlApi.getInstance().getSystemInterface().updateSystem(path, resetFlag, removeCache);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置自定义 OTA 服务器地址
     *
     * @param ota 自定义 OTA 服务器地址
     * @return ture 设置成功，false 设置失败
     */
    public boolean setCustomOTAServerAddress(String ota) {
        // The address text is passed unchanged; getCustomOTAServerAddress reads it back and
        // returns null on a failed call.
        boolean result = false;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().setCustomOTAServerAddress(ota);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 关机
     *
     * @return boolean true or false
     */
    public boolean powerOff() {
        try {
            // When the manager reports fake power-off, or the screen-blank status equals 2, the
            // device is only blanked and not shut down; otherwise the request goes to the system
            // service's real powerOff.
            if (getFakePowerOff() || getScreenBlankStatus() == 2) {
                // The blank status is fetched again here, so two separate remote calls decide the
                // branch. Example: fake power-off on and status 1 (SOFTNESS) mutes the headphone
                // output and calls setScreenBlank(false, true, true); any other status, such as 0
                // or 2, unmutes it and calls setScreenBlank(true, true, false).
                if (getScreenBlankStatus() == SystemHelper.SOFTNESS) {
                    //软件背光
                    XbhAidlApi.getInstance().getSoundInterface().setHpMute(true);
                    return setScreenBlank(false, true, true);
                } else {
                    //硬件背光
                    XbhAidlApi.getInstance().getSoundInterface().setHpMute(false);
                    return setScreenBlank(true, true, false);
                }
            } else {
                // Real shutdown path; the boolean is the service's own answer.
                return XbhAidlApi.getInstance().getSystemInterface().powerOff();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only after a RemoteException from the sound or system interface; exceptions of
        // other types from the manager call propagate to the caller.
        return false;
    }

    /**
     * 设置延迟关机
     *
     * @param delaySecond 延迟秒数
     * @return true 延迟设置成功，false 延迟设置失败
     */
    public boolean powerOffByDelay(int delaySecond) {
        // The delay in seconds is forwarded without any range check, so zero or negative values
        // are left for the service to judge.
        boolean result = false;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().powerOffByDelay(delaySecond);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 灭屏
     *
     * @param blank     是否灭屏 true => 灭屏，false => 开屏
     * @param muteAudio 是否静音
     * @param showGo2Sleep 是否显示 go to  sleep layer
     * @return true or false
     */
    public boolean setScreenBlank(boolean blank, boolean muteAudio, boolean showGo2Sleep) {
        // powerOff calls this with fixed flag combinations; the three flags reach the service in
        // the same order as the parameters.
        boolean result = false;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().setScreenBlank(blank, muteAudio, showGo2Sleep);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 重启系统
     *
     * @return true or false
     */
    public boolean reboot() {
        // false when the service reports failure or the binder call throws.
        try {
            return XbhAidlApi.getInstance().getSystemInterface().reboot();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置延迟重启
     *
     * @param delaySecond 延迟秒数
     * @return true 延迟设置成功，false 延迟设置失败
     */
    public boolean rebootByDelay(int delaySecond) {
        // Same forwarding as powerOffByDelay: seconds pass through unchecked and false covers both
        // refusal and a failed call.
        boolean result = false;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().rebootByDelay(delaySecond);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取开机模式
     *
     * @return power on mode
     */
    public int getPowerOnMode() {
        // -1 marks a failed remote call; any other value is whatever mode the service reports.
        int result = -1;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().getPowerOnMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置开机模式
     *
     * @param mode 开机模式
     * @return true 设置成功，false 设置失败
     */
    public boolean setPowerOnMode(int mode) {
        // The mode number is passed through unchanged; no check here that it names a known mode.
        boolean result = false;

        try {
            result = XbhAidlApi.getInstance().getSystemInterface().setPowerOnMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取待机模式 */
    public int getStandbyMode() {
        // -1 is returned only when the binder call throws.
        int result = -1;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().getStandbyMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置待机模式
     *
     * @param standbyMode 待机模式
     * @return true 设置成功，false 设置失败
     */
    public boolean setStandbyMode(int standbyMode) {
        // The standby mode is forwarded unchanged; false covers both refusal and a failed remote
        // call.
        boolean result = false;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().setStandbyMode(standbyMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取电源状态 */
    public int getPowerStatus() {
        // -1 on a RemoteException, otherwise the service's power status.
        int result = -1;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().getPowerStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置开机 logo 路径
     * <p>会自动检测并转换 png 格式为 jpeg 格式</p>
     *
     * @param path 绝对路径
     * @return 设置结果
     */
    public boolean setBootLogo(String path) {
        // A path containing .png or .PNG anywhere, for example /data/a.png, is first converted by
        // UtilsHelper.pngToJpg into /sdcard/logo.jpg; mixed case such as .Png is not matched and
        // goes through unconverted.
        if (path.contains(".png") || path.contains(".PNG")) {
            UtilsHelper.pngToJpg(path, "/sdcard/logo.jpg");
            // Rebinding the parameter makes the service receive the converted jpeg instead of the
            // caller's png, and every later use of path in this method sees the jpeg name.
            path = "/sdcard/logo.jpg";
        }
        try {
            // The service reads the file at this path, so the conversion above has to finish
            // before this call.
            boolean ret = XbhAidlApi.getInstance().getSystemInterface().setBootLogo(path);
            if (path.contains(".png") || path.contains(".PNG")) {
                executeCommand("rm -f /sdcard/logo.jpg");
            }
            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return  false;
    }

    /**
     * 设置开机 logo
     *
     * @param path 绝对路径
     * @param immediate 标志位
     * @return 设置结果
     */
    public boolean setBootLogo(String path, boolean immediate) {
        // Delegated to the hotel-package manager with no catch, so any exception from it reaches
        // the caller, unlike the single-argument overload.
        return HisenseManager.getInstance().setBootLogo(path, immediate);
    }

    /**
     * 获取开机 logo 路径
     *
     * @return 开机 logo 路径
     */
    public String getBootLogo() {
        try {
            // null when the binder call throws.
            return XbhAidlApi.getInstance().getSystemInterface().getBootLogo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取热电视开机logo
     *
     * @param isHot 标志位
     * @return 开机 logo 路径
     */
    public String getBootLogo(boolean isHot) {
        // No catch here, so a manager exception propagates to the caller.
        return HisenseManager.getInstance().getBootLogo(isHot);
    }

    /**
     * 设置开机动画路径
     *
     * @param path 路径
     * @return 是否设置成功
     */
    public boolean setBootAnimation(String path) {
        try {
            // The animation path goes to the system service unchanged; false on refusal or a
            // failed call.
            return XbhAidlApi.getInstance().getSystemInterface().setBootAnimation(path);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 设置热电视开机动画 */
    public boolean setBootAnimation(String path, boolean isHot) {
        // Delegated to the manager without a catch; exceptions propagate.
        return HisenseManager.getInstance().setBootAnimation(path, isHot);
    }

    /**
     * 获取开机动画路径
     *
     * @return 获取开机动画路径
     */
    public String getBootAnimation() {
        try {
            // null when the remote call throws.
            return XbhAidlApi.getInstance().getSystemInterface().getBootAnimation();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取热电视开机动画路径
     *
     * @param isHot 标志位
     * @return 获取开机动画路径
     */
    public String getBootAnimation(boolean isHot) {
        // Manager call with no exception handling.
        return HisenseManager.getInstance().getBootAnimation(isHot);
    }

    /**
     * set sntp enable
     *
     * @param enable true: enable sntp, false: disable sntp
     * @return true for success, false for failure
     */
    public boolean setSntpServerEnable(boolean enable) {
        boolean result = false;
        try {
            // The flag is forwarded unchanged; the result stays false if the binder call throws.
            result = (XbhAidlApi.getInstance().getSystemInterface().setSntpServerEnable(enable));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * get sntp server enable
     *
     * @return true enable, false disable
     */
    public boolean getSntpServerEnable() {
        try {
            // A failed call reads as SNTP disabled.
            return XbhAidlApi.getInstance().getSystemInterface().getSntpServerEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取 MIC 功能开关状态
     *
     * @return true 打开，false 关闭
     */
    public boolean getMICEnable() {
        try {
            // false on a RemoteException, the same as a closed MIC switch.
            return XbhAidlApi.getInstance().getSystemInterface().getMICEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置 MIC 功能开关状态
     *
     * @param enable true 打开，false 关闭
     * @return true 设置成功，false 设置失败
     */
    public boolean setMICEnable(boolean enable) {
        boolean result = false;
        try {
            // The switch value is forwarded unchanged; false covers refusal and failure.
            result = XbhAidlApi.getInstance().getSystemInterface().setMICEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取屏幕分辨率
     *
     * @return 屏幕分辨率
     */
    public String getPanelResolution() {
        try {
            // The resolution comes back as text in the service's own format; null when the call
            // throws.
            return XbhAidlApi.getInstance().getSystemInterface().getPanelResolution();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 截屏并保存到指定目录 */
    public String screenShotWithDirectory(String path) {
        try {
            // Returns the text the service produces for the saved shot, or null when the binder
            // call throws.
            return XbhAidlApi.getInstance().getSystemInterface().screenShotWithDirectory(path);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 截屏 */
    public Bitmap screenShot() {
        try {
            // The Bitmap comes from the service; callers must check for null, which is returned
            // when the remote call throws.
            return XbhAidlApi.getInstance().getSystemInterface().screenShot();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 获取 WOL 状态，WOL：你可以使用某些工具在局域网内唤醒设备 */
    public boolean getWOLStatus() {
        try {
            // A failed call reads as WOL off.
            return XbhAidlApi.getInstance().getSystemInterface().getWOLStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 设置 WOL 状态，WOL：你可以使用某些工具在局域网内唤醒设备 */
    public boolean setWOLStatus(boolean status) {
        try {
            // The status is forwarded unchanged; false on refusal or a RemoteException.
            return XbhAidlApi.getInstance().getSystemInterface().setWOLStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取当前 debug 模式状态
     *
     * @return true 打开，false 关闭
     */
    public boolean getDebugEnable() {
        try {
            // false on a RemoteException, the same as debug mode off.
            return XbhAidlApi.getInstance().getSystemInterface().getDebugEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置当前 debug 模式状态
     *
     * @param enable true 打开，false 关闭
     * @return true 设置成功，false 设置失败
     */
    public boolean setDebugEnable(boolean enable) {
        boolean result = false;
        try {
            // The flag goes to the service unchanged; result stays false when the call throws.
            result = XbhAidlApi.getInstance().getSystemInterface().setDebugEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置禁止安装应用状态
     *
     * @param enable true 禁止，false 允许
     */
    public boolean setForbidInstallAppsStatus(boolean enable) {
        try {
            // false covers both refusal and a failed remote call.
            return XbhAidlApi.getInstance().getSystemInterface().setForbidInstallAppsStatus(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 获取禁止安装应用状态 */
    public boolean getForbidInstallAppsStatus() {
        try {
            // A failed call reads as installs allowed.
            return XbhAidlApi.getInstance().getSystemInterface().getForbidInstallAppsStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 获取 CPU 占用 */
    public float getCPUUsage() {
        try {
            // -1.0f is negative, so it cannot be a real usage figure; the same sentinel is used by
            // the memory, free-storage and eMMC getters below.
            return XbhAidlApi.getInstance().getSystemInterface().getCPUUsage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1.0f;
    }

    /** 获取内存占用 */
    public float getMemoryUsage() {
        try {
            // -1.0f when the binder call throws.
            return XbhAidlApi.getInstance().getSystemInterface().getMemoryUsage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1.0f;
    }

    /** 获取空闲存储空间大小 */
    public float getFreeStorageCapacity() {
        try {
            // -1.0f when the binder call throws; otherwise the service's value in its own unit.
            return XbhAidlApi.getInstance().getSystemInterface().getFreeStorageCapacity();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1.0f;
    }

    /** 获取 eMMC 容量大小 */
    public float getEmmcSize() {
        try {
            // -1.0f marks failure, as in the other resource getters.
            return XbhAidlApi.getInstance().getSystemInterface().getEmmcSize();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1.0f;
    }

    /**
     * set adb enable
     *
     * @param enable true for open, false for close
     * @return true for succes, false for failure
     */
    public boolean setAdbEnable(boolean enable) {
        boolean result = false;
        try {
            // The flag is forwarded unchanged; false covers refusal and a RemoteException.
            result = XbhAidlApi.getInstance().getSystemInterface().setAdbEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * get adb enable status
     *
     * @return true is open, false is close
     */
    public boolean getAdbEnable() {
        try {
            // A failed call reads as adb closed.
            return XbhAidlApi.getInstance().getSystemInterface().getAdbEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置感光开机
     *
     * @param enable true 打开，false 关闭
     * @return true 设置成功，false 设置失败
     */
    public boolean setWakeOnProximity(boolean enable) {
        try {
            // false on refusal or a failed binder call.
            return XbhAidlApi.getInstance().getSystemInterface().setWakeOnProximity(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取感光开机功能开关状态
     *
     * @return true 打开，false 关闭
     */
    public boolean getWakeOnProximity() {
        try {
            // false on a RemoteException, the same as the switch being off.
            return XbhAidlApi.getInstance().getSystemInterface().getWakeOnProximity();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取设备温度
     *
     * @return 设备温度
     */
    public int getDeviceTemperature() {
        int result = -1;
        try {
            // -1 marks a failed remote call.
            result = XbhAidlApi.getInstance().getSystemInterface().getDeviceTemperature();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置环境温度
     *
     * @param temperature 温度
     * @return 是否成功
     */
    public boolean setEnvironmentTemperature(int temperature) {
        try {
            // The temperature is passed through with no range check.
            return XbhAidlApi.getInstance().getSystemInterface().setEnvironmentTemperature(temperature);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取环境温度
     *
     * @return 温度
     */
    public int getEnvironmentTemperature() {
        try {
            // -1 when the binder call throws.
            return XbhAidlApi.getInstance().getSystemInterface().getEnvironmentTemperature();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 设置警告温度阀值
     *
     * @param temperature 环境温度
     * @return 是否成功
     */
    public boolean setEnvironmentTemperatureWarnning(int temperature) {
        try {
            // The threshold is forwarded unchanged; false on refusal or failure.
            return XbhAidlApi.getInstance().getSystemInterface().setEnvironmentTemperatureWarnning(temperature);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取警告温度阀值
     *
     * @return 环境温度
     */
    public int getEnvironmentTemperatureWarnning() {
        try {
            // -1 on a RemoteException.
            return XbhAidlApi.getInstance().getSystemInterface().getEnvironmentTemperatureWarnning();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取构建时间
     *
     * @return 构建时间
     */
    public String getCurrentBuildTime() {
        try {
            // getCustomFactoryVersion reads this value and keeps only its first 8 characters.
            return XbhAidlApi.getInstance().getSystemInterface().getCurrentBuildTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取构建版本
     *
     * @return 构建版本
     */
    public String getCurrentBuildVersion() {
        try {
            // null on failure; getCustomFactoryVersion inserts this value between the model name
            // and the build time.
            return XbhAidlApi.getInstance().getSystemInterface().getCurrentBuildVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取设备型号
     *
     * @return 设备型号
     */
    public String getCurrentModelName() {
        try {
            // null when the binder call throws.
            return XbhAidlApi.getInstance().getSystemInterface().getCurrentModelName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 获取用户代码 */
    public String getCurrentUserCode() {
        try {
            // null when the binder call throws.
            return XbhAidlApi.getInstance().getSystemInterface().getCurrentUserCode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取休眠时间
     *
     * @return sleep time
     */
    public int getSleepTime() {
        try {
            // -1 marks a failed call.
            return XbhAidlApi.getInstance().getSystemInterface().getSleepTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 设置休眠时间
     *
     * @param time sleep time
     * @return true for success, false for failure
     */
    public boolean setSleepTime(int time) {
        boolean result = false;
        try {
            // The time value is forwarded unchanged; false on refusal or a RemoteException.
            result = XbhAidlApi.getInstance().getSystemInterface().setSleepTime(time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取关机使能状态
     *
     * @return true 使能打开，false 使能关闭
     */
    public boolean getShutdownEnable() {
        try {
            // A failed call reads as shutdown disabled.
            return XbhAidlApi.getInstance().getSystemInterface().getShutdownEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置关机使能
     *
     * @param enable true 使能打开，false 使能关闭
     * @return true 设置成功，false 设置失败
     */
    public boolean setShutdownEnable(boolean enable) {
        boolean result = false;
        try {
            // false covers refusal and failure.
            result = XbhAidlApi.getInstance().getSystemInterface().setShutdownEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取关机时间 */
    public int getShutdownTime() {
        try {
            // -1 marks a failed call.
            return XbhAidlApi.getInstance().getSystemInterface().getShutdownTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 设置关机时间
     *
     * @param time 关机时间
     * @return true 设置成功，false 设置失败
     */
    public boolean setShutdownTime(int time) {
        boolean result = false;
        try {
            // The time is passed through unchanged; the unit is the service's.
            result = XbhAidlApi.getInstance().getSystemInterface().setShutdownTime(time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 恢复用户设定 */
    public boolean restoreUserSettings() {
        boolean result = false;
        try {
            // Resets user settings through the system service; false on refusal or a
            // RemoteException.
            result = XbhAidlApi.getInstance().getSystemInterface().restoreUserSettings();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 恢复系统设置，OPS 开机时只弹出关闭 OPS 的提示框
     *
     * @return true 恢复成功，false 恢复失败
     */
    public boolean restoreSystemSettings() {
        boolean result = false;
        try {
            // While OPS reports powered on, only the shutdown dialog is shown and result stays
            // false, so callers see false even though nothing threw; the reset itself runs through
            // the manager only when OPS is off.
            if (XbhAidlApi.getInstance().getOpsProcessInterface().getOpsPowerOnState()) {
                XbhAidlApi.getInstance().getSystemUIInterface().showShutdownOpsDialog();
            } else {
                result = HisenseManager.getInstance().restoreSystemSettings();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置序列号
     *
     * @param sn 序列号
     * @return true 设置成功，false 设置失败
     */
    public boolean setSerialNum(String sn) {
        try {
            // first_SN is written only while it is empty or unreadable, so the first serial ever
            // set survives later changes. Example: setSerialNum("A1") stores first_SN=A1 and
            // serial A1; a later setSerialNum("B2") changes the serial but first_SN stays A1.
            String snValue = getEmmcEnv(ENV_FIRST_SN);
            // getEmmcEnv returns null on a RemoteException, and TextUtils.isEmpty treats null as
            // empty, so a failed read also leads to a write.
            if (TextUtils.isEmpty(snValue)) {
                setEmmcEnv(ENV_FIRST_SN, sn);
            }
            // The return value reflects only the serial write; the result of the first_SN write is
            // not checked.
            return XbhAidlApi.getInstance().getSystemInterface().setSerialNum(sn);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 获取第一次被设置的序列号 */
    public String getFristSerialNum() {
        try {
            // getEmmcEnv already turns a RemoteException into null, so that case returns null
            // here; the empty string below is returned only for other exceptions.
            return getEmmcEnv(ENV_FIRST_SN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取序列号
     *
     * @return 序列号
     */
    public String getSerialNum() {
        try {
            // null when the binder call throws.
            return XbhAidlApi.getInstance().getSystemInterface().getSerialNum();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 设置 Hisense 序列号 */
    public boolean setHisenseSerialNum(String sn) {
        // A null serial returns false without calling the manager; any other string, including an
        // empty one, is forwarded.
        if (sn != null) {
            try {
                return HisenseManager.getInstance().setHisenseSerialNum(sn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /** 获取 Hisense 序列号 */
    public String getHisenseSerialNum() {
        try {
            // Any exception from the manager is printed and becomes an empty string.
            return HisenseManager.getInstance().getHisenseSerialNum();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** 获取第一次被设置的 Hisense 序列号 */
    public String getFristHisenseSerialNum() {
        try {
            // Any exception becomes an empty string.
            return HisenseManager.getInstance().getFristHisenseSerialNum();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取客户自定义数据
     *
     * @return 客制化持久化数据
     */
    public String getCustomPersistentData() {
        try {
            // null on a RemoteException.
            return XbhAidlApi.getInstance().getSystemInterface().getCustomPersistentData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 设置自定义数据
     *
     * @param data 自定义数据
     * @return true 设置成功，false 设置失败
     */
    public boolean setCustomPersistentData(String data) {
        try {
            // The data string is forwarded unchanged; false on refusal or failure.
            return XbhAidlApi.getInstance().getSystemInterface().setCustomPersistentData(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置非穿透区域
     *
     * @param region 区域
     * @param left   触摸点左坐标
     * @param top    触摸点上坐标
     * @param right  触摸点右坐标
     * @param bottom 触摸点下坐标
     * @return true 设置成功，false 设置失败
     */
    public boolean setNonThroughTouchRegion(int region, int left, int top, int right, int bottom) {
        boolean result = false;
        try {
            // Reads the persist.sys.display.4k2k flag from the database interface, defaulting to
            // false, and sends it as the second argument with the rectangle;
            // removeNonThroughTouchRegion reads the same flag, so adding and removing use matching
            // values while the flag is unchanged.
            boolean res = XbhAidlApi.getInstance().getDatabaseInterface().getDataFromProviderByBool("persist.sys.display.4k2k", false);
            result = XbhAidlApi.getInstance().getSystemInterface().setNonThroughTouchRegion(region, res, left, top, right, bottom);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 移除非穿透区域
     *
     * @param region 区域
     * @param left   触摸点左坐标
     * @param top    触摸点上坐标
     * @param right  触摸点右坐标
     * @param bottom 触摸点下坐标
     * @return true 移除成功，false 移除失败
     */
    public boolean removeNonThroughTouchRegion(int region, int left, int top, int right, int bottom) {
        boolean result = false;
        try {
            boolean res = XbhAidlApi.getInstance().getDatabaseInterface().getDataFromProviderByBool("persist.sys.display.4k2k", false);
            // Same flag lookup as setNonThroughTouchRegion, so a region is removed with the value
            // it was added under as long as the flag has not changed.
            result = XbhAidlApi.getInstance().getSystemInterface().removeNonThroughTouchRegion(region, res, left, top, right, bottom);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 移除所有非穿透区域
     *
     * @return true 移除成功，false 移除失败
     */
    public boolean removeAllNonThroughTouchRegion() {
        boolean result = false;
        try {
            // Takes no rectangle and does not read the display flag.
            result = XbhAidlApi.getInstance().getSystemInterface().removeAllNonThroughTouchRegion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 设置芯片运行时间 */
    public boolean setChipRuntime(int runTime) {
        boolean result = false;
        try {
            // The runtime value is forwarded unchanged; false on refusal or a RemoteException.
            result = XbhAidlApi.getInstance().getSystemInterface().setChipRuntime(runTime);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /** 获取芯片运行时间 */
    public int getChipRuntime() {
        int result = -1;
        try {
            // -1 marks a failed call.
            result = XbhAidlApi.getInstance().getSystemInterface().getChipRuntime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 设置系统运行时间 */
    public boolean setSystemRuntime(int runTime) {
        boolean result = false;
        try {
            // Same forwarding pattern as setChipRuntime.
            result = XbhAidlApi.getInstance().getSystemInterface().setSystemRuntime(runTime);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /** 获取系统运行时间 */
    public int getSystemRuntime() {
        int result = -1;
        try {
            // -1 when the binder call throws.
            result = XbhAidlApi.getInstance().getSystemInterface().getSystemRuntime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /** 获取 FATT 使能状态 */
    public boolean getFattEnable() {
        boolean result = false;
        try {
            // A failed call reads as FATT disabled.
            result = XbhAidlApi.getInstance().getSystemInterface().getFattEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 处理 USB 挂载变化
     *
     * @param path path
     */
    public void processUSBMountChange(String path) {
        try {
            // No result is returned, so a failed remote call is only printed.
            XbhAidlApi.getInstance().getSystemInterface().processUSBMountChange(path);
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    /**
     * set enviroment
     *
     * @param key   key
     * @param value value
     **/
    public boolean setEnvironment(String key, String value) {
        boolean result = false;
        try {
            // Key and value are forwarded unchanged; false on refusal or failure.
            result = XbhAidlApi.getInstance().getSystemInterface().setEnvironment(key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取 enviroment
     *
     * @param key key
     * @return value
     */
    public String getEnvironment(String key) {
        String value = null;
        try {
            // null when the binder call throws.
            value = XbhAidlApi.getInstance().getSystemInterface().getEnvironment(key);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return value;
    }

    /** 设置黑板时间 */
    public void setBlackBoardTime(int time) {
        try {
            // Failures are only printed; callers get no signal.
            XbhAidlApi.getInstance().getSystemInterface().setBlackBoardTime(time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the value set by setBlackBoardTime; -1 marks a failed call.
     */
    public int getBlackBoardTime() {
        int time = -1;
        try {
            time = XbhAidlApi.getInstance().getSystemInterface().getBlackBoardTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return time;
    }

    /** 获取 RS232 状态 */
    public boolean getRs232Enable() {
        boolean result = false;
        try {
            // A failed call reads as RS232 off.
            result = XbhAidlApi.getInstance().getSystemInterface().getRs232Enable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置 RS232 状态
     *
     * @param enable true or false
     */
    public boolean setRs232Enable(boolean enable) {
        boolean result = false;
        try {
            // The flag is forwarded unchanged; false on refusal or failure.
            result = XbhAidlApi.getInstance().getSystemInterface().setRs232Enable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 设置 Andorid 屏幕偏移 */
    public boolean setAndoridScreenOffset(int x, int y) {
        boolean result = false;
        try {
            // Both offsets go to the service unchanged; no range check here.
            result = XbhAidlApi.getInstance().getSystemInterface().setAndoridScreenOffset(x, y);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 设置源端屏幕偏移 */
    public boolean setSourceScreenOffset(int x, int y) {
        boolean result = false;
        try {
            // Same contract as setAndoridScreenOffset, for the source picture.
            result = XbhAidlApi.getInstance().getSystemInterface().setSourceScreenOffset(x, y);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取 WOS 开关 */
    public boolean getWOSStatus() {
        boolean result = false;
        try {
            // A failed call reads as WOS off.
            result = XbhAidlApi.getInstance().getSystemInterface().getWOSStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置 WOS 开关
     *
     * @param enable true or false
     * */
    public boolean setWOSStatus(boolean enable) {
        boolean result = false;
        try {
            // false on refusal or a RemoteException.
            result = XbhAidlApi.getInstance().getSystemInterface().setWOSStatus(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置 WOS sleep
     * @param enable true or false
     */
    public void setWOSSleep(boolean enable) {
        try {
            // No result is returned; failures are only printed.
            XbhAidlApi.getInstance().getSystemInterface().setWOSSleep(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the value set by setWOSSleep; a failed call reads as false.
     */
    public boolean getWOSSleep() {
        boolean enable = false;
        try {
            enable = XbhAidlApi.getInstance().getSystemInterface().getWOSSleep();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return enable;
    }

    /** 获取 OTA 服务器列表 */
    public String getFixedOTAServerList() {
        String result = null;
        try {
            // null when the binder call throws; the list is returned as a single string in the
            // service's format.
            result = XbhAidlApi.getInstance().getSystemInterface().getFixedOTAServerList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取自定义 OTA Server Address 地址
     *
     * @return OTA Server Address
     */
    public String getCustomOTAServerAddress() {
        String result = null;
        try {
            // null on a RemoteException.
            result = XbhAidlApi.getInstance().getSystemInterface().getCustomOTAServerAddress();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置USB的可用性
     *
     * @param enable true 打开，false 关闭
     * @return boolean result
     */
    public boolean setUsbEnable(boolean enable) {
        boolean result = false;
        try {
            // The flag is forwarded unchanged; false covers refusal and failure.
            result = XbhAidlApi.getInstance().getSystemInterface().setUsbEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取USB的可用性
     *
     * @return true or false
     */
    public boolean getUsbEnable() {
        boolean result = false;
        try {
            // A failed call reads as USB disabled.
            result = XbhAidlApi.getInstance().getSystemInterface().getUsbEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 设置双指手势开关 */
    public boolean setTwoFingerGestureEnable(boolean enable) {
        boolean result = false;
        try {
            // false on refusal or a failed call.
            result = XbhAidlApi.getInstance().getSystemInterface().setTwoFingerGestureEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取双指手势开关状态
     *
     * @return true or false
     */
    public boolean getTwoFingerGestureEnable() {
        boolean result = false;
        try {
            // A failed call reads as the gesture switch off.
            result = XbhAidlApi.getInstance().getSystemInterface().getTwoFingerGestureEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置童锁开关
     *
     * @param enable true or false
     */
    public boolean setChildLockEnable(boolean enable) {
        boolean result = false;
        try {
            // The flag is forwarded unchanged; false on refusal or failure.
            result = XbhAidlApi.getInstance().getSystemInterface().setChildLockEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取童锁开关状态
     *
     * @return true or false
     */
    public boolean getChildLockEnable() {
        boolean result = false;
        try {
            // A failed call reads as child lock off.
            result = XbhAidlApi.getInstance().getSystemInterface().getChildLockEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置童锁参数
     *
     * @param param 参数
     * @return true or false
     */
    public boolean setChildLockParam(int param) {
        boolean result = false;
        try {
            // The parameter is passed through with no check in this class.
            result = XbhAidlApi.getInstance().getSystemInterface().setChildLockParam(param);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取童锁参数
     *
     * @return param
     */
    public int getChildLockParam() {
        int param = -1;
        try {
            // -1 marks a failed call.
            param = XbhAidlApi.getInstance().getSystemInterface().getChildLockParam();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * 设置触摸感应开关
     *
     * @param enable true or false
     */
    public boolean setTouchInductionEnable(boolean enable) {
        boolean result = false;
        try {
            // false covers refusal and a RemoteException.
            result = XbhAidlApi.getInstance().getSystemInterface().setTouchInductionEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取触摸感应开关状态
     *
     * @return true or false
     */
    public boolean getTouchInductionEnable() {
        boolean result = false;
        try {
            // A failed call reads as touch induction off.
            result = XbhAidlApi.getInstance().getSystemInterface().getTouchInductionEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置投屏激活码
     *
     * @param index    投屏类型
     * @param password 设置密码
     * @return true 设置成功，false 设置失败
     **/
    public boolean setScreenCastActivationCode(int index, String password) {
        boolean result = false;
        try {
            // Index and code are forwarded unchanged; the code is not checked or stored here.
            result = XbhAidlApi.getInstance().getSystemInterface().setScreenCastActivationCode(index, password);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取投屏激活码
     *
     * @param index 投屏类型
     * @return password 获取密码
     **/
    public String getScreenCastActivationCode(int index) {
        String result = null;
        try {
            // null when the binder call throws.
            result = XbhAidlApi.getInstance().getSystemInterface().getScreenCastActivationCode(index);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 设置录屏声音模式 */
    public boolean setScreenRecorderSoundMode(int mode) {
        boolean result = false;
        try {
            // The mode number is passed through unchanged.
            result = XbhAidlApi.getInstance().getSystemInterface().setScreenRecorderSoundMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     *
     * @param width          width of screen
     * @param height         height of screen
     * @param frameRate      frame rate
     * @param path           saved path
     * @return true or false
     */
    public boolean startScreenRecorder(int width, int height, int frameRate, String path) {
        boolean result = false;
        try {
            // All four arguments reach the service unchanged; no check here on size, frame rate or
            // path.
            result = XbhAidlApi.getInstance().getSystemInterface().startScreenRecorder(width, height, frameRate, path);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     *
     * @param state true pause
     *              false resume from pause
     * @return true or false
     */
    public boolean pauseScreenRecorder(boolean state) {
        boolean result = false;
        try {
            // true pauses and false resumes; false as a result covers refusal and failure.
            result = XbhAidlApi.getInstance().getSystemInterface().pauseScreenRecorder(state);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ends a recording started by startScreenRecorder; false on refusal or a RemoteException.
     */
    public boolean stopScreenRecorder() {
        boolean result = false;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().stopScreenRecorder();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取数字麦列表 */
    public String getDigitalMicList() {
        String result = null;
        try {
            // null on failure; otherwise the list as one string in the service's format.
            result = XbhAidlApi.getInstance().getSystemInterface().getDigitalMicList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取默认数字 mic device */
    public String getDefaultDigitalMic() {
        String result = null;
        try {
            // null when the binder call throws.
            result = XbhAidlApi.getInstance().getSystemInterface().getDefaultDigitalMic();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 设置默认数字 mic device */
    public boolean setDefaultDigitalMic(String mic) {
        boolean result = false;
        try {
            // The device name is forwarded unchanged.
            result = XbhAidlApi.getInstance().getSystemInterface().setDefaultDigitalMic(mic);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 热电视设置使能 cec */
    public boolean setCecEnable(boolean enable) {
        boolean result = false;
        try {
            // These CEC wrappers catch every Exception, not only RemoteException, so any failure
            // in the manager becomes false.
            result = HisenseManager.getInstance().setCecEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 热电视获取使能 cec */
    public boolean getCecEnable() {
        boolean result = false;
        try {
            // Any exception reads as CEC disabled.
            result = HisenseManager.getInstance().getCecEnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 热电视设置 Cec 使能 power off */
    public boolean setCecAutoPowerOffEnable(boolean enable) {
        boolean result = false;
        try {
            // Same catch-all pattern as setCecEnable.
            result = HisenseManager.getInstance().setCecAutoPowerOffEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 热电视获取 Cec 使能 power off */
    public boolean getCecAutoPowerOffEnable() {
        boolean result = false;
        try {
            // Any exception reads as false.
            result = HisenseManager.getInstance().getCecAutoPowerOffEnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 热电视设置 Cec 使能 wake up */
    public boolean setCecAutoWakeUpEnable(boolean enable) {
        boolean result = false;
        try {
            // Any exception from the manager becomes false.
            result = HisenseManager.getInstance().setCecAutoWakeUpEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 热电视获取 Cec 使能 wake up */
    public boolean getCecAutoWakeUpEnable() {
        boolean result = false;
        try {
            // Any exception reads as false.
            result = HisenseManager.getInstance().getCecAutoWakeUpEnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取 Cec 红外控制使能状态 */
    public boolean getCecIrControlEnable() {
        boolean result = false;
        try {
            // Any exception reads as disabled.
            result = HisenseManager.getInstance().getCecIrControlEnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 设置 Cec 红外控制使能 */
    public boolean setCecIrControlEnable(boolean enable) {
        boolean result = false;
        try {
            // Any exception from the manager becomes false.
            result = HisenseManager.getInstance().setCecIrControlEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 热电视设置默认 launcher
     *
     * @param packageName 启动器包名
     */
    public void setDefaultLauncher(String packageName) {
        try {
            // No result; any exception is printed and swallowed.
            HisenseManager.getInstance().setDefaultLauncher(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视获取默认 launcher */
    public String getDefaultLauncher() {
        String result = null;
        try {
            // null on any exception.
            result = HisenseManager.getInstance().getDefaultLauncher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * set monitor id
     *
     * @param strMon monitor id
     */
    public boolean setMonitorId(String strMon) {
        boolean result = false;
        try {
            // The id string is forwarded unchanged; any exception becomes false.
            result = HisenseManager.getInstance().setMonitorId(strMon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the id set by setMonitorId; null on any exception.
     */
    public String getMonitorId() {
        String result = null;
        try {
            result = HisenseManager.getInstance().getMonitorId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置 Settings 数据库
     *
     * @return database result
     */
    public boolean setSettingsDatabase(int settingsType, int option, String strData, String value) {
        boolean result = false;
        try {
            // All four arguments reach the service unchanged; false on refusal or a
            // RemoteException.
            result = XbhAidlApi.getInstance().getSystemInterface().setSettingsDatabase(settingsType, option, strData, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取 Settings 数据库
     *
     * @return database result
     */
    public String getSettingsDatabase(int settingsType, String strData) {
        String result = null;
        try {
            // null when the binder call throws.
            result = XbhAidlApi.getInstance().getSystemInterface().getSettingsDatabase(settingsType, strData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置防误触类型
     *
     * @param type 类型
     * @return true or false
     */
    public boolean setPalmType(int type) {
        boolean result = false;
        try {
            // The type number is passed through unchanged.
            result = XbhAidlApi.getInstance().getSystemInterface().setPalmType(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取不处理触摸包名白名单 */
    public List<String> getNotProcessTouchPackageNameWhitelist() {
        List<String> result = null;
        try {
            // null, not an empty list, when the binder call throws, so callers must check before
            // iterating.
            result = XbhAidlApi.getInstance().getSystemInterface().getNotProcessTouchPackageNameWhitelist();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取不处理触摸类名白名单 */
    public List<String> getNotProcessTouchClassNameWhitelist() {
        List<String> result = null;
        try {
            // As with the package-name list, null rather than an empty list on failure.
            result = XbhAidlApi.getInstance().getSystemInterface().getNotProcessTouchClassNameWhitelist();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【环境监测】 获取湿度 */
    public int getHumidity() {
        int result = -1;
        try {
            // -1 marks a failed call; the same sentinel is used by every integer environment
            // sensor getter below.
            result = XbhAidlApi.getInstance().getSystemInterface().getHumidity();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【环境监测】 获取光感 */
    public int getLightSensorValue() {
        int result = -1;
        try {
            // -1 when the binder call throws.
            result = XbhAidlApi.getInstance().getSystemInterface().getLightSensorValue();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【环境监测】 获取温度感应 */
    public int getTemperatureSensorValue() {
        int result = -1;
        try {
            // -1 on failure.
            result = XbhAidlApi.getInstance().getSystemInterface().getTemperatureSensorValue();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【环境监测】 PM1.0 */
    public int getSensorPM1P0Value() {
        int result = -1;
        try {
            // -1 on failure.
            result = XbhAidlApi.getInstance().getSystemInterface().getSensorPM1P0Value();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【环境监测】 PM2.5 */
    public int getSensorPM2P5Value() {
        int result = -1;
        try {
            // -1 on failure.
            result = XbhAidlApi.getInstance().getSystemInterface().getSensorPM2P5Value();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【环境监测】 PM10 */
    public int getSensorPM10Value() {
        int result = -1;
        try {
            // -1 on failure.
            result = XbhAidlApi.getInstance().getSystemInterface().getSensorPM10Value();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【环境监测】 TVOC */
    public int getSensorTVOCValue() {
        int result = -1;
        try {
            // -1 on failure.
            result = XbhAidlApi.getInstance().getSystemInterface().getSensorTVOCValue();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【环境监测】 CO2 */
    public int getSensorCO2Value() {
        int result = -1;
        try {
            // -1 on failure.
            result = XbhAidlApi.getInstance().getSystemInterface().getSensorCO2Value();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【传感器监测】 Distance 的值 */
    public float getSensorDistanceEValue() {
        // -1.0f marks a failed call for the three distance getters.
        float result = -1.0f;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().getSensorDistanceEValue();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【传感器监测】 Distance2 的值 */
    public float getSensorDistance2EValue() {
        // -1.0f when the binder call throws.
        float result = -1.0f;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().getSensorDistance2EValue();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【传感器监测】 Distance3 的值 */
    public float getSensorDistance3EValue() {
        // -1.0f when the binder call throws.
        float result = -1.0f;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().getSensorDistance3EValue();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取自动唤醒开关设置 */
    public int getAutoWakeUpSwStatus() {
        int result = -1;
        try {
            // -1 marks a failed call.
            result = XbhAidlApi.getInstance().getSystemInterface().getAutoWakeUpSwStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置自动唤醒开关
     *
     * @param status 开关状态
     */
    public boolean setAutoWakeUpSwStatus(int status) {
        boolean result = false;
        try {
            // The status is passed through unchanged.
            result = XbhAidlApi.getInstance().getSystemInterface().setAutoWakeUpSwStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 【负氧离子】 设置负氧离子开关
     *
     * @param enable true 打开，false 关闭
     */
    public boolean setAirIonizerEnable(boolean enable) {
        boolean result = false;
        try {
            // false covers refusal and a RemoteException.
            result = XbhAidlApi.getInstance().getSystemInterface().setAirIonizerEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【负氧离子】 获取负氧离子开关状态 */
    public boolean getAirIonizerEnable() {
        boolean result = false;
        try {
            // A failed call reads as the ionizer off.
            result = XbhAidlApi.getInstance().getSystemInterface().getAirIonizerEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 【负氧离子】 设置负氧离子模式
     *
     * @param mode 模式
     */
    public boolean setAirIonizerMode(int mode) {
        boolean result = false;
        try {
            // The mode number is passed through unchanged.
            result = XbhAidlApi.getInstance().getSystemInterface().setAirIonizerMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 【负氧离子】 获取负氧离子模式 */
    public int getAirIonizerMode() {
        int result = -1;
        try {
            // -1 marks a failed call.
            result = XbhAidlApi.getInstance().getSystemInterface().getAirIonizerMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取 Codec 版本信息 */
    public String getCodecVer(int type) {
        String result = null;
        try {
            // The type selects which codec is queried; null on failure.
            result = XbhAidlApi.getInstance().getSystemInterface().getCodecVer(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取项目 id 版本 */
    public String getProjectIDVersion() {
        String result = null;
        try {
            // null when the binder call throws.
            result = XbhAidlApi.getInstance().getSystemInterface().getProjectIDVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取源端触摸开关 */
    public boolean getSourceTouchState() {
        boolean result = false;
        try {
            // The fixed first argument 1 is the same one setSourceTouchState passes, so the getter
            // reads the target the setter writes.
            result = XbhAidlApi.getInstance().getSystemInterface().getSourceTouchState(1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 设置源端触摸 */
    public boolean setSourceTouchState(boolean state) {
        boolean result = false;
        try {
            // Uses the same fixed first argument as getSourceTouchState.
            result = XbhAidlApi.getInstance().getSystemInterface().setSourceTouchState(1, state);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 挂载 usb 设备
     *
     * @param devicePath usb设备
     * @return true 成功，false 失败
     */
    public boolean mountUsb(String devicePath) {
        try {
            // Any return from the service is ignored; true only means the remote call did not
            // throw a RemoteException.
            XbhAidlApi.getInstance().getSystemInterface().mountUsb(devicePath);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取灭屏状态
     *
     * @return 灭屏状态
     */
    public int getScreenBlankStatus() {
        try {
            // powerOff compares this value with 2 and with SOFTNESS to choose between blanking and
            // a real shutdown.
            return XbhAidlApi.getInstance().getSystemInterface().getScreenBlankStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // A failed call returns BRIGHTNESS (0), which powerOff treats as the non-SOFTNESS case.
        return SystemHelper.BRIGHTNESS;
    }

    /**
     * 设置 emmc 环境变量
     *
     * @param keyName 键名称
     * @param keyData 值
     * @return true 成功，false 失败
     */
    public boolean setEmmcEnv(String keyName, String keyData) {
        boolean result = false;
        try {
            // Key and value are forwarded unchanged; setSerialNum writes first_SN through this
            // method.
            result = XbhAidlApi.getInstance().getSystemInterface().setEmmcEnv(keyName, keyData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取 EMMC 环境变量
     *
     * @param keyName 健名称
     * @return EMMC数据
     */
    public String getEmmcEnv(String keyName) {
        String result = null;
        try {
            // null when the binder call throws; setSerialNum treats that null as an empty
            // variable.
            result = XbhAidlApi.getInstance().getSystemInterface().getEmmcEnv(keyName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置 WoR 控制
     *
     * @param status 状态
     * @return true 成功，false 失败
     */
    public boolean setWoRCtl(boolean status) {
        boolean result = false;
        try {
            // Catches every Exception, unlike getWoRCtl, which only catches RemoteException.
            result = XbhAidlApi.getInstance().getSystemInterface().setWoRCtl(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 获取 WoR 控制状态 */
    public boolean getWoRCtl() {
        boolean result = false;
        try {
            // A failed call reads as WoR off.
            result = XbhAidlApi.getInstance().getSystemInterface().getWoRCtl();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置项目 Id
     *
     * @param projectId 项目id
     * @return true 成功，false 失败
     */
    public boolean setProjectId(String projectId) {
        boolean result = false;
        try {
            // The id is forwarded unchanged; getProjectId maps some stored values to a default.
            result = XbhAidlApi.getInstance().getSystemInterface().setProjectId(projectId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取项目 Id
     *
     * @return 项目 ID
     */
    public String getProjectId() {
        String projectId = null;
        try {
            projectId = XbhAidlApi.getInstance().getSystemInterface().getProjectId();
            // Empty, null or "1" are replaced by "43". Example: a stored "1" returns "43", while
            // "27" is returned as is; on a RemoteException the replacement is skipped and null is
            // returned.
            if (TextUtils.isEmpty(projectId) || projectId.equals("1")) {
                projectId = "43";//未设置时使用默认项目 Id
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return projectId;
    }

    /**
     * 获取硬件老化时长
     *
     * @return 硬件老化时间
     */
    public String getHXAgingTimer() {
        String value = null;
        try {
            // The property default "0" is used when it is unset; null is returned only when the
            // binder call throws.
            value = XbhAidlApi.getInstance().getDatabaseInterface().getSystemProperties(FACTORY_AGING_TIMER, "0");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 热电视----显示图片
     * @param setImage 图片
     */
    public void startShowInternalImage(int setImage) {
        try {
            // Manager call whose exceptions are printed and swallowed; the factory wrappers below
            // follow the same pattern unless noted.
            HisenseManager.getInstance().startShowInternalImage(setImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----关闭图片 */
    public void stoptShowInternalImage() {
        try {
            // Any exception is printed and swallowed.
            HisenseManager.getInstance().stoptShowInternalImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----设置图片模式 */
    public void setInternalImagepattern(int pattern) {
        try {
            // The pattern number is passed through unchanged.
            HisenseManager.getInstance().setInternalImagepattern(pattern);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----设置进入工厂UI模式U=1,M=0 */
    public void setToFacUiState(int state) {
        try {
            // Expects TO_FAC_UI_M or TO_FAC_UI_U, though any int is forwarded.
            HisenseManager.getInstance().setToFacUiState(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----获取进入工厂UI模式 */
    public int getToFacUiState() {

        try {
            // Any exception returns 0, equal to TO_FAC_UI_M.
            return HisenseManager.getInstance().getToFacUiState();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** 热电视----设置工厂状态 */
    public void setFactoryState(int factoryState) {
        try {
            // Expects USER_STATE or FACTORY_STATE, though any int is forwarded.
            HisenseManager.getInstance().setFactoryState(factoryState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----获取工厂状态 */
    public int getFactoryState() {
        try {
            // Any exception returns 0, equal to FACTORY_STATE, so a failed read looks like factory
            // mode.
            return HisenseManager.getInstance().getFactoryState();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** 热电视----设置工厂 MAC Address */
    public void setFactoryMac()  {

        try {
            // Takes no argument; the manager decides what is written.
            HisenseManager.getInstance().setFactoryMac();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----设置FactoryHdcp22 */
    public void setFactoryHdcp22() {
        try {
            // No result; failures are only printed.
            HisenseManager.getInstance().setFactoryHdcp22();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----设置FactoryHdcp14 */
    public void setFactoryHdcp14() {
        try {
            // No result; failures are only printed.
            HisenseManager.getInstance().setFactoryHdcp14();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----设置工厂 country */
    public  void setFactoryCountry() {
        try {
            // Takes no argument; compare setFactoryCountryEnv, which passes a country string.
            HisenseManager.getInstance().setFactoryCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----设置Factory env country */
    public void setFactoryCountryEnv(String country) {
        try {
            // The country string is forwarded unchanged.
            HisenseManager.getInstance().setFactoryCountryEnv(country);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----获取Factory env country */
    public  String getFactoryCountry() {
        try {
            // An empty string marks any exception.
            return HisenseManager.getInstance().getFactoryCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** 热电视----屏幕检测 */
    public void setScreenCheck(int barcode) {
        try {
            // The barcode value is passed through unchanged.
            HisenseManager.getInstance().setScreenCheck(barcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----清除 mother block */
    public void clearMotherBlock() {
        try {
            // Failures are printed and swallowed.
            HisenseManager.getInstance().clearMotherBlock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----初始化工程模式 */
    public void startFactoryState() {
        try {
            // Pairs with stopFactoryState; failures are only printed.
            HisenseManager.getInstance().startFactoryState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----退出工程模式 */
    public void stopFactoryState() {
        try {
            // Failures are printed and swallowed.
            HisenseManager.getInstance().stopFactoryState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----获取节能模式 */
    public int getEnergySavingMode() {
        try {
            // 0 is returned both for a failed call and for whatever mode the manager numbers 0.
            return HisenseManager.getInstance().getEnergySavingMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** 热电视----设置节能模式 */
    public void setEnergySavingMode(int energySavingMode) {
        // The mode number is forwarded unchanged.
        try {
            HisenseManager.getInstance().setEnergySavingMode(energySavingMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----打开老化模式 */
    public void startAgingMode() {
        try {
            // Pairs with stopAgingMode; getAgingModeState reads the result.
            HisenseManager.getInstance().startAgingMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----关闭老化模式 */
    public void stopAgingMode() {
        try {
            // Failures are printed and swallowed.
            HisenseManager.getInstance().stopAgingMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----获取老化模式状态 */
    public int getAgingModeState() {
        try {
            // Any exception returns 0.
            return HisenseManager.getInstance().getAgingModeState();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 热电视----显示雪花测试图片
     *  true     打开雪花显示
     *  false    关闭雪花显示
     */
    public void showSnowPattern(boolean show) {
        // No catch here, so a manager exception propagates to the caller.
        HisenseManager.getInstance().showSnowPattern(show);
    }

    /** 热电视----返回运行时间 */
    public int getUsageTime() {
        // No catch, so a manager exception propagates instead of giving a sentinel.
        return HisenseManager.getInstance().getUsageTime();
    }

    /** 热电视----设置运行时间 */
    public void setUsageTime(int useTime) {
        try {
            // The time value is forwarded unchanged.
            HisenseManager.getInstance().setUsageTime(useTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----返回Factory Language env */
    public  String getFactoryLanguage () {
        try {
            // An empty string marks any exception.
            return HisenseManager.getInstance().getFactoryLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /** 热电视----设置Factory language env */
    public  void setFactoryLanguageEnv(String language) {
        try {
            // The language string is forwarded unchanged.
            HisenseManager.getInstance().setFactoryLanguageEnv(language);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----设置工厂语言 */
    public void setFactoryLanguage() {
        try {
            // Takes no argument; compare setFactoryLanguageEnv, which passes a language string.
            HisenseManager.getInstance().setFactoryLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----设置出厂标志位 */
    public  void setFactoryResetState(int resetState) {
        // No catch; exceptions from the manager propagate.
        HisenseManager.getInstance().setFactoryResetState(resetState);
    }

    /** 获取出厂标志位 */
    public int getFactoryResetState() {
        // No catch; exceptions from the manager propagate.
        return HisenseManager.getInstance().getFactoryResetState();
    }

    /**
     * 热电视----设置Timezone
     *
     */
    public void setTimeZone(String timeZone) {
        try {
            // The zone string is forwarded unchanged; failures are only printed.
            HisenseManager.getInstance().setTimeZone(timeZone);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 通过反射更新系统语言 */
    public void updateSystemLanguage(Locale locale) {
        try {
            // Both hidden framework classes are looked up by name, so a platform without them
            // throws ClassNotFoundException, which the catch below prints.
            Class<?> mIActivityManager = Class.forName("android.app.IActivityManager");
            Class<?> mActivityManagerNative = Class.forName("android.app.ActivityManagerNative");

            Method mDefaultMethod = mActivityManagerNative.getDeclaredMethod("getDefault");
            // getDefault is static, so Method.invoke ignores the receiver passed here and returns
            // the activity manager instance.
            Object mIActivityManagerObj = mDefaultMethod.invoke(mActivityManagerNative);

            Method mConfiguration = mIActivityManager.getDeclaredMethod("getConfiguration");
            // The current global configuration is fetched first so that only the locale changes
            // and the other fields are kept.
            Configuration config = (Configuration) mConfiguration.invoke(mIActivityManagerObj);

            config.setLocale(locale);
            Class<?> clzConfig = Class.forName("android.content.res.Configuration");
            // userSetLocale is read through getField, which finds public fields only; any
            // reflection failure falls to the catch.
            java.lang.reflect.Field userSetLocale = clzConfig.getField("userSetLocale");
            userSetLocale.set(config, true);

            Method updatePersistentConfiguration = mIActivityManager
                    .getDeclaredMethod("updatePersistentConfiguration", Configuration.class);
            // Applying the configuration through updatePersistentConfiguration keeps the locale
            // beyond the current process.
            updatePersistentConfiguration.invoke(mIActivityManagerObj, config);
            // Tells the backup service that the settings provider's data changed, so the new
            // locale is included in the next backup.
            BackupManager.dataChanged("com.android.providers.settings");
        } catch (Exception e) {
            // Any failure in the reflection chain is printed and swallowed; callers get no result.
            e.printStackTrace();
        }
    }

    /** 获取 TCON 类型 */
    public int getTconType() {
        // Starts at TCON_TYPE_MAX, which remains if the manager throws.
        int result = TCON_TYPE_MAX;
        try {
            result = HisenseManager.getInstance().getTconType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The preset three-element zero array is returned only if the manager throws; otherwise the
     * manager's array, whatever its length, replaces it.
     */
    public int[] getTconDevAddr(int settingSourceId) {
        int[] result = new int[3];
        try {
            result = HisenseManager.getInstance().getTconDevAddr(settingSourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 热电视----读取Vcom值 */
    public int getVcomValue() {
        int result = 0;
        try {
            // Reads through the picture interface; 0 is returned on any exception.
            result = XbhAidlApi.getInstance().getPicInterface().getVcomvalue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 热电视----设置vcom */
    public boolean setVcomvalue(int value) {
        int result;
        try {
            // Any exception returns false at once.
            result = XbhAidlApi.getInstance().getPicInterface().setVcomvalue(value);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Only a remote result of exactly 1 counts as success; 0, 2 or -1 all give false.
        return result == 1;
    }

    /** 热电视----显示 Vcom 界面 */
    public void showVcomView (boolean show) {
        try {
            // Failures are printed and swallowed.
            HisenseManager.getInstance().showVcomView(show);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /** 热电视----processF6saveVcom */
    public void processF6saveVcom () {
        try {
            // Calls the picture interface's VcomContorl; failures are only printed.
            XbhAidlApi.getInstance().getPicInterface().VcomContorl();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视----获取自定义Model Name */
    public String getCustomModelName() {
        String result = "";
        try {
            // Appends a fixed suffix to the project id. Example: with no stored id getProjectId
            // gives "43", so the result is "43DM66D".
            result = getProjectId() + "" + "DM66D";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 热电视----获取自定义Factory Version */
    public String getCustomFactoryVersion() {
        String result = "";
        try {
            // Joins model name, build version and the first 8 characters of the build time with
            // dots. Example: "43DM66D", "V1" and "ABCDEFGHIJ" give "43DM66D.V1.ABCDEFGH"; a null
            // or shorter build time throws inside the try and the result stays an empty string.
            result = getCustomModelName() + "." + getCurrentBuildVersion() + "."
                    + getCurrentBuildTime().substring(0, 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 热电视独有，设置延迟开机使能 */
    public boolean setPowerOnDelayEnable(boolean enable) {
        // No catch; manager exceptions propagate.
        boolean result = HisenseManager.getInstance().setPowerOnDelayEnable(enable);
        return result;
    }

    /** 热电视独有，获取延迟开机使能状态 */
    public boolean getPowerOnDelayEnable() {
        // No catch; manager exceptions propagate.
        boolean result = HisenseManager.getInstance().getPowerOnDelayEnable();
        return result;
    }

    /** 热电视独有，设置延迟开机时间 */
    public boolean setPowerOnDelay(int time) {
        // The delay is forwarded unchanged; no catch.
        boolean result = HisenseManager.getInstance().setPowerOnDelay(time);
        return result;
    }

    /** 热电视独有，获取延迟开机时间 */
    public int getPowerOnDelay() {
        // No catch; manager exceptions propagate.
        int result = HisenseManager.getInstance().getPowerOnDelay();
        return result;
    }

    /** 热电视独有，设置假关机状态 */
    public void setFakePowerOff(boolean enable) {
        // Changes how powerOff behaves: while enabled, powerOff blanks the screen instead of
        // shutting down.
        HisenseManager.getInstance().setFakePowerOff(enable);
    }

    /** 热电视独有，获取假关机状态 */
    public boolean getFakePowerOff() {
        // Read by powerOff to choose between blanking and a real shutdown; no catch, so an
        // exception here propagates out of powerOff.
        boolean result = HisenseManager.getInstance().getFakePowerOff();
        return result;
    }

    /** 热电视独有，设置统一log开关 */
    public void setLogEnable(boolean enable){
        try {
            // Goes to the system interface, not the manager; failures are only printed.
            XbhAidlApi.getInstance().getSystemInterface().setLogEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 热电视独有，获取统一log开关状态 */
    public boolean getLogEnable(){
        boolean result = false;
        try {
            // A failed call reads as logging off.
            result = XbhAidlApi.getInstance().getSystemInterface().getLogEnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置开启屏保时间
     */
    public void setDreamStartTime(long time) {
        try {
            // The time value is forwarded unchanged; failures are only printed.
            HisenseManager.getInstance().setDreamStartTime(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取开启屏保时间
     */
    public long getDreamStartTime()  {
        long time = 0;
        try {
            // 0 on any exception.
            time = HisenseManager.getInstance().getDreamStartTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * 获取屏保开启状态
     */
    public boolean getDreamControlEnable() {
        boolean ret = false;
        try {
            // Any exception reads as disabled.
            ret = HisenseManager.getInstance().getDreamControlEnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 屏保控制开关，true开启，false关闭
     */
    public boolean  setDreamControlEnable(boolean enable) {
        boolean ret = false;
        try {
            // Any exception becomes false.
            ret = HisenseManager.getInstance().setDreamControlEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取屏保路径
     */
    public String getDreamPath()  {
        String path = null;
        try {
            // null on any exception.
            path = HisenseManager.getInstance().getDreamPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * 设置屏保路径
     */
    public void setDreamPath(String path)   {
        try {
            // The path is forwarded unchanged; failures are only printed.
            HisenseManager.getInstance().setDreamPath(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取屏保类型
     */
    public int getDreamType()  {
        int type = 0;
        try {
            // 0 on any exception.
            type = HisenseManager.getInstance().getDreamType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * 设置屏保类型
     */
    public void setDreamType(int type)   {
        try {
            // The type number is forwarded unchanged.
            HisenseManager.getInstance().setDreamType(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取数据库无信号图片路径
     */
    public  String getNoSignalPicPath()  {
        String path = null;
        try {
            // null on any exception.
            path = HisenseManager.getInstance().getNoSignalPicPath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * 设置自定义无信号图片路径
     */
    public boolean setNoSignalPicPath(String path)   {
        try {
             // Any exception becomes false.
             return HisenseManager.getInstance().setNoSignalPicPath(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 获取数据库无信号图片类型 */
    public int getNoSignalPicType()  {
        int type = 0;
        try {
             // 0 on any exception.
             type = HisenseManager.getInstance().getNoSignalPicType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * 设置自定义无信号图片类型
     */
    public boolean setNoSignalPicType(int type)   {
        try {
             // Any exception becomes false.
             return HisenseManager.getInstance().setNoSignalPicType(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置温度保护的第一次保护标志位
     */
    public void setFirstTempProtectFlag(boolean flag)  {
        try {
             // The three temperature-protection flags each have their own setter and getter;
             // failures in the setters are only printed.
             HisenseManager.getInstance().setFirstTempProtectFlag(flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 获取温度保护的第一次保护标志位 */
    public boolean getFirstTempProtectFlag() {
        boolean flag = false;
        try {
            // Any exception reads as false.
            flag = HisenseManager.getInstance().getFirstTempProtectFlag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /** 设置温度保护的第二次保护标志位 */
    public void setSecondTempProtectFlag(boolean flag) {
        try {
             // Failures are printed and swallowed.
             HisenseManager.getInstance().setSecondTempProtectFlag(flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 获取温度保护的第二次保护标志位 */
    public boolean getSecondTempProtectFlag()  {
        boolean flag = false;
        try {
            // Any exception reads as false.
            flag = HisenseManager.getInstance().getSecondTempProtectFlag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /** 设置温度保护的第三次保护标志位 */
    public void setThirdTempProtectFlag(boolean flag) {
        try {
             // Failures are printed and swallowed.
             HisenseManager.getInstance().setThirdTempProtectFlag(flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 获取温度保护的第三次保护标志位 */
    public boolean getThirdTempProtectFlag()  {
        boolean flag = false;
        try {
            // Any exception reads as false.
            flag = HisenseManager.getInstance().getThirdTempProtectFlag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 自动导出log
     *
     * @param path 导出log路径
     * @param isJustShot 是否仅截图
     */
    public void autoExportLog(String path, boolean isJustShot){
        try {
            // Path and flag go to the service unchanged; no result, so a failed call is only
            // printed.
            XbhAidlApi.getInstance().getSystemInterface().autoExportLog(path, isJustShot);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取HdrType
     *
     * @return hdr类型
     */
    public int getHDRType(){
        try {
            // 0 is returned on a RemoteException.
            return XbhAidlApi.getInstance().getSystemInterface().getHDRType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 设置无操作待机时间
     *
     * @param time 待机时间
     */
    public boolean setNoOpreationStandbyTime(int time){
        try {
            // Any exception becomes false.
            return HisenseManager.getInstance().setNoOpreationStandbyTime(time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /** 获取无操作待机时间 */
    public int getNoOpreationStandbyTime(){
        int time = 0;
        try {
            // 0 on any exception.
            time = HisenseManager.getInstance().getNoOpreationStandbyTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Catches every Exception; false covers refusal and any failure.
     */
    public boolean setWowStatus(boolean status){
        boolean result = false;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().setWowStatus(status);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Any exception reads as false.
     */
    public boolean getWowStatus(){
        boolean result = false;
        try {
            result = XbhAidlApi.getInstance().getSystemInterface().getWowStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean setCustomIRRemoteControllerLockStatus(int status) {
        try {
            // Logs the requested status before the remote call, so the log line appears even if
            // the call then throws.
            PlatformLogUtil.d(TAG,"setCustomIRRemoteControllerLockStatus " + "status=" + status);
            return XbhAidlApi.getInstance().getSystemInterface().setCustomIRRemoteControllerLockStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 0 is returned on a RemoteException.
     */
    public int getCustomIRRemoteControllerLockStatus() {
        try {
            return XbhAidlApi.getInstance().getSystemInterface().getCustomIRRemoteControllerLockStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Logs the status, then forwards it; no result is returned.
     */
    public void setIRRemoteControllerLockStatus(boolean status) {
        try {
            PlatformLogUtil.d(TAG,"setIRRemoteControllerLockStatus " + "=" + status );
            XbhAidlApi.getInstance().getSystemInterface().setIRRemoteControllerLockStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean getIRRemoteControllerLockStatus() {
        try {
            // The logged value and the returned value come from two separate remote calls.
            PlatformLogUtil.d(TAG,"getIRRemoteControllerLockStatus " + "="
                    + XbhAidlApi.getInstance().getSystemInterface().getIRRemoteControllerLockStatus() );
            return XbhAidlApi.getInstance().getSystemInterface().getIRRemoteControllerLockStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Logs the status, then forwards it to the once-only lock setter.
     */
    public void setOnceIRRemoteControllerLockStatus(boolean status) {
        try {
            PlatformLogUtil.d(TAG,"setOnceIRRemoteControllerLockStatus " + "=" + status );
            XbhAidlApi.getInstance().getSystemInterface().setOnceIRRemoteControllerLockStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean getOnceIRRemoteControllerLockStatus() {
        try {
            // As with getIRRemoteControllerLockStatus, logging and returning make two separate
            // remote calls.
            PlatformLogUtil.d(TAG,"getOnceIRRemoteControllerLockStatus " + "="
                    + XbhAidlApi.getInstance().getSystemInterface().getOnceIRRemoteControllerLockStatus() );
            return XbhAidlApi.getInstance().getSystemInterface().getOnceIRRemoteControllerLockStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The remaining lock methods forward to the system interface and only print a RemoteException.
     */
    public void setKeyPadControllerLockStatus(boolean status) {
        try {
            XbhAidlApi.getInstance().getSystemInterface().setKeyPadControllerLockStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed call reads as unlocked.
     */
    public boolean getKeyPadControllerLockStatus() {
        try {
            return XbhAidlApi.getInstance().getSystemInterface().getKeyPadControllerLockStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Failures are only printed.
     */
    public void setOnceKeyPadControllerLockStatus(boolean status) {
        try {
            XbhAidlApi.getInstance().getSystemInterface().setOnceKeyPadControllerLockStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed call reads as false.
     */
    public boolean getOnceKeyPadControllerLockStatus() {
        try {
            return XbhAidlApi.getInstance().getSystemInterface().getOnceKeyPadControllerLockStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Failures are only printed.
     */
    public void setMenuLockStatus(boolean status) {
        try {
            XbhAidlApi.getInstance().getSystemInterface().setMenuLockStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed call reads as unlocked.
     */
    public boolean getMenuLockStatus() {
        try {
            return XbhAidlApi.getInstance().getSystemInterface().getMenuLockStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A failed call reads as false.
     */
    public boolean getOnceMenuLockStatus() {
        try {
            return XbhAidlApi.getInstance().getSystemInterface().getOnceMenuLockStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Failures are only printed.
     */
    public void setOnceMenuLockStatus(boolean status) {
        try {
            XbhAidlApi.getInstance().getSystemInterface().setOnceMenuLockStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are only printed.
     */
    public void setMultiScreenLockStatus(boolean status) {
        try {
            XbhAidlApi.getInstance().getSystemInterface().setMultiScreenLockStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed call reads as unlocked.
     */
    public boolean getMultiScreenLockStatus() {
        try {
            return XbhAidlApi.getInstance().getSystemInterface().getMultiScreenLockStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Failures are only printed.
     */
    public void setOnceMultiScreenLockStatus(boolean status) {
        try {
            XbhAidlApi.getInstance().getSystemInterface().setOnceMultiScreenLockStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed call reads as false.
     */
    public boolean getOnceMultiScreenLockStatus() {
        try {
            return XbhAidlApi.getInstance().getSystemInterface().getOnceMultiScreenLockStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Failures are only printed.
     */
    public void setOnceUsbEnable(boolean status) {
        try {
            XbhAidlApi.getInstance().getSystemInterface().setOnceUsbEnable(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed call reads as false.
     */
    public boolean getOnceUsbEnable() {
        try {
            return XbhAidlApi.getInstance().getSystemInterface().getOnceUsbEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The password string is forwarded unchanged; false on refusal or a RemoteException.
     */
    public boolean setPermissionLockPassword(String pwd) {
        try {
            return XbhAidlApi.getInstance().getSystemInterface().setPermissionLockPassword(pwd);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On a RemoteException the fixed string "0000" is returned instead of null.
     */
    public String getPermissionLockPassword() {
        try {
            return XbhAidlApi.getInstance().getSystemInterface().getPermissionLockPassword();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "0000";
    }

    /**
     * All five values go to the manager unchanged; no range check here on hour, minute or second,
     * and any exception becomes false.
     */
    public boolean setTimedSwitch(boolean enable, boolean autoPowerOff, int hour, int minute, int second) {
        try {
            return HisenseManager.getInstance().setTimedSwitch(enable,autoPowerOff,hour,minute,second);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * No catch; manager exceptions propagate to the caller.
     */
    public boolean setCA(String caString) {
        return HisenseManager.getInstance().setCA(caString);
    }

    /**
     * No catch; manager exceptions propagate to the caller.
     */
    public String getCA() {
        return HisenseManager.getInstance().getCA();
    }

}
