/*
 * Wraps the device's Bluetooth for SDK callers: most queries and commands go to a remote Bluetooth
 * interface reached through XbhAidlApi, while discovery and the bonded-device list use the local
 * BluetoothAdapter directly. A broadcast receiver, active between registBluetoothReceiver and
 * unregistBluetoothReceiver, turns system Bluetooth broadcasts into calls on the single state,
 * scan and pair callbacks and on the list of connect callbacks. Connection outcomes pass through a
 * main-thread Handler: connect arms a 15-second timeout, an ACL connect broadcast schedules
 * success two seconds later, and success, failure and timeout each clear pending timeouts. A
 * remote call that fails is printed and mapped to false, null or no effect.
 */
package com.talrarex.sdk4.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import xbh.platform.aidl.XbhAidlApi;

/**
 * Broadcast-driven callbacks only fire after registBluetoothReceiver has been called with a
 * Context; direct commands and queries work without it.
 */
public class BluetoothHelper{

    private static final String TAG = "XBH-SDK-" + BluetoothHelper.class.getSimpleName();
    /**
     * 15 * 1000 = 15000 ms, the delay of the timeout message that connect posts.
     */
    private static final int CONNECT_TIME_OUT = 15 * 1000;
    /**
     * Message codes dispatched by mHandler; each must stay distinct because removeMessages matches
     * on them.
     */
    private static final int MSG_DISCOVERY = 100;
    private static final int MSG_CONNECT_TIMEOUT = 101;
    private static final int MSG_CONNECT_SUCCESS = 102;
    private static final int MSG_PARIED_SUCCESS = 103;
    private static final int MSG_REFRESH_CONNECT_STATUS = 104;

    /**
     * Connect listeners, notified by index in insertion order; duplicates are allowed, so a
     * callback added twice is told twice.
     */
    private final List<IBluetoothInterface.OnConnectBluetoothCallBack> mConnectCallBacks = new ArrayList<>();
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Single-slot listeners: each setter replaces the previous one, and while a slot is null the
     * events for that group are dropped.
     */
    private IBluetoothInterface.OnStateChangeCallBack mStateChangeCallBack;
    private IBluetoothInterface.OnScanBluetoothCallBack mScanCallBack;
    private IBluetoothInterface.OnPairBluetoothCallBack mPairCallBack;
    /**
     * Counts consecutive failed checks in the connect-status polling loop; it is reset to zero on
     * success, on timeout and once it passes 20.
     */
    private int mTempCount = 0;

