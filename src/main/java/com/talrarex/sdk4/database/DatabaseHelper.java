/*
 * Wraps the database interface of the XbhAidlApi singleton for three jobs: typed reads and writes
 * of provider entries, reading and writing system properties, and change notification. Typed
 * getters return the caller's default after a RemoteException, and setters return false. Provider
 * entries are keyed by an enum constant's name() or by a raw string. Notification uses one shared
 * IConfigListener stub plus a map from entry name to local listeners. The stub is registered with
 * the service when a name gets its first listener and unregistered when its last one leaves, and
 * each callback fans out to that name's list. Enum-based property calls first turn the constant
 * into a property key through a fixed switch.
 */
package com.talrarex.sdk4.database;

import android.os.RemoteException;
import android.text.TextUtils;

import com.talrarex.middleware.sdkprovider.contentprovider.EnumBooleanProvider;
import com.talrarex.middleware.sdkprovider.contentprovider.EnumFloatProvider;
import com.talrarex.middleware.sdkprovider.contentprovider.EnumIntegerProvider;
import com.talrarex.middleware.sdkprovider.contentprovider.EnumStringProvider;
import com.talrarex.middleware.sdkprovider.systemproperties.EnumProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xbh.platform.aidl.XbhAidlApi;
import xbh.platform.aidl.listener.IConfigListener;

public final class DatabaseHelper {

    private static final String TAG = "XBH-SDK-" + DatabaseHelper.class.getSimpleName();
    
