/*
 * Keeps a bound connection to a remote AIDL service and hands out its interface. init stores a
 * context and posts a bind request to a main-thread Handler. The handler re-posts every 500 ms
 * until the connection callback sets mService or ten attempts have run. On connection the listener
 * is told and a death recipient is linked, so a dying remote process triggers an unbind and the
 * same bind cycle again. getService returns null until connected, and again after a disconnect or
 * close.
 */
package com.bravaro.dev.android.vendor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.server.hisense.IHisenseAidlInterface;
import com.zalmevik.hotel.IServicesReadyListener;
import com.bravaro.dev.android.LogHandler;

public class ZMHisenseManager {
    private final static String TAG = "ZMHisenseManager";

    private static final int BIND_AIDL_SERVICE = 1001;
    private static final int MAX_RETRY = 10;
    private static final int DELAY_MILLIS = 500;

    private static ZMHisenseManager INSTANCE = null;

    private Context mContext;
    /**
     * Holds one listener; addServiceReadyListener replaces any earlier one, and it is notified
     * only from onServiceConnected, so it must be set before the connection completes.
     */
    private IServicesReadyListener mIServicesReadyListener;
    private IHisenseAidlInterface mService;

    /**
     * 构造函数
     */
    private ZMHisenseManager() {
    }

    /**
     * 获取单例
     */
    public static ZMHisenseManager getInstance() {
        // The outer check skips locking once created; the inner one stops two threads that both
        // saw null from each creating an instance.
        if (INSTANCE == null) {
            synchronized (ZMHisenseManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ZMHisenseManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * bind一个aidlservice
     */
    private boolean bindAidlService() {
        Log.i(TAG, "bindAidlService");
        Intent intent = new Intent();
        intent.setAction("com.android.server.hisense.HisenseService");
        intent.setPackage("com.talrarex.sdk.demo");
        // BIND_AUTO_CREATE starts the service if needed. The boolean result is not used by the
        // handler, which checks mService instead.
        return mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
    }

    /***
     * 解绑
     */
    private void unbindAidlService() {
        if (mService != null) {
            Log.i(TAG, "unbindAidlService");
            // unbindService does not deliver onServiceDisconnected, so mService is cleared here
            // directly.
            mContext.unbindService(mConn);
            mService.asBinder().unlinkToDeath(mDeathRecipient, 0);
            mService = null;
        }
    }

    /**
     * Must run before any bind, since bindAidlService dereferences mContext. Calling it again
     * starts a new bind cycle with the new context.
     */
    public void init(Context context) {
        Log.d(TAG, "init: ");
        this.mContext = context;
        Message message = mHandler.obtainMessage(BIND_AIDL_SERVICE, 0, 0);
        mHandler.sendMessage(message);
    }

    public void close(){
        unbindAidlService();
    }

    /**
     * 设置ServicesReadyListener
     */
    public void addServiceReadyListener(IServicesReadyListener listener) {
        mIServicesReadyListener = listener;
    }

    public IHisenseAidlInterface getService() {
        return mService;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Not reset when a connection succeeds, because pending messages are removed then. It
        // therefore carries into the cycle a binder death starts.
        int retryCount = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == BIND_AIDL_SERVICE) {
                if (mService == null) {
                    // Retry trace: attempts run at 0, 0.5, … 4.5 s; after the tenth, retryCount
                    // reaches MAX_RETRY, nothing more is posted, and an error is logged.
                    bindAidlService();
                    if (++retryCount < MAX_RETRY) {
                        sendMessageDelayed(obtainMessage(BIND_AIDL_SERVICE), DELAY_MILLIS);
                    } else {
                        LogHandler.e(TAG, "handleMessage", "Max retry count reached");
                    }
                } else {
                    retryCount = 0;
                }
            }
        }
    };

    /**
     * 服务连接
     */
    private final ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IHisenseAidlInterface.Stub.asInterface(service);
            if (mService != null) {
                // Drops queued retries, so no further bindService calls follow a successful
                // connection.
                mHandler.removeMessages(BIND_AIDL_SERVICE);
                if (mIServicesReadyListener != null) {
                    mIServicesReadyListener.allServicesReady();
                }
                try {
                    // If the remote has already died, linkToDeath throws; that is only logged
                    // here.
                    mService.asBinder().linkToDeath(mDeathRecipient, 0);
                } catch (Throwable ex) {
                    LogHandler.e(TAG, "onServiceConnected", "Exception while binding", ex);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself is kept, so the system may call onServiceConnected again when the
            // service returns.
            mService = null;
            LogHandler.i(TAG,"onServiceDisconnected","onServiceDisconnected");
        }
    };

    /**
     * Binder死亡回调，解绑后重新绑定
     */
    private final IBinder.DeathRecipient mDeathRecipient = () -> {
        // Runs on a binder thread; the rebind is posted to mHandler so it happens on the main
        // thread.
        LogHandler.e(TAG, "mDeathRecipient", "binderDied");
        unbindAidlService();
        Message message = mHandler.obtainMessage(BIND_AIDL_SERVICE, 0, 0);
        mHandler.sendMessage(message);
    };
}