    /**
     * Bound to the main looper, so handleMessage and every delayed message run on the main thread
     * whichever thread posted them.
     */
    private final  Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_DISCOVERY){
                startDiscovery();
            }else if(msg.what == MSG_CONNECT_TIMEOUT){
                Log.e(TAG,"mHandler: bluetooth connect timeout!");
                // Timeout also stops any status polling, so a later poll cannot report the same
                // connect again.
                mTempCount = 0;
                removeMessages(MSG_REFRESH_CONNECT_STATUS);

                // obj is the device that connect put into the timeout message through
                // obtainMessage.
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                connectFailed(device,"timeout");
            }else if(msg.what == MSG_CONNECT_SUCCESS){
                Log.e(TAG,"mHandler: bluetooth connect success .");

                BluetoothDevice device = (BluetoothDevice) msg.obj;
                connectSuccess(device);
            }else if(msg.what == MSG_PARIED_SUCCESS){
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                if(mPairCallBack != null){
                    mPairCallBack.onBondSuccess(device);
                }
            }else if(msg.what == MSG_REFRESH_CONNECT_STATUS){
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                // Each poll asks the remote interface whether the device is connected now.
                boolean isConnected = isConnect(device);
                Log.d(TAG,"MSG_REFRESH_CONNECT_STATUS isConnect  = "+isConnected);

                if(isConnected){
                    connectSuccess(device);
                    mTempCount = 0;
                    removeMessages(MSG_REFRESH_CONNECT_STATUS);
                }else {
                    mTempCount ++;

                    // Example: every failed check adds one, so the 21st failure, about 21 seconds
                    // after the first check at 1000 ms spacing, ends the loop with a "timeout"
                    // failure.
                    if(mTempCount > 20){
                        mTempCount = 0;
                        connectFailed(device,"timeout");
                    }else {
                        // Re-posts itself with the same device, one second later, to keep polling.
                        Message message = new Message();
                        message.what = MSG_REFRESH_CONNECT_STATUS;
                        message.obj = device;
                        sendMessageDelayed(message,1000);
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Device is null for adapter-level actions; only the device actions below read it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.e(TAG,"bluetooth receive ACTION = "+action+" , device = "+device);

            if(action == null){
                return;
            }

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // State comes from the adapter at handling time rather than from the intent
                    // extras, so callbacks see the current state.
                    int state = mBluetoothAdapter.getState();
                    Log.e(TAG,"bluetooth receive state change "+state);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // Turning off leaves the adapter connectable only; turning on makes it
                            // both connectable and discoverable.
                            setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
                            if (mStateChangeCallBack != null) {
                                mStateChangeCallBack.onCloseed();
                            }
                            break;
                        case BluetoothAdapter.STATE_ON:
                            setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE );
                            if (mStateChangeCallBack != null) {
                                mStateChangeCallBack.onOpened();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (mStateChangeCallBack != null) {
                                mStateChangeCallBack.onClosing();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            if (mStateChangeCallBack != null) {
                                mStateChangeCallBack.onOpening();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED:
                    if (mStateChangeCallBack != null) {
                        mStateChangeCallBack.onNameChange();
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    if (mScanCallBack != null) {
                        mScanCallBack.onScanStarted();
                    }
                    Log.e(TAG,"bluetooth receive discovery started");
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    if (mScanCallBack != null) {
                        mScanCallBack.onScanFinished();
                    }
                    Log.e(TAG,"bluetooth receive discovery finished");
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    // Bundle.getShort yields 0 when the RSSI extra is absent.
                    short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                    if (mScanCallBack != null) {
                        mScanCallBack.onScanning(device, rssi);
                    }
                    Log.e(TAG,"bluetooth receive  found RSSI = "+rssi);
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // Bond state is read from the device when the broadcast is handled; other bond
                    // values are ignored.
                    int state2 = device.getBondState();
                    switch (state2){
                        case BluetoothDevice.BOND_NONE:
                            if (mPairCallBack != null) {
                                mPairCallBack.onBondFail(device);
                            }
                            Log.e(TAG,"bluetooth bond failed");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            // Bond success reaches the pair callback 1000 ms later through
                            // mHandler, while connect runs at once, so the connect timeout is
                            // already armed when onBondSuccess fires.
                            Message message = new Message();
                            message.what = MSG_PARIED_SUCCESS;
                            message.obj = device;
                            mHandler.sendMessageDelayed(message,1000);
                            Log.e(TAG,"bluetooth bonded");
                            connect(device);
                            break;

                        case BluetoothDevice.BOND_BONDING:
                            if (mPairCallBack != null) {
                                mPairCallBack.onBonding(device);
                            }
                            Log.e(TAG,"bluetooth bonding...");
                            break;
                    }
                    break;
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        // For computers and phones the link is kept only if the headset profile
                        // reports it connected; otherwise it is dropped and no success is
                        // scheduled. Other classes, or a null class, go straight to scheduling
                        // success.
                        boolean isA2DPConnect = isHeadSetConnected(device);
                        Log.e(TAG,"bluetooth 连接成功广播通知 "+ isA2DPConnect+" , name = "+device.getName());
                        BluetoothClass bluetoothClass = device.getBluetoothClass();
                        if(bluetoothClass != null){
                            int deviceClass = bluetoothClass.getMajorDeviceClass();

                            if(deviceClass == BluetoothClass.Device.Major.COMPUTER ||deviceClass == BluetoothClass.Device.Major.PHONE){
                                if(!isA2DPConnect){
                                    disconnect(device);
                                    return;
                                }
                            }
                        }

                        // Removing any pending success first means repeated ACL connects within
                        // two seconds yield one success report, for the latest device.
                        mHandler.removeMessages(MSG_CONNECT_SUCCESS);
                        Message connect = new Message();
                        connect.what = MSG_CONNECT_SUCCESS;
                        connect.obj = device;
                        // Success is reported 2000 ms after the ACL link comes up, through
                        // connectSuccess on the main thread.
                        mHandler.sendMessageDelayed(connect,2000);
                        break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // Any ACL drop, even with no connect in progress, is reported to every connect
                    // callback as "failed" and clears all pending timeouts.
                    connectFailed(device,"failed");
                    Log.e(TAG,"bluetooth acl disconnected");
                    break;

                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    // A pairing request must carry a device; without one this throws on the
                    // receiver's thread.
                    if(device == null){
                        throw new NullPointerException("bluetooth device is null.");
                    }

                    if (mPairCallBack != null) {
                        // Only a notification; the broadcast itself is not consumed or answered
                        // here.
                        mPairCallBack.onBondRequest();
                    }
            }
        }
    };

    /**
     * Adapter is fixed at construction; getBluetoothAdapter and the discovery methods all use this
     * same instance.
     */
    public BluetoothHelper() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void registBluetoothReceiver(Context context){
        // 打开a2dp等蓝牙设备服务
        openProfileProxy();

        // ACTION_SCAN_MODE_CHANGED is delivered but matches no case in onReceive, so it is only
        // logged.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered without a Handler, so onReceive also runs on the main thread, alongside
        // mHandler; profile proxies are opened before broadcasts start arriving.
        context.registerReceiver(mReceiver, filter);
    }

    public void unregistBluetoothReceiver(Context context){
        // 关闭a2dp等蓝牙设备服务
        closeProfileProxy();

        if (mReceiver != null) {
            // Must follow a matching registBluetoothReceiver on the same context; Android throws
            // IllegalArgumentException for a receiver that is not registered.
            context.unregisterReceiver(mReceiver);
        }
    }

    /**
     * 蓝牙状态监听回调接口
     */
    public void setOnStateChangeCallBack(IBluetoothInterface.OnStateChangeCallBack back){
        this.mStateChangeCallBack = back;
    }

    /**
     * 蓝牙扫描状态监听回调接口
     */
    public void setOnScanBluetoothCallBack(IBluetoothInterface.OnScanBluetoothCallBack back){
        this.mScanCallBack = back;
    }

    /**
     * 蓝牙配对状态监听回调接口
     */
    public void setOnPairBluetoothCallBack(IBluetoothInterface.OnPairBluetoothCallBack back){
        this.mPairCallBack = back;
    }

    /**
     * 增加蓝牙连接监听回调接口
     */
    public void addOnConnectBluetoothCallBack(IBluetoothInterface.OnConnectBluetoothCallBack back){
        // A null callback is ignored silently here, unlike in removeOnConnectBluetoothCallBack.
        if(back == null){
            return;
        }
        mConnectCallBacks.add(back);
    }

    /**
     * 移除蓝牙连接监听回调接口
     */
    public void removeOnConnectBluetoothCallBack(IBluetoothInterface.OnConnectBluetoothCallBack back){
        if(back == null){
            // Null is rejected with an exception; a non-null callback that was never added is
            // simply not found.
            throw new NullPointerException("callback is null.");
        }
        // List.remove drops only the first occurrence of a callback added more than once.
        mConnectCallBacks.remove(back);

        // Also stops any connect-status polling, whichever device it was for.
        mHandler.removeMessages(MSG_REFRESH_CONNECT_STATUS);
    }

    /**
     * 获取蓝牙适配对象
     * @return 蓝牙适配对象
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return this.mBluetoothAdapter;
    }

    /**
     * 打开蓝牙a2dp等设备服务
     */
    public void openProfileProxy() {
        try {
            // RemoteException is caught and printed, so the caller gets no signal that the proxies
            // failed to open.
            XbhAidlApi.getInstance().getBluetoothInterface().openProfileProxy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭蓝牙a2dp等设备服务
     */
    public void closeProfileProxy() {
        try {
            XbhAidlApi.getInstance().getBluetoothInterface().closeProfileProxy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否支持蓝牙功能
     * @return
     * 			true: 支持<br>
     *          false: 不支持
     */
    public boolean isSupportBluetooth() {
        try {
            // A failed remote call also returns false, so "unsupported" covers both no Bluetooth
            // and an unreachable service.
            return XbhAidlApi.getInstance().getBluetoothInterface().isSupportBluetooth();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取本地蓝牙名称<br>
     * 查询失败时返回null
     * @return 本地蓝牙名称
     */
    public String getBluetoothName() {
        try {
            // Returns null both when the remote call fails and when the service itself returns
            // null.
            return XbhAidlApi.getInstance().getBluetoothInterface().getBluetoothName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查询本地蓝牙开关是否打开
     * @return 蓝牙开关状态
     * 			true: 打开<br>
     *          false: 关闭
     */
    public boolean isEnable() {
        try {
            // A failed remote call reports the adapter as off.
            return XbhAidlApi.getInstance().getBluetoothInterface().isEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置本地蓝牙开关是否打开
     * @param enable
     * 			true: 打开<br>
     *          false: 关闭
     * @return
     * 			true: 成功<br>
     *          false: 失败
     */
    public boolean setEnable(boolean enable) {
        try {
            // False covers both a refusal by the service and a failed remote call.
            return XbhAidlApi.getInstance().getBluetoothInterface().setEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置是否可被扫描<br>
     * 可设置的模式有以下三种：<br>
     * BluetoothAdapter.SCAN_MODE_NONE: 本地蓝牙不可被连接或扫描<br>
     * BluetoothAdapter.SCAN_MODE_CONNECTABLE: 本地蓝牙可被连接，不可被扫描<br>
     * BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE: 本地蓝牙可被连接，可被扫描<br>
     * @param scanMode 扫描模式
     */
    public void setScanMode(int scanMode) {
        try {
            // Also called by the receiver on every on/off transition, which overrides a mode set
            // here.
            XbhAidlApi.getInstance().getBluetoothInterface().setScanMode(scanMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 配对指定的蓝牙设备
     * @param device 待配对的蓝牙设备
     */
    public void startPair(BluetoothDevice device) {
        try {
            // Progress is reported through the bond-state broadcast, and a bonded result triggers
            // connect automatically.
            XbhAidlApi.getInstance().getBluetoothInterface().startPair(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消指定蓝牙设备的配对
     * @param device 待取消配对的蓝牙设备
     */
    public void cancelPair(BluetoothDevice device) {
        try {
            XbhAidlApi.getInstance().getBluetoothInterface().cancelPair(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接指定的蓝牙设备
     * @param device 待连接的蓝牙设备
     */
    public void connect(BluetoothDevice device) {
        // Removes only a pending timeout whose obj is this same device object, so reconnecting it
        // restarts the 15 s window while timeouts for other devices stay.
        mHandler.removeMessages(MSG_CONNECT_TIMEOUT, device);
        // The timeout is armed before the remote call, so even if that call fails with a
        // RemoteException, the callbacks get a "timeout" failure after 15 s.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CONNECT_TIMEOUT, device), CONNECT_TIME_OUT);
        try {
            XbhAidlApi.getInstance().getBluetoothInterface().connect(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接指定的A2DP设备
     * @param device 待连接的蓝牙设备
     */
    public void connectA2DP(BluetoothDevice device) {
        try {
            // No timeout is armed here, unlike connect, so connect callbacks hear of this only
            // through ACL broadcasts.
            XbhAidlApi.getInstance().getBluetoothInterface().connectA2DP(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断指定的A2DP设备是否已经连接
     * @param device 待查询的蓝牙设备
     * @return
     * 			 true: 已连接<br>
     *           false： 未连接
     */
    public boolean isA2DPConnected(BluetoothDevice device) {
        try {
            return XbhAidlApi.getInstance().getBluetoothInterface().isA2DPConnected(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断指定的HeadSet设备是否已经连接
     * @param device 待查询的蓝牙设备
     * @return
     * 			true: 已连接<br>
     *          false： 未连接
     */
    public boolean isHeadSetConnected(BluetoothDevice device){
        try {
            // The receiver uses this check to decide whether an ACL link from a computer or phone
            // is kept.
            return XbhAidlApi.getInstance().getBluetoothInterface().isHeadSetConnected(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断指定的Health设备是否已经连接
     * @param device 待查询的蓝牙设备
     * @return
     * 			true: 已连接<br>
     *          false： 未连接
     */
    public boolean isHealthConnected(BluetoothDevice device){
        try {
            return XbhAidlApi.getInstance().getBluetoothInterface().isHealthConnected(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断指定的输入设备是否已经连接
     * @param device 待查询的蓝牙设备
     * @return
     * 			true: 已连接<br>
     *          false： 未连接
     */
    public boolean isInputDeviceConnected(BluetoothDevice device){
        try {
            return XbhAidlApi.getInstance().getBluetoothInterface().isInputDeviceConnected(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 断开指定A2DP设备的连接
     * @param device 待断开连接的蓝牙设备
     * @return
     * 			true: 成功<br>
     *          false： 失败
     */
    public boolean disconnectA2DP(BluetoothDevice device){
        try {
            return XbhAidlApi.getInstance().getBluetoothInterface().disconnectA2DP(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 断开指定蓝牙设备的连接
     * @param device 待断开连接的蓝牙设备
     * @return
     * 			true: 成功<br>
     *          false： 失败
     */
    public boolean disconnect(BluetoothDevice device) {
        try {
            // Returns the remote result; the ACL disconnect broadcast that may follow reports
            // "failed" to the connect callbacks.
            return XbhAidlApi.getInstance().getBluetoothInterface().disconnect(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 查询指定蓝牙设备是否已经连接
     * @param device 待查询的蓝牙设备
     * @return 的蓝牙是否已经连接
     *          true： 蓝牙已经连接<br>
     *          false： 蓝牙未连接
     */
    public boolean isConnect(BluetoothDevice device){
        try {
            // A failed remote call reads as not connected, which in the polling loop counts toward
            // the 20-retry limit.
            return XbhAidlApi.getInstance().getBluetoothInterface().isConnect(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 搜索未配对的蓝牙设备
     * @return 本次搜索是否开启成功
     */
    public boolean startDiscovery() {
        // Unsupported returns false before the adapter is touched.
        if (!isSupportBluetooth()) {
            return false;
        }
        if (getBluetoothAdapter().isDiscovering()) {
            // A running scan is cancelled first so each call starts a fresh discovery.
            getBluetoothAdapter().cancelDiscovery();
        }
        return getBluetoothAdapter().startDiscovery();
    }

    /**
     * 取消搜索
     * @return 取消是否成功
     */
    public boolean cancelDiscovery() {
        if (!isSupportBluetooth() || !getBluetoothAdapter().isDiscovering()) {
            // Nothing to cancel counts as success, so unsupported or idle adapters return true.
            return true;
        }
        return getBluetoothAdapter().cancelDiscovery();
    }

    /**
     * 获取已经配对的蓝牙设备列表
     * @return 已配对的蓝牙设备列表<br>
     *          如果蓝牙功能不支持则返回null
     */
    public List<BluetoothDevice> getBondedDevices() {
        if (!isSupportBluetooth()) {
            return null;
        }
        // Copies the adapter's set into a new list, in the set's iteration order.
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        return new ArrayList<>(bondedDevices);
    }

    /**
     * Notifies every connect callback in order, then removes all pending timeouts for every
     * device.
     */
    private void connectSuccess(BluetoothDevice device) {
        if(mConnectCallBacks != null && mConnectCallBacks.size() > 0){
            for(int i = 0; i < mConnectCallBacks.size();i ++){
                mConnectCallBacks.get(i).onConnectSuccess(device);
            }
        }

        removeConnectTimeOutMessage();
    }

    /**
     * Reason is "timeout" from the handler paths and "failed" for an ACL disconnect; pending
     * timeouts are cleared after the callbacks run.
     */
    private void connectFailed(BluetoothDevice device, String reason){
        for(int i = 0; i < mConnectCallBacks.size();i ++){
            mConnectCallBacks.get(i).onConnectFail(device,reason);
        }
        removeConnectTimeOutMessage();
    }

    private void removeConnectTimeOutMessage() {
        // No obj argument, so every pending timeout is removed regardless of which device it was
        // armed for.
        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
    }
}
