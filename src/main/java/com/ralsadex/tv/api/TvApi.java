/*
 * Wraps a bound remote service in methods for device control (screen rotation, reboot,
 * screenshots, silent install and uninstall, OTA update, USB, ADB and install flags, suspend and
 * wake) and for managing RTC alarms. init binds the service, and the ServiceConnection stores the
 * proxy in mService, which every wrapper uses, so calls belong after the init callback reports
 * SUCCESS. Each remote call goes through execute, which turns a RemoteException into false. The
 * callback methods report that as METHOD_FAIL, while the alarm methods collect the reply in a
 * ReturnValue and fall back to false, INVALID_ID or null. Install, uninstall and OTA run on a
 * private background thread; all other calls run on the caller's thread.
 */
package com.ralsadex.tv.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralsadex.trtc.entity.AlarmInfo;

import java.util.List;

public class TvApi {
    private static final String TAG = "TvApi";
    /**
     * Fixed at true, so every DEBUG-guarded log line is written.
     */
    private static final Boolean DEBUG = true;
    private Context mContext;
    /**
     * Bound to the looper of the thread started in the constructor; install, uninstall and OTA
     * jobs queue here and run one after another in posting order.
     */
    private Handler mBgHandler;
    /**
     * Set by init and read by both connection callbacks, so every later connect or disconnect is
     * reported to the same receiver.
     */
    private Callback1<SDKResult<Boolean>> mInitCallback = null;
    /**
     * Proxy for the remote service; null until the first onServiceConnected and again after
     * onServiceDisconnected, and every wrapper uses it without a null check.
     */
    private ITvApi mService;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface wraps the binder, so calls on mService are carried to the service
            // process.
            mService = ITvApi.Stub.asInterface(iBinder);
            Log.d(TAG, "service connected : " + componentName);
            if (mInitCallback != null) {
                SDKResult<Boolean> result = new SDKResult<>(SDKResultType.SUCCESS, true);
                mInitCallback.onMsg(result);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Drops the proxy of the lost service; the init callback then gets
            // SERVICE_NOT_CONNECTED with false.
            mService = null;
            if (DEBUG) Log.d(TAG, "service disconnected : " + componentName);
            if (mInitCallback != null) {
                SDKResult<Boolean> result = new SDKResult<>(SDKResultType.SERVICE_NOT_CONNECTED, false);
                mInitCallback.onMsg(result);
            }
        }
    };

    public TvApi(Context context) {
        this.mContext = context;
        // Each TvApi starts its own thread here; the handler uses that thread's looper, so jobs
        // posted later run on it.
        HandlerThread bgThread = new HandlerThread("Background-Handler");
        bgThread.start();
        mBgHandler = new Handler(bgThread.getLooper());
    }

    public void init(Callback1<SDKResult<Boolean>> initCallback) {
        Log.d(TAG, "in init");
        // The action and the package together make the intent explicit, so only the service in
        // that package can be bound; BIND_AUTO_CREATE starts the service if it is not running.
        Intent itApi = new Intent("com.ralsadex.tv.api.tv_api");
        itApi.setPackage("com.ralsadex.tv.api");
        mContext.bindService(itApi, mConnection, Context.BIND_AUTO_CREATE);
        // The callback is stored after bindService returns; the outcome arrives later through
        // onServiceConnected or onServiceDisconnected, not from this method.
        this.mInitCallback = initCallback;
    }

    public void uinit(Callback1<SDKResult<Boolean>> uinitCallback) {
        Log.d(TAG, "in uinit");
        // Reports SUCCESS right after unbinding, without waiting for any reply from the service.
        mContext.unbindService(mConnection);
        SDKResult<Boolean> result = new SDKResult<>(SDKResultType.SUCCESS, true);
        uinitCallback.onMsg(result);
    }

    /**
     * 设置屏幕旋转
     *
     * @param rot      0~3
     * @param callback SUCCESS(true)->设置成功 , METHOD_FAIL(false)->设置失败
     */
    public void setScreenRotation(int rot, Callback1<SDKResult<Boolean>> callback) {
        if (DEBUG) Log.d(TAG, "in setScreenRotation rotation : " + rot);
        // The callback runs inside the lambda once the remote call returns. If the call throws
        // RemoteException, that line is skipped and the branch below sends METHOD_FAIL instead, so
        // only one of the two callbacks runs.
        if (!execute(() -> {
            mService.setScreenRotation(rot);
            callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        }
    }

    /**
     * 获取当前屏幕旋转方向
     *
     * @param callback SUCCESS(0~3) 、METHOD_FAIL(0)->调用失败
     */
    public void getScreenRotation(Callback1<SDKResult<Integer>> callback) {
        if (!execute(() -> {
            int rotation = mService.getScreenRotation();
            if (DEBUG) Log.d(TAG, "in getScreenRotation rotation : " + rotation);
            callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, rotation));
        })) {
            // The failure payload 0 is also a valid rotation, so callers must check the result
            // type, not the content.
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, 0));
        }
    }

    /**
     * 重启设备
     *
     * @param callback SUCCESS(true)->重启成功 , METHOD_FAIL(false)->重启失败
     */
    public void setAndroidReboot(Callback1<SDKResult<Boolean>> callback) {
        if (!execute(() -> {
            boolean ok = mService.setAndroidReboot();
            if (DEBUG) Log.d(TAG, "in setAndroidReboot");
            // A false reply from the service and a thrown RemoteException both end as METHOD_FAIL
            // with false, so the caller cannot tell them apart.
            if (ok) {
                callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
            } else {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));

            }
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        }
    }

    /**
     * 截屏
     *
     * @param path     截图路径
     * @param quality  图片质量
     * @param callback SUCCESS(true)->截屏成功 , METHOD_FAIL(false)->截屏失败
     */
    public void shotScreen(String path, int quality, Callback1<SDKResult<Boolean>> callback) {
        if (!execute(() -> {
            boolean ok = mService.shotScreen(path, quality);
            if (DEBUG) Log.d(TAG, "in setAndroidReboot");
            if (ok) {
                callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
            } else {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));

            }
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        }
    }

    /**
     * 静默安装
     *
     * @param packageName 安装包包名
     * @param apkPath     安装路径地址
     * @param callback    SUCCESS(true)->安装成功 , METHOD_FAIL(false)->安装失败
     */
    public void silentInstallApk(String packageName, String apkPath, Callback1<SDKResult<Boolean>> callback) {
        // Posted to the background handler, so this method returns at once. The callback runs
        // later on that thread, after any install, uninstall or OTA jobs queued before it.
        mBgHandler.post(() -> {
            if (!execute(() -> {
                int code = mService.silentInstallApk(packageName, apkPath);
                if (DEBUG) Log.d(TAG, "in silentInstallApk");
                // The service returns a status code, and only 0 counts as success; any other code,
                // say -1, is logged and reported as METHOD_FAIL.
                if (code == 0) {
                    callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
                } else {
                    if (DEBUG) Log.d(TAG, "silentUninstallApk failed with code : " + code);
                    callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
                }
            })) {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
            }
        });
    }

    /**
     * 静默卸载
     *
     * @param packageName 安装包包名
     * @param callback    SUCCESS(true)->卸载成功 , METHOD_FAIL(false)->卸载失败
     */
    public void silentUninstallApk(String packageName, Callback1<SDKResult<Boolean>> callback) {
        // Queued on the same background thread as silentInstallApk, but here the service answers
        // with a boolean, not a code.
        mBgHandler.post(() -> {
            if (!execute(() -> {
                boolean ok = mService.silentUninstallApk(packageName);
                if (DEBUG) Log.d(TAG, "in silentUninstallApk");
                if (ok) {
                    callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
                } else {
                    callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
                }
            })) {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
            }
        });
    }

    /**
     * 系统更新
     *
     * @param path     更新文件路径地址
     * @param callback SUCCESS(true)->更新成功 , METHOD_FAIL(false)->更新失败
     */
    public void updateOTA(String path, Callback1<SDKResult<Boolean>> callback) {
        // Queued like the install jobs; the callback runs on the background thread, not on the
        // caller's.
        mBgHandler.post(() -> {
            if (!execute(() -> {
                boolean ok = mService.updateOTA(path);
                if (DEBUG) Log.d(TAG, "in updateOTA");
                if (ok) {
                    callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
                } else {
                    callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
                }
            })) {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
            }
        });
    }

    /**
     * 关机
     *
     * @param callback SUCCESS(true)->关机成功 , METHOD_FAIL(false)->关机失败
     */
    public void shutDown(Callback1<SDKResult<Boolean>> callback) {
        // Runs on the caller's thread, so the callback has already fired when this method returns.
        if (!execute(() -> {
            boolean ok = mService.shutDown();
            if (DEBUG) Log.d(TAG, "in shutDown");
            if (ok) {
                callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
            } else {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
            }
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        }
    }

    /**
     * 设置usb使能标志位
     *
     * @param isUsbEnable
     * @param callback    SUCCESS(true)-> 设置成功, METHOD_FAIL(false)->设置失败
     */
    public void setUsbEnable(boolean isUsbEnable, Callback1<SDKResult<Boolean>> callback) {
        if (!execute(() -> {
            boolean ok = mService.setUsbEnable(isUsbEnable);
            if (DEBUG) Log.d(TAG, "in setUsbEnable");
            if (ok) {
                callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
            } else {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
            }
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        }
    }

    /**
     * 判断usb使能标志
     *
     * @param callback SUCCESS(true)->usb已打开 , METHOD_FAIL(false)->usb未打开
     */
    public void isUsbEnable(Callback1<SDKResult<Boolean>> callback) {
        if (!execute(() -> {
            boolean ok = mService.isUsbEnable();
            if (DEBUG) Log.d(TAG, "in isUsbEnable");
            // A working call that finds USB off also gives METHOD_FAIL with false, the same result
            // as a failed call; only SUCCESS proves the flag is on.
            if (ok) {
                callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
            } else {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
            }
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        }
    }

    /**
     * 设置adb使能标志位
     *
     * @param isAdbEnable
     * @param callback    SUCCESS(true)-> 设置成功, METHOD_FAIL(false)->设置失败
     */
    public void setAdbEnable(boolean isAdbEnable, Callback1<SDKResult<Boolean>> callback) {
        if (!execute(() -> {
            boolean ok = mService.setAdbEnable(isAdbEnable);
            if (DEBUG) Log.d(TAG, "in setAdbEnable");
            if (ok) {
                callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
            } else {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
            }
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        }
    }

    /**
     * 判断adb使能标志
     *
     * @param callback SUCCESS(true)->adb已打开 , METHOD_FAIL(false)->adb未打开
     */
    public void isAdbEnable(Callback1<SDKResult<Boolean>> callback) {
        // Same mapping as isUsbEnable: METHOD_FAIL covers both a disabled flag and a failed call.
        if (!execute(() -> {
            boolean ok = mService.isAdbEnable();
            if (DEBUG) Log.d(TAG, "in isUsbEnable");
            if (ok) {
                callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
            } else {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
            }
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        }
    }

    /**
     * 设置应用安装标志为
     *
     * @param isThirdPartyInstallEnable
     * @param callback                  SUCCESS(true)-> 设置成功, METHOD_FAIL(false)->设置失败
     */
    public void setThirdPartyInstallEnable(boolean isThirdPartyInstallEnable, Callback1<SDKResult<Boolean>> callback) {
        if (!execute(() -> {
            boolean ok = mService.setThirdPartyInstallEnable(isThirdPartyInstallEnable);
            if (DEBUG) Log.d(TAG, "in setThirdPartyInstallEnable");
            if (ok) {
                callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
            } else {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
            }
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        }
    }

    /**
     * 判断应用安装标志
     *
     * @param callback SUCCESS(true)-> 已开启, METHOD_FAIL(false)->未开启
     */
    public void isThirdPartyInstallEnable(Callback1<SDKResult<Boolean>> callback) {
        if (!execute(() -> {
            boolean ok = mService.isThirdPartyInstallEnable();
            if (DEBUG) Log.d(TAG, "in isThirdPartyInstallEnable");
            if (ok) {
                callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
            } else {
                callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
            }
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        }
    }

    /**
     * 挂起
     *
     * @param callback SUCCESS(true)-> 挂起成功, METHOD_FAIL(false)->挂起失败
     */
    public void suspend(Callback1<SDKResult<Boolean>> callback) {
        // The service returns nothing, so success rests on execute alone: SUCCESS means the call
        // finished without a RemoteException. Here the callback is sent after execute returns, not
        // from inside the lambda.
        if (!execute(() -> {
            mService.suspend();
            if (DEBUG) Log.d(TAG, "in suspend");
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        } else {
            callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
        }
    }

    /**
     * 唤醒
     *
     * @param callback SUCCESS(true)-> 唤醒成功, METHOD_FAIL(false)->唤醒失败
     */
    public void wakeup(Callback1<SDKResult<Boolean>> callback) {
        // Follows the same pattern as suspend: the outcome comes only from whether execute
        // returned true.
        if (!execute(() -> {
            mService.wakeup();
            if (DEBUG) Log.d(TAG, "in wakeup");
        })) {
            callback.onMsg(new SDKResult<>(SDKResultType.METHOD_FAIL, false));
        } else {
            callback.onMsg(new SDKResult<>(SDKResultType.SUCCESS, true));
        }
    }


    /**
     * 是否开启TRTC
     */
    public void setFeatureEnableRtc(boolean enable) {
        Log.d(TAG, "setFeatureEnableRtc enable? : " + enable);
        // The result of execute is dropped, so a failed call leaves only the stack trace that
        // execute prints.
        execute(() -> mService.setFeatureEnableRtc(enable));
    }

    public boolean isFeatureEnableRtc() {
        // A lambda cannot assign a local variable of the enclosing method, so the reply is carried
        // out through this holder and read after execute returns.
        ReturnValue<Boolean> ret = new ReturnValue<>();
        execute(() -> {
            boolean b = mService.isFeatureEnableRtc();
            Log.d(TAG, "isFeatureEnableRtc enable? : " + b);
            ret.set(b);
        });
        // If the call threw, ret still holds null, which is returned as false.
        return Boolean.TRUE.equals(ret.get());
    }

    public long addAlarmRtc(AlarmInfo alarmInfo) {
        ReturnValue<Long> ret = new ReturnValue<>();
        // Runs synchronously, so execute has finished before ret is read below.
        execute(() -> {
            Log.d(TAG, "addAlarmRtc alarmInfo : " + alarmInfo);
            long id = mService.addAlarmRtc(alarmInfo);
            ret.set(id);
        });
        Long id = ret.get();
        // Returns INVALID_ID (-1) when the remote call threw and ret is still null; otherwise
        // returns the id the service gave back.
        return id == null ? AlarmInfo.INVALID_ID : id;
    }

    public boolean updateAlarmRtc(AlarmInfo alarmInfo) {
        ReturnValue<Boolean> ret = new ReturnValue<>();
        execute(() -> {
            Log.d(TAG, "updateAlarmalarmInfo : " + alarmInfo);
            boolean ok = mService.updateAlarmRtc(alarmInfo);
            ret.set(ok);
        });
        // false covers both a refusal from the service and a thrown RemoteException.
        return Boolean.TRUE.equals(ret.get());
    }

    public boolean deleteAlarmRtc(long id) {
        ReturnValue<Boolean> ret = new ReturnValue<>();
        execute(() -> {
            Log.d(TAG, "deleteAlarmRtc id: " + id);
            boolean ok = mService.deleteAlarmRtc(id);
            ret.set(ok);
        });
        return Boolean.TRUE.equals(ret.get());
    }

    public boolean setAlarmEnabledRtc(long id, boolean enabled) {
        ReturnValue<Boolean> ret = new ReturnValue<>();
        execute(() -> {
            Log.d(TAG, "setAlarmEnabledRtc id: " + id + " enabled : " + enabled);
            boolean ok = mService.setAlarmEnabledRtc(id, enabled);
            ret.set(ok);
        });
        return Boolean.TRUE.equals(ret.get());
    }

    public List<AlarmInfo> getAllAlarmInfoRtc() {
        ReturnValue<List<AlarmInfo>> ret = new ReturnValue<>();
        execute(() -> {
            Log.d(TAG, "getAllAlarmInfoRtc ");
            List<AlarmInfo> alarmInfos = mService.getAllAlarmInfoRtc();
            ret.set(alarmInfos);
        });
        // Returns null when the call threw, so callers need a null check before iterating.
        return ret.get();
    }

    /**
     * type goes to the service as given, for example AlarmInfo.TYPE_BOOT or TYPE_SHUTDOWN; the
     * result is null on failure, as in getAllAlarmInfoRtc.
     */
    public List<AlarmInfo> getAlarmInfoByTypeRtc(int type) {
        ReturnValue<List<AlarmInfo>> ret = new ReturnValue<>();
        execute(() -> {
            Log.d(TAG, "getAlarmInfoByTypeRtc type : " + type);
            List<AlarmInfo> alarmInfos = mService.getAlarmInfoByTypeRtc(type);
            ret.set(alarmInfos);
        });
        return ret.get();
    }

    public boolean clearAllAlarmRtc() {
        ReturnValue<Boolean> ret = new ReturnValue<>();
        execute(() -> {
            Log.d(TAG, "clearAllAlarmRtc ");
            boolean ok = mService.clearAllAlarmRtc();
            ret.set(ok);
        });
        return Boolean.TRUE.equals(ret.get());
    }


    //execute被执行的runnable所需要执行的内容
    public interface Executable {
        /**
         * Unlike Runnable, exec may throw RemoteException, so lambdas can call the service
         * directly and leave the catch to execute.
         */
        public void exec() throws RemoteException;
    }

    //execute接受一个runnable
    public boolean execute(Executable runnable) {
        // Runs the body on the current thread and returns true when exec finishes. It returns
        // false when exec throws RemoteException, after printing its stack trace. Any other
        // exception is not caught and reaches the caller.
        try {
            runnable.exec();
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mutable box for one value; it starts null, so get without an earlier set returns null.
     */
    private class ReturnValue<T> {
        //保存返回值
        private T mValue;

        public ReturnValue() {
        }

        public void set(T value) {
            mValue = value;
        }

        public T get() {
            return mValue;
        }
    }
}