    /************ start for EnumBooleanProvider***********/
    /**
     * 写入布尔类型数据到定制的ContentProvider
     * @return 成功返回true，失败返回false
     */
    public boolean setBooleanDataFromProvider(EnumBooleanProvider provider, boolean data){
        try {
            // The only key sent is the constant's name() string, for example "FOO" for a constant
            // FOO, so renaming a constant changes the key the service receives.
            return XbhAidlApi.getInstance().getDatabaseInterface().setDataFromProviderByBool(provider.name(), data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 从定制的ContentProvider获取布尔类型数据
     * @param defData 默认数据
     */
    public boolean getBooleanDataFromProvider(EnumBooleanProvider provider, boolean defData){
        try {
            // defData is handed to the service and is also what this method returns when the call
            // throws.
            return XbhAidlApi.getInstance().getDatabaseInterface().getDataFromProviderByBool(provider.name(), defData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return defData;
    }
    /************ end for EnumBooleanProvider***********/

    /************ start for EnumFloatProvider***********/
    /**
     * 写入float类型数据到定制的ContentProvider
     * @return 成功返回true，失败返回false
     */
    public boolean setFloatDataFromProvider(EnumFloatProvider provider, float data){
        try {
             // Same key scheme as the boolean setter: the constant's name() is the key, and false
             // means the call threw or the service reported failure.
             return XbhAidlApi.getInstance().getDatabaseInterface().setDataFromProviderByFloat(provider.name(), data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 从定制的ContentProvider获取float类型数据
     * @param defData 默认数据
     */
    public float getFloatDataFromProvider(EnumFloatProvider provider, float defData){
        try {
            // The float default travels to the service unchanged and is returned as-is after a
            // RemoteException.
            return  XbhAidlApi.getInstance().getDatabaseInterface().getDataFromProviderByFloat(provider.name(), defData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return defData;
    }
    /************ end for EnumFloatProvider***********/

    /************ start for EnumIntegerProvider***********/
    /**
     * 写入int类型数据到定制的ContentProvider
     * @return 成功返回true，失败返回false
     */
    public boolean setIntDataFromProvider(EnumIntegerProvider provider, int data){
        try {
            // The int setter sends the constant's name() as its key. setDataFromProviderByInt
            // further down takes a raw string key and reaches the same remote method.
            return XbhAidlApi.getInstance().getDatabaseInterface().setDataFromProviderByInt(provider.name(), data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 从定制的ContentProvider获取int类型数据
     * @param defData 默认数据
     */
    public int getIntDataFromProvider(EnumIntegerProvider provider, int defData){
        try {
            // A constant named "FOO" here and the raw key "FOO" in getDataFromProviderByInt read
            // the same remote entry, because both send only a string.
            return XbhAidlApi.getInstance().getDatabaseInterface().getDataFromProviderByInt(provider.name(), defData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return defData;
    }
    /************ end for EnumIntegerProvider***********/

    /************ start for EnumStringProvider***********/
    /**
     * 写入String类型数据到定制的ContentProvider
     * @return 成功返回true，失败返回false
     */
    public boolean setStringDataFromProvider(EnumStringProvider provider, String data){
        try {
            return  XbhAidlApi.getInstance().getDatabaseInterface().setDataFromProviderByString(provider.name(), data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 从定制的ContentProvider获取String类型数据，默认值为null
     */
    public String getStringDataFromProvider(EnumStringProvider provider){
        try {
           // null is both the service-side default and the fallback after a RemoteException, so
           // callers of this overload must handle a null result.
           return XbhAidlApi.getInstance().getDatabaseInterface().getDataFromProviderByString(provider.name(), null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从定制的ContentProvider获取String类型数据
     * @param defData 默认数据
     */
    public String getStringDataFromProvider(EnumStringProvider provider, String defData){
        try {
            // Unlike the one-argument overload, a failed call yields the caller's own default
            // instead of null.
            return XbhAidlApi.getInstance().getDatabaseInterface().getDataFromProviderByString(provider.name(), defData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return defData;
    }
    /************ end for EnumStringProvider***********/


    // 监听器集合，name：listener
    private Map<String,List<ConfigDataChangeListener>> mListenerMap = new HashMap<>();
    // IConfigListener对象
    private IConfigListener.Stub mConfigListener = new IConfigListener.Stub() {

        // Runs when the service reports a change for an entry name. Only listeners stored under
        // that exact name are notified, in the order they were added, and a name with no list is
        // ignored. For calls from another process, Binder runs these methods on its own thread
        // pool, so listener code runs there and not on the main thread.
        @Override
        public void onBooleanChange(String name, boolean data) throws RemoteException {
            List<ConfigDataChangeListener> listeners = mListenerMap.get(name);
            if(null != listeners && listeners.size() > 0){
                for(ConfigDataChangeListener listener:listeners){
                    listener.onBooleanChange(name, data);
                }
            }
        }

        // Same lookup-and-fan-out as onBooleanChange. data may be whatever string the service
        // sends, including null, and is passed on unchanged.
        @Override
        public void onStringChange(String name, String data) throws RemoteException {
            List<ConfigDataChangeListener> listeners = mListenerMap.get(name);
            if(null != listeners && listeners.size() > 0){
                for(ConfigDataChangeListener listener:listeners){
                    listener.onStringChange(name, data);
                }
            }
        }

        // Float changes reach only listeners stored under the reported name.
        @Override
        public void onFloatChange(String name, float data) throws RemoteException {
            List<ConfigDataChangeListener> listeners = mListenerMap.get(name);
            if(null != listeners && listeners.size() > 0){
                for(ConfigDataChangeListener listener:listeners){
                    listener.onFloatChange(name, data);
                }
            }
        }

        // Int changes reach only listeners stored under the reported name.
        @Override
        public void onIntChange(String name, int data) throws RemoteException {
            List<ConfigDataChangeListener> listeners = mListenerMap.get(name);
            if(null != listeners && listeners.size() > 0){
                for(ConfigDataChangeListener listener:listeners){
                    listener.onIntChange(name, data);
                }
            }
        }
    };

    /**
     * 注册监听器
     * @return 成功返回true，失败返回false
     */
    private boolean registerConfigListener(final String name, final ConfigDataChangeListener listener){
        // A null list means the shared stub is not yet registered for this name, so the stub is
        // registered with the service once per name. Later listeners for the same name are only
        // added locally.
        List<ConfigDataChangeListener> listeners = mListenerMap.get(name);
        try {
            if(null == listeners){
                // The remote registration happens before the list is put into the map. If it
                // throws, nothing is stored, false is returned, and the next call for this name
                // tries the service again.
                XbhAidlApi.getInstance().getDatabaseInterface().registerConfigListener(name, mConfigListener);
                listeners = new ArrayList<ConfigDataChangeListener>();
                mListenerMap.put(name, listeners);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        // contains compares with equals, so registering the same listener twice keeps one copy and
        // it is notified once per change.
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }

        // Also true when the listener was already present and nothing changed.
        return true;
    }

    /**
     * 移除监听器
     * @return 总是返回true
     */
    private boolean unRegisterConfigListener(final String name, final ConfigDataChangeListener listener){
        // Listeners are removed locally first. The service is contacted only when the last
        // listener for the name is gone.
        List<ConfigDataChangeListener> listeners = mListenerMap.get(name);
        if(null != listeners){
            // remove uses equals. A listener that was never added leaves the list unchanged, and a
            // non-empty list keeps the stub registered.
            listeners.remove(listener);
            if(listeners.size() == 0){
                try {
                    // Unregisters the shared stub for this name only; stub registrations for other
                    // names stay active.
                    XbhAidlApi.getInstance().getDatabaseInterface().unRegisterConfigListener(name, mConfigListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The map entry is dropped even if the remote unregister threw. A later register
                // for this name therefore finds no list and calls the service's
                // registerConfigListener again.
                mListenerMap.remove(name);
            }
        }
        // An unknown name falls through to here without any remote call.
        return true;
    }

    /**************  start for 注册监听器 ***********/
    public boolean registerConfigListener(EnumBooleanProvider provider, final ConfigDataChangeListener listener){
        // Every typed overload reduces its constant to name() and shares one listener map and one
        // stub with the other enum types.
        return registerConfigListener(provider.name(), listener);
    }

    public boolean registerConfigListener(EnumFloatProvider provider, final ConfigDataChangeListener listener){
        return registerConfigListener(provider.name(), listener);
    }

    public boolean registerConfigListener(EnumIntegerProvider provider, final ConfigDataChangeListener listener){
        return registerConfigListener(provider.name(), listener);
    }

    public boolean registerConfigListener(EnumStringProvider provider, final ConfigDataChangeListener listener){
        return registerConfigListener(provider.name(), listener);
    }
    /**************  end for 注册监听器 ***********/

    /**************  start for 移除监听器 ***********/
    public boolean unRegisterConfigListener(EnumBooleanProvider provider, final ConfigDataChangeListener listener){
        // Mirrors the register overloads: the constant's name() selects the listener list to
        // shrink.
        return unRegisterConfigListener(provider.name(), listener);
    }

    public boolean unRegisterConfigListener(EnumFloatProvider provider, final ConfigDataChangeListener listener){
        return unRegisterConfigListener(provider.name(), listener);
    }

    public boolean unRegisterConfigListener(EnumIntegerProvider provider, final ConfigDataChangeListener listener){
        return unRegisterConfigListener(provider.name(), listener);
    }

    public boolean unRegisterConfigListener(EnumStringProvider provider, final ConfigDataChangeListener listener){
        return unRegisterConfigListener(provider.name(), listener);
    }
    /**************  end for 移除监听器 ***********/

    /************ start for 设置/获取系统属性***********/
    /**
     * 设置系统属性
     * @return 成功返回true，失败返回false
     */
    public boolean setSystemProperties(final String property, final String value){
        try {
            // A plain pass-through: the property key and value go to the service as given, and
            // false comes back after a RemoteException.
            return XbhAidlApi.getInstance().getDatabaseInterface().setSystemProperties(property, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取系统属性
     * @return 成功返回属性对应的值，否则返回defValue
     */
    public String getStringSystemProperties(final String property, final String defValue){
        try {
            return XbhAidlApi.getInstance().getDatabaseInterface().getSystemProperties(property, defValue);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    public String getStringSystemProperties(final String property){
        // With null as the default, a failed call and a null answer from the service both reach
        // the caller as null.
        String defValue = null;
        try {
            return XbhAidlApi.getInstance().getDatabaseInterface().getSystemProperties(property, defValue);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    public int getIntSystemProperties(final String property,  final int defValue){
        // 以String类型读取系统属性后转换为int
        try {
            // The default is sent as text and parsed back. For example, a default of 5 is sent as
            // "5", and if the service answers with that default the result is 5 again. After a
            // RemoteException, defValue is returned without parsing.
            return  Integer.parseInt(XbhAidlApi.getInstance().getDatabaseInterface().getSystemProperties(property, String.valueOf(defValue)));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    public long getLongSystemProperties(final String property,  final long defValue){
        // 以String类型读取系统属性后转换为long
        try {
            // Same scheme for long: a default of 3000 travels as "3000" and parses back to 3000.
            return Long.parseLong(XbhAidlApi.getInstance().getDatabaseInterface().getSystemProperties(property, String.valueOf(defValue)));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    public boolean getBooleanSystemProperties(final String property,  final boolean defValue){
        // 以String类型读取系统属性后转换为boolean
        try {
            // Boolean.parseBoolean is true only for "true" in any letter case. A stored "1" or
            // "yes" reads as false whatever defValue is.
            return Boolean.parseBoolean(XbhAidlApi.getInstance().getDatabaseInterface().getSystemProperties(property, String.valueOf(defValue)));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return defValue;
    }
    /************ end for 设置/获取系统属性***********/

    /************ start for EnumProperties***********/
    public boolean setStringSystemProperties(final EnumProperties type, final String value){
        // An empty key means the constant has no case in getPropKeyByEnum. The method returns
        // false without contacting the service.
        String prop = getPropKeyByEnum(type);
        if(TextUtils.isEmpty(prop)){
            return false;
        }
        return setSystemProperties(prop, value);
    }

    public String getStringSystemProperties(final EnumProperties type, final String defValue){
        String prop = getPropKeyByEnum(type);
        if(TextUtils.isEmpty(prop)){
            // For a constant without a key this returns null, not defValue, and the service is not
            // contacted.
            return null;
        }
        return getStringSystemProperties(prop, defValue);
    }

    /**
     * 获取系统参数名称
     * @return 返回对应系统参数名称字符串，如果没有参数符合则返回空字符串
     */
    private String getPropKeyByEnum(EnumProperties type){
        String propString = "";
        // Maps each listed constant to a fixed property key string. The keys sent to the service
        // are exactly the strings below, so editing one changes which property is read or written.
        switch (type) {
            case RO_PRODUCT_DEF_AP_NAME:
                propString = "ro.product.def.ap_name";
                break;
            case RO_PRODUCT_DEF_AP_PASSWORD:
                propString = "ro.product.def.ap_password";
                break;
            case RO_PRODUCT_CUSTOMER_CODE:
                propString = "ro.product.customer.ver";
                break;
            case RO_PRODUCT_OTA_SERVER:
                propString = "ro.product.ota.server";
                break;
            case RO_PRODUCT_CHIP_TYPE:
                propString = "ro.product.chip.type";
                break;
            case RO_BACKLIGHT_AUTO_UI_ENABLE:
                propString = "ro.backlight.auto.ui.enable";
                break;
            case RO_LANGO_SOURCE_HDMI4:
                propString = "ro.lango.SOURCE_HDMI4";
                break;
            case RO_PRODUCT_BOARD_TYPE:
                propString = "ro.product.board.type";
                break;
            case RO_NAVITIMER_ALARM_SOUND:
                propString = "ro.navitimer.alarm.sound";
                break;
            case SYS_OTA_BOOT_FIRST:
                propString = "sys.ota.boot.first";
                break;
            case SYS_KEY_LOCK_MODE:
                propString = "sys.key.lock.mode";
                break;
            case SYS_HOTKEY_INTERCEPT:
                propString = "sys.hotkey.intercept";
                break;
            case SYS_USB_SWITCH_STATUS:
                propString = "sys.usb.switch.status";
                break;
            case SYS_DP_RES_STATUS:
                propString = "sys.dp.res.status";
                break;
            case SYS_CONTROLPANEL_RESUME:
                propString = "sys.controlpanel.resume";
                break;
            case SYS_SOURCEMENU_RESUME:
                propString = "sys.sourcemenu.resume";
                break;
            case SYS_POWER_POWERDIALOGSHOW:
                propString = "sys.power.PowerDialogShow";
                break;
            case SYS_XBH_TIMER_TIME:
                propString = "sys.xbh.timer.time";
                break;
            case SYS_CHILDLOCK_CONFIRM_SHOWING:
                propString = "sys.childlock.confirm.showing";
                break;
            case PERSIST_XBH_TWOFINGER_SLEEP:
                propString = "persist.xbh.twofinger.sleep";
                break;
            case PERSIST_STANDBY_ENABLE:
                propString = "persist.standby.enable";
                break;
            case PERSIST_STANDBY_TIMEOUT:
                propString = "persist.standby.timeout";
                break;
            case PERSIST_LOCKSCREEN_TIMEOUT:
                propString = "persist.lockscreen.timeout";
                break;
            case PERSIST_HARDWARE_WAKEUP:
                propString = "persist.hardware.wakeup";
                break;
            case PERSIST_XBH_DATE_FORMAT:
                propString = "persist.xbh.date.format";
                break;
            case PERSIST_XBH_TIME_FORMAT:
                propString = "persist.xbh.time.format";
                break;
            case PERSIST_SYS_AGING_VIDEO:
                propString = "persist.sys.aging.video";
                break;
            case PERSIST_SETUPWIZARD_COMPLETE:
                propString = "persist.setupwizard.complete";
                break;
            case PERSIST_PRODUCT_CHILDLOCK:
                propString = "persist.product.childLock";
                break;
            case PERSIST_PRODUCT_CHILDLOCK_CONFIRM:
                propString = "persist.product.childLock.confirm";
                break;
            case PERSIST_SYS_STANDARD_MODE:
                propString = "persist.sys.standard_mode";
                break;
            case PERSIST_SYS_DISPLAY_4K2K:
                propString = "persist.sys.display.4k2k";
                break;
            case PERSIST_ENABLE_ORIGINAL_HANDWRITING:
                propString = "persist.enable.original.handwriting";
                break;
            case PERSIST_SYS_XBH_ERASER_WIDTH:
                propString = "persist.sys.xbh.eraser_width";
                break;
            case PERSIST_SYS_XBH_ERASER_HEIGHT:
                propString = "persist.sys.xbh.eraser_height";
                break;
            case PERSIST_SYS_XBH_ERASER_FACTOR:
                propString = "persist.sys.xbh.eraser_factor";
                break;
            case PERSIST_SYS_XBH_ERASER_MAX_WID:
                propString = "persist.sys.xbh.eraser_max_wid";
                break;
            case PERSIST_THRESHOLD_SMALL_PENCIL_WIDTH:
                propString = "persist.threshold.small.pencil_width";
                break;
            case PERSIST_THRESHOLD_SMALL_PENCIL_HEIGHT:
                propString = "persist.threshold.small.pencil_height";
                break;
            case PERSIST_THRESHOLD_BIG_PENCIL_WIDTH:
                propString = "persist.threshold.big.pencil_width";
                break;
            case PERSIST_THRESHOLD_BIG_PENCIL_HEIGHT:
                propString = "persist.threshold.big.pencil_height";
                break;
            case PERSIST_SYS_STD_TOUCH_POINT:
                propString = "persist.sys.std_touch.point";
                break;
            case PERSIST_SYS_SIM_TOUCH_POINT:
                propString = "persist.sys.sim_touch.point";
                break;
            case PERSIST_SYS_EVENTDRAW:
                propString = "persist.sys.eventdraw";
                break;
            case PERSIST_SYS_STANDARD_BIG_SMALL_ENABLE:
                propString = "persist.sys.standard.big_small.enable";
                break;
            case PERSIST_SYS_QRCODE_IP:
                propString = "persist.sys.qrcode.ip";
                break;
            case PERSIST_SIMPLE_ERASER_FACTOR:
                propString = "persist.simple.eraser_factor";
                break;
            case PERSIST_SYS_WB_MAX_NUM:
                propString = "persist.sys.wb.max.num";
                break;
            case PERSIST_SYS_WB_SHOW_SIMPLEMODE:
                propString = "persist.sis.wb.show.simplemode";
                break;
            case PERSIST_SYS_LAUNCH_BROWSER:
                propString = "persist.sys.launch.browser";
                break;
            case PERSIST_SYS_LAUNCH_CALCULATOR:
                propString = "persist.sys.launch.calculator";
                break;
            case PERSIST_SYS_LAUNCH_CALENDAR:
                propString = "persist.sys.launch.calendar";
                break;
            case PERSIST_SYS_LAUNCH_GALLERY:
                propString = "persist.sys.launch.gallery";
                break;
            case PERSIST_SUS_LAUNCH_SCREENCAST:
                propString = "persist.sys.launch.screencast";
                break;
            case PERSIST_TIMEOUT_OPS_SHUTDOWN:
                propString = "persist.timeout.ops.shutdown";
                break;
            case PERSIST_TEMPTHRESHOLD_ENABLEFAN:
                propString = "persist.tempThreshold.enableFan";
                break;
            case PERSIST_CONTROLFAN_CHECKCOUNT:
                propString = "persist.controlFan.checkCount";
                break;
            case PERSIST_XBH_WARNING_TEMP:
                propString = "persist.xbh.warning.temp";
                break;
            case PERSIST_XBH_STANDBY_TEMP:
                propString = "persist.xbh.standby.temp";
                break;
            case PERSIST_LAUNCHER_MARQUEE_TYPE:
                propString = "persist.launcher.marquee.type";
                break;
            case PERSIST_SYS_TIMEZONE:
                propString = "persist.sys.timezone";
                break;
            case PERSIST_CUSTOM_OPS_SAVE:
                propString = "persist.custom.ops.save";
                break;
            case PERSIST_CUSTOM_LIGHT_SAVE:
                propString = "persist.custom.light.save";
                break;
            case PERSIST_SYS_POWER_EVENT:
                propString = "persist.sys.power.event";
                break;
            case PERSIST_SYS_MUTE_STATE:
                propString = "persist.sys.mute.state";
                break;
            case PERSIST_SYS_DEFSUBJECT:
                propString = "persist.sys.defsubject";
                break;
            case PERSIST_XBH_APP_LOG_ENABLE:
                propString = "persist.xbh.app_log.enable";
                break;
            case PERSIST_XBH_APP_LOGFILE_ENABLE:
                propString = "persist.xbh.app_logfile.enable";
                break;
            case PERSIST_XBH_APP_CATCH_ENABLE:
                propString = "persist.xbh.app_catch.enable";
                break;
            case PERSIST_SYS_NAVI_AUTOHIDE:
                propString = "persist.sys.navi.autohide";
                break;
            case PERSIST_SYS_NAVI_AUTOHIDEMODEL:
                propString = "persist.sys.navi.autohidemodel";
                break;
            case PERSIST_PRODUCT_SLIDEBARANIMATION:
                propString = "persist.product.slidebarAnimation";
                break;
            case PERSIST_XBH_NAVIGATION_ENABLE:
                propString = "persist.xbh.navigation.enable";
                break;
            case PERSIST_LISTENALONE_STATUS:
                propString = "persist.listenalone.status";
                break;
            case PERSIST_SYS_OFFBLACKBOARDLIGHT:
                propString = "persist.sys.offblackboardlight";
                break;
            case PERSIST_SYS_DISABLETV:
                propString = "persist.sys.disabletv";
                break;
            case PERSIST_XBH_FLOATBALL_ENABLE:
                propString = "persist.xbh.floatball.enable";
                break;
            case PERSIST_SYS_SCREEN_OFFSET_ENABLE:
                propString = "persist.xbh.screenoffset.enable";
                break;
            case PERSIST_SYS_THREE_FINGER_GESTURES:
                propString = "persist.xbh.threefinger.gestures";
                break;
            case PERSIST_SYS_DEFAULT_HOME_SOURCE:
                propString = "persist.xbh.default.homesource";
                break;
            case TEMP_DISABLE_TOUCH_INDUCTION:
                propString = "temp.disable.touch.induction";
                break;
            case SYSTEM_DRAWBOARD_ACTIVITY_ISSHOW:
                propString = "system.drawboard_activity.isshow";
                break;
            case ENABLE_MUTE_BY_OFF_BLACK_BOARD:
                propString = "enableMuteByOffBlackBoard";
                break;
            case AUDIO_VOLUME_SHOW_UI_FLAG:
                propString = "audio.volume.show_ui.flag";
                break;
            // Constants with no case here leave propString empty, which the two callers above
            // treat as "no such property".
            default:
                break;
        }
        return propString;
    }
    /************ end for EnumProperties***********/

    /********* 设置/获取USB驱动启用功能 *********/
    private static final String PERSIST_SYS_ENABLE_USB_DRIVE = "persist.sys.enable_usb_drive";
    /**
     * 设置启用/禁用USB驱动
     * @param bEnable  true 表示启用 false 禁用
     * @return 成功返回true，失败返回false
     */
    public boolean setUSBDriveEnable(boolean bEnable){
        // bEnable + "" produces the text "true" or "false", which getBooleanSystemProperties
        // parses back.
        return setSystemProperties(PERSIST_SYS_ENABLE_USB_DRIVE, bEnable+"");
    }

    /**
     * 获取USB驱动状态
     *
     * @return 返回值true 表示启用 ；false 表示禁用
     */
    public boolean getUSBDriveEnable(){
        // The default "true" is sent to the service and is also returned if the call throws. Any
        // other stored text, such as "false" or "0", reads as false.
        return getBooleanSystemProperties(PERSIST_SYS_ENABLE_USB_DRIVE, true);
    }
    /*****************************************************************/

    /******************按字符串key读写int数据************************************/
    public boolean setDataFromProviderByInt(String key, int value){
        // Catches every Exception, not just RemoteException, so runtime errors from the service
        // wrapper also end in false. The raw key is sent unchecked.
        try {
            return XbhAidlApi.getInstance().getDatabaseInterface().setDataFromProviderByInt(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes a raw string key instead of an enum constant, so it can read any entry name the
     * service accepts, including those the enum-based getters use.
     */
    public int getDataFromProviderByInt(String key, int def){
        try {
            return XbhAidlApi.getInstance().getDatabaseInterface().getDataFromProviderByInt(key, def);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any exception this returns def, the same as when the service itself falls back to it.
        return def;
    }

}
