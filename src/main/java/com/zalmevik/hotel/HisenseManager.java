/*
 * Keeps one process-wide connection to a bound AIDL service and exposes the service's remote calls
 * as plain methods. init stores the Context and posts a bind message to a Handler on the main
 * looper. The Handler calls bindService and reposts itself every 500 ms until onServiceConnected
 * sets mService, removes the queued retries, notifies the single ready listener and links a death
 * recipient. If the remote process dies, the recipient unbinds, clears mService and starts the
 * retry loop again. Each proxy method tests mService first and returns a fixed fallback (0, false,
 * an empty or null string, null, a zero-filled array or 50) when unbound or when the call throws a
 * caught exception, so callers must treat those values as possibly meaning "no answer".
 */
package com.zalmevik.hotel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.server.hisense.IHisenseAidlInterface;

/**
 * Lazily created singleton: every caller of getInstance shares one binding, one mService and one
 * listener slot.
 */
public class HisenseManager {
    private static final String TAG = HisenseManager.class.getSimpleName();
    /**
     * Created on the first getInstance call and never reset, so after close() the same object can
     * be bound again by calling init.
     */
    private static HisenseManager INSTANCE;

    /**
     * The outer null test skips the lock once the instance exists. The inner test stops two
     * threads that both passed the outer test from each creating an instance.
     */
    public static HisenseManager getInstance() {
        if (INSTANCE == null) {
            synchronized (HisenseManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HisenseManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Null until init runs. bindAidlService and unbindAidlService dereference it, and both are
     * only reached after init has posted the first bind message, because unbinding needs a
     * connection that only a bind can create.
     */
    private Context mContext;
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or
     * unbindAidlService. Every proxy method tests this field before calling through it.
     */
    private IHisenseAidlInterface mService;
    /**
     * Message code for the bind-retry loop and the only `what` value the handler acts on; any
     * other code falls through the switch and is ignored.
     */
    private static final int BIND_AIDL_SERVICE = 1001;
    /**
     * Retry interval in milliseconds. A service that stays unreachable for 10 seconds therefore
     * receives about 20 bindService attempts from the loop.
     */
    private static final int DELAY_MILLIS = 500;


    // Retries binding every DELAY_MILLIS until the service is connected
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread because the Handler is built on the main looper, whichever
        // thread sent the message.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BIND_AIDL_SERVICE:
                    Log.d(TAG, "handleMessage: mService=" + mService);
                    // If the service is already connected, the message ends here. For example,
                    // calling init a second time while bound posts a message that does nothing.
                    if (mService == null) {
                        // bindService's boolean only says whether the bind request was accepted.
                        // The connection itself arrives later through mConn, which is why the loop
                        // does not stop on true.
                        boolean isBind=bindAidlService();
                        Log.i(TAG, "isBind:  " + isBind);
                        // Reposts whatever isBind was. The loop ends only when onServiceConnected
                        // removes the queued message, or when a later message finds mService set.
                        mHandler.sendEmptyMessageDelayed(BIND_AIDL_SERVICE, DELAY_MILLIS);
                    }
                    break;
            }
        }
    };

    /**
     * The same instance is passed to bindService and to unbindService; that is what pairs the
     * unbind with the earlier bind.
     */
    private final ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // asInterface wraps the binder in a proxy for a remote service, or returns the local
            // object when the service lives in this process.
            mService = IHisenseAidlInterface.Stub.asInterface(service);
            // A null result leaves mService null and the retry messages queued, so the loop keeps
            // trying to bind.
            if (mService == null) {
                return;
            }
            // Stops the retry loop now that a usable interface exists. Without this, a message
            // already queued would still be handled but would end at the mService check.
            mHandler.removeMessages(BIND_AIDL_SERVICE);
            try {
                // The listener is optional and holds only the last one registered. It is called
                // before linkToDeath, so its calls run before death monitoring is in place.
                // Runtime exceptions it throws are not caught here.
                if (mIServicesReadyListener != null) {
                    mIServicesReadyListener.allServicesReady();
                }
                // If the remote side is already dead, linkToDeath throws RemoteException. That is
                // caught and printed, which leaves mService set but with no death recipient
                // attached.
                mService.asBinder().linkToDeath(mDeathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears mService; it neither unbinds nor posts a retry. The binding made with
            // BIND_AUTO_CREATE stays registered, so the platform calls onServiceConnected again if
            // the service is restarted.
            mService = null;
            Log.d(TAG, "onServiceDisconnected");
        }
    };
    /**
     * Reacts to the remote process dying by dropping the dead interface and restarting the bind
     * loop.
     */
    private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.e(TAG, "binderDied");
            // Unbinds first so that mService is null before the retry runs; otherwise the handler
            // would see a non-null mService and skip rebinding. If onServiceDisconnected has
            // already cleared mService, this call does nothing and the old binding stays
            // registered.
            unbindAidlService();
            // Posting through mHandler moves the rebind onto the main looper, whichever thread
            // delivers binderDied. The first attempt runs with no delay.
            mHandler.sendEmptyMessage(BIND_AIDL_SERVICE);
        }
    };

    /**
     * Builds an intent from a fixed action and package. Setting the package keeps it from being an
     * implicit service intent, which bindService rejects on current platform versions.
     */
    private boolean bindAidlService() {
        Log.i(TAG, "bindAidlService");
        Intent intent = new Intent();
        intent.setAction("com.android.server.hisense.HisenseService");
        intent.setPackage("com.talrarex.sdk.demo");
        // BIND_AUTO_CREATE asks the platform to create the service if it is not running. A false
        // return means the request was refused, for example when no matching service exists.
        return mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * The mService guard makes repeated calls, or calls made before any connection, do nothing.
     */
    private void unbindAidlService() {
        if (mService != null) {
            Log.i(TAG, "unbindAidlService");
            mContext.unbindService(mConn);
            // Unlinks the recipient so that binderDied is not delivered later for a binder this
            // object no longer uses.
            mService.asBinder().unlinkToDeath(mDeathRecipient, 0);
            // Cleared last, after both platform calls that go through the binder, so that every
            // proxy method falls back to its default from here on.
            mService = null;
        }
    }

    /**
     * Must be called before any proxy method can succeed. The Context is kept for the singleton's
     * lifetime, and each call replaces it and posts another bind message.
     */
    public void init(Context context) {
        Log.d(TAG, "init: ");
        mContext = context;
        // The first bind attempt runs with no delay; only the retries wait DELAY_MILLIS.
        mHandler.sendEmptyMessage(BIND_AIDL_SERVICE);
    }

    /**
     * Unbinds only when a connection exists, using the same guarded path that binderDied uses.
     */
    public void close() {
        unbindAidlService();
    }

    /**
     * Single slot with package access. It is read only in onServiceConnected, so a listener
     * registered after the connection gets no callback until the next connect.
     */
    IServicesReadyListener mIServicesReadyListener;
    /**
     * Overwrites any earlier listener instead of adding to a list; passing null turns the
     * notification off.
     */
    public void addServiceReadyListener(IServicesReadyListener servicesReadyListener) {
        mIServicesReadyListener = servicesReadyListener;
    }

    /**
     * num is passed through unchecked, so any range rules live on the service side. When unbound,
     * the request is dropped without a log line.
     */
    public void startShowInternalImage(int num) {
        if (mService == null)return;
        try {
            mService.startShowInternalImage(num);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls with no return value give the caller no way to learn whether the request reached the
     * service; a RemoteException is only printed to the stack trace.
     */
    public void stoptShowInternalImage() {
        if (mService == null)return;
        try {
            mService.stoptShowInternalImage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * The pattern value goes to the service as is; nothing here keeps track of which pattern is
     * shown.
     */
    public void setInternalImagepattern( int pattern) {
        if (mService == null)return;
        try {
            mService.setInternalImagepattern(pattern);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with getToFacUiState. A value set while unbound is lost, not queued for when the
     * service connects.
     */
    public void setToFacUiState(int state) {
        if (mService == null)return;
        try {
            mService.setToFacUiState(state);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 both when unbound and when the remote call fails, so a 0 cannot be told apart from
     * a stored state of 0.
     */
    public int getToFacUiState() {
        if (mService == null)return 0;
        try {
            // The return inside try covers success. The return after the catch is reached only
            // when a RemoteException was caught.
            return mService.getToFacUiState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sends the state to the service; this class keeps no local copy to compare against
     * getFactoryState.
     */
    public void setFactoryState(int state) {
        if (mService == null)return;
        try {
            mService.setFactoryState(state);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same 0 fallback as the other int getters, used for both the unbound case and the failure
     * case.
     */
    public int getFactoryState() {
        if (mService == null)return 0;
        try {
            return mService.getFactoryState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Takes no arguments, so any value written comes from the service itself.
     */
    public void setFactoryMac() {
        if (mService == null)return;
        try {
            mService.setFactoryMac();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * No arguments and no result; completion is visible only through whatever the service exposes
     * elsewhere.
     */
    public void setFactoryHdcp22() {
        if (mService == null)return;
        try {
            mService.setFactoryHdcp22();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Separate remote call from setFactoryHdcp22; the two are not combined or ordered here.
     */
    public void setFactoryHdcp14() {
        if (mService == null)return;
        try {
            mService.setFactoryHdcp14();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * No arguments; compare setFactoryCountryEnv, which takes a country string and returns a
     * result.
     */
    public void setFactoryCountry() {
        if (mService == null)return;
        try {
            mService.setFactoryCountry();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whatever string the service returns, including null, is passed through unchanged. The empty
     * fallback is used only when unbound or when the call throws.
     */
    public String getFactoryCountry() {
        if (mService == null)return "";
        try {
            return mService.getFactoryCountry();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * id is forwarded untouched; the method returns nothing, so success cannot be checked here.
     */
    public void setScreenCheck(int id) {
        if (mService == null)return;
        try {
            mService.setScreenCheck(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The remote call takes no arguments and returns no result.
     */
    public void clearMotherBlock( ) {
        if (mService == null)return;
        try {
            mService.clearMotherBlock();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of stopFactoryState. This class does not track whether the factory state is
     * running, so repeated starts all reach the service.
     */
    public void startFactoryState( ) {
        if (mService == null)return;
        try {
            mService.startFactoryState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when unbound; callers wanting a real mode must make sure the service is connected
     * first, for example by waiting for the ready listener.
     */
    public int getEnergySavingMode() {
        if (mService == null)return 0;
        try {
            return mService.getEnergySavingMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * id is forwarded as the mode value with no range check.
     */
    public void setEnergySavingMode(int id) {
        if (mService == null)return;
        try {
            mService.setEnergySavingMode(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start and stop are independent remote calls; getAgingModeState reports what the service
     * holds.
     */
    public void startAgingMode() {
        if (mService == null)return;
        try {
            mService.startAgingMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop requests while unbound are dropped silently, like every other void proxy here.
     */
    public void stopAgingMode() {
        if (mService == null)return;
        try {
            mService.stopAgingMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The 0 fallback matches the other int getters; a real state of 0 looks the same as no answer.
     */
    public int getAgingModeState() {
        if (mService == null)return 0;
        try {
            return mService.getAgingModeState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The boolean is forwarded directly; true and false are both handled by the same remote
     * method.
     */
    public void showSnowPattern(boolean status) {
        if (mService == null)return;
        try {
            mService.showSnowPattern(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The usage time comes back as an int, and 0 is returned when it cannot be read.
     */
    public int getUsageTime() {
        if (mService == null)return 0;
        try {
            return mService.getUsageTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The parameter named id is forwarded as the usage time value.
     */
    public void setUsageTime(int id) {
        if (mService == null)return;
        try {
            mService.setUsageTime(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the service's language string, or the empty fallback when unbound or failing.
     */
    public String getFactoryLanguage() {
        if (mService == null)return "";
        try {
            return mService.getFactoryLanguage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The boolean result is the service's own; false also covers the unbound case and a thrown
     * RemoteException.
     */
    public boolean setFactoryLanguageEnv(String lan) {
        if (mService == null)return false;
        try {
            return mService.setFactoryLanguageEnv(lan);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * No-argument counterpart of setFactoryLanguageEnv; any value it applies comes from the
     * service.
     */
    public void setFactoryLanguage( ) {
        if (mService == null)return;
        try {
            mService.setFactoryLanguage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * status is forwarded unchanged, and getFactoryResetState reads it back.
     */
    public void setFactoryResetState(int status) {
        if (mService == null)return;
        try {
            mService.setFactoryResetState(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to 0 on both failure paths.
     */
    public int getFactoryResetState() {
        if (mService == null)return 0;
        try {
            return mService.getFactoryResetState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The time zone id string is passed through without validation.
     */
    public void setTimeZone(String id) {
        if (mService == null)return;
        try {
            mService.setTimeZone(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The int type code comes from the service; 0 is also the fallback.
     */
    public int getTconType() {
        if (mService == null)return 0;
        try {
            return mService.getTconType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null when unbound or failing, so callers must null-check before indexing, unlike
     * getWhiteBalanceGain, which falls back to an array.
     */
    public int[] getTconDevAddr(int select) {
        if (mService == null)return null;
        try {
            return mService.getTconDevAddr(select);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the value from the service each time; nothing is cached, so every call is a binder
     * transaction.
     */
    public int getVcomValue( ) {
        if (mService == null)return 0;
        try {
            return mService.getVcomValue();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The boolean result passes through from the service; false also means unbound or a failed
     * call.
     */
    public boolean setVcomvalue(int vcom) {
        if (mService == null)return false;
        try {
            return mService.setVcomvalue(vcom);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * No arguments and no result; call order relative to setVcomvalue is up to the caller.
     */
    public void processF6saveVcom( ) {
        if (mService == null)return;
        try {
            mService.processF6saveVcom();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The mode and array are sent as given; the array's length and contents are not checked here.
     */
    public boolean setCustomColorTempModePara(int mode, int[] arg) {
        if (mService == null)return false;
        try {
            return mService.setCustomColorTempModePara(mode, arg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same shape as setCustomColorTempModePara but calls the user variant on the service.
     */
    public boolean setUserColorTempModePara( int mode, int[] arg) {
        if (mService == null)return false;
        try {
            return mService.setUserColorTempModePara(mode, arg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null when unbound or failing, unlike getDefaultCustomColorTempModePara, which falls back to
     * six zeros.
     */
    public int[] getCustomColorTempModePara(int mode) {
        if (mService == null)return null;
        try {
            return mService.getCustomColorTempModePara(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null fallback as well; callers must check before reading elements.
     */
    public int[] getUserColorTempModePara(int mode) {
        if (mService == null)return null;
        try {
            return mService.getUserColorTempModePara(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The 0 fallback is indistinguishable from a mode numbered 0.
     */
    public int getUserColorTempMode() {
        if (mService == null)return 0;
        try {
            return mService.getUserColorTempMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads the custom mode from the service; unbound or failing gives 0.
     */
    public int getCustomColorTempMode() {
        if (mService == null)return 0;
        try {
            return mService.getCustomColorTempMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The result is the service's boolean; false also when unbound.
     */
    public boolean setCustomColorTempMode(int mode) {
        if (mService == null)return false;
        try {
            return mService.setCustomColorTempMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The flag is forwarded next to the mode; this class gives it no meaning of its own.
     */
    public boolean setCustomColorTempModeByForce(int mode, boolean flag) {
        if (mService == null)return false;
        try {
            return mService.setCustomColorTempModeByForce(mode, flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * User counterpart of setCustomColorTempMode, with the same false fallback.
     */
    public boolean setUserColorTempMode(int mode) {
        if (mService == null)return false;
        try {
            return mService.setUserColorTempMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The flag goes to the service unchanged, along with the mode.
     */
    public boolean setUserColorTempModeByForce( int mode, boolean flag) {
        if (mService == null)return false;
        try {
            return mService.setUserColorTempModeByForce(mode, flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The mode value is forwarded; no result comes back.
     */
    public void setScreenRotarion( int mode) {
        if (mService == null)return;
        try {
            mService.setScreenRotarion(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when unbound or on failure.
     */
    public int getScreenRotarion( ) {
        if (mService == null)return 0;
        try {
            return mService.getScreenRotarion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Forwards the menu rotation mode; separate from setScreenRotarion and setVideoRotation.
     */
    public void setMenuRotarion( int mode) {
        if (mService == null)return;
        try {
            mService.setMenuRotarion(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to 0, the same value a real mode 0 would produce.
     */
    public int getMenuRotarion( ) {
        if (mService == null)return 0;
        try {
            return mService.getMenuRotarion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Both key and def are forwarded to the service. Only the unbound and failure paths return the
     * local empty string.
     */
    public String getSystemProperties (String key,String def) {
        if (mService == null)return "";
        try {
            return mService.getSystemProperties(key, def);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * key and value are forwarded; nothing is returned, so the caller cannot confirm the write.
     */
    public void setSystemProperties ( String key, String value) {
        if (mService == null)return;
        try {
            mService.setSystemProperties(key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of startFactoryState; the stop request is sent even if no start was made.
     */
    public void stopFactoryState( ) {
        if (mService == null)return;
        try {
            mService.stopFactoryState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * No arguments and no result from the remote reset.
     */
    public void resetCustomPictureSettings( ) {
        if (mService == null)return;
        try {
            mService.resetCustomPictureSettings();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to a fresh six-element array of zeros on both failure paths. Each call creates a
     * new array, so a caller can modify it without affecting later calls.
     */
    public int[] getDefaultCustomColorTempModePara(int mode) {
        if (mService == null)return new int[6];
        try {
            return mService.getDefaultCustomColorTempModePara(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new int[6];
    }

    /**
     * Void remote call; the data it prepares is read back through getDefaultPicColorTune.
     */
    public void initDefaultPicColorTuneData( ) {
        if (mService == null)return ;
        try {
            mService.initDefaultPicColorTuneData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Catches Exception rather than only RemoteException, so runtime exceptions thrown by the
     * proxy are swallowed as well.
     */
    public int getDefaultPicColorTune( int sourcetype, int type) {
        if (mService == null)return 0;
        try {
            return  mService.getDefaultPicColorTune( sourcetype, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 50;
    }

    /**
     * The serial string is forwarded; the boolean result is the service's, or false when the call
     * cannot be made.
     */
    public boolean setHisenseSerialNum( String sn) {
        if (mService == null)return false;
        try {
            return  mService.setHisenseSerialNum( sn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Catches Exception, so any failure during the call yields the empty fallback.
     */
    public String getHisenseSerialNum( ) {
        if (mService == null)return "";
        try {
            return mService.getHisenseSerialNum();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A separate remote call from getHisenseSerialNum and getSerialNumber; nothing here relates
     * their results.
     */
    public String getFristHisenseSerialNum( ) {
        if (mService == null)return "";
        try {
            return mService.getFristHisenseSerialNum();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to 50 instead of 0, both when unbound and when the call throws.
     */
    public int getDefaultgetPicPqWbCorRed( ) {
        if (mService == null)return 50;
        try {
            return mService.getDefaultgetPicPqWbCorRed();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 50;
    }

    /**
     * Uses the same 50 fallback as the red and blue getters, so all three agree when there is no
     * service.
     */
    public int getDefaultgetPicPqWbCorGreen( ) {
        if (mService == null)return 50;
        try {
            return mService.getDefaultgetPicPqWbCorGreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 50;
    }

    /**
     * The 50 fallback applies to both failure paths, like the other two components.
     */
    public int getDefaultgetPicPqWbCorBlue( ) {
        if (mService == null)return 50;
        try {
            return mService.getDefaultgetPicPqWbCorBlue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 50;
    }

    /**
     * id is forwarded; any exception leads to false.
     */
    public boolean setNoSignalStandby( int id) {
        if (mService == null)return false;
        try {
            return mService.setNoSignalStandby(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 when unbound or when any exception is thrown.
     */
    public int getNoSignalStandby( ) {
        if (mService == null)return 0;
        try {
            return mService.getNoSignalStandby();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Falls back to 50 but catches only RemoteException, so other runtime exceptions reach the
     * caller.
     */
    public int getdefaultBalance( ) {
        if (mService == null)return 50;
        try {
            return mService.getdefaultBalance();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 50;
    }

    /**
     * The minimum volume value goes to the service, with no range check here.
     */
    public boolean setCurrentVolumeMin( int value) {
        if (mService == null)return false;
        try {
            return mService.setCurrentVolumeMin(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any exception during the call gives the 0 fallback.
     */
    public int getCurrentVolumeMin( ) {
        if (mService == null)return 0;
        try {
            return mService.getCurrentVolumeMin();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The enable flag is separate from the delay value set by setPowerOnDelay.
     */
    public boolean setPowerOnDelayEnable( boolean isEnable) {
        if (mService == null)return false;
        try {
            return mService.setPowerOnDelayEnable(isEnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * false here covers a disabled state, no binding and a failed call alike.
     */
    public boolean getPowerOnDelayEnable( ) {
        if (mService == null)return false;
        try {
            return mService.getPowerOnDelayEnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The parameter named power is forwarded as the delay value; the result is the service's
     * boolean.
     */
    public boolean setPowerOnDelay( int power) {
        if (mService == null)return false;
        try {
            return mService.setPowerOnDelay(power);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 when unbound, the same value a zero delay would give.
     */
    public int getPowerOnDelay( ) {
        if (mService == null)return 0;
        try {
            return mService.getPowerOnDelay();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Catches only RemoteException, while its getter catches every Exception.
     */
    public void setBootPlayListSourceEnable( boolean isEnable) {
        if (mService == null)return;
        try {
            mService.setBootPlayListSourceEnable(isEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broad catch: any exception yields false.
     */
    public boolean getBootPlayListSourceEnable( ) {
        if (mService == null)return false;
        try {
            return mService.getBootPlayListSourceEnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The boolean is forwarded; this setter returns nothing.
     */
    public void setFakePowerOff( boolean isOn) {
        if (mService == null)return;
        try {
            mService.setFakePowerOff(isOn);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * false means either off, unbound or a failed call.
     */
    public boolean getFakePowerOff( ) {
        if (mService == null)return false;
        try {
            return mService.getFakePowerOff();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Enables or disables the backup behavior; the channels are set separately below.
     */
    public void setSourceBakEnable( boolean isEnable) {
        if (mService == null)return;
        try {
            mService.setSourceBakEnable(isEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception during the call is swallowed and reported as false.
     */
    public boolean getSourceBakEnable( ) {
        if (mService == null)return false;
        try {
            return mService.getSourceBakEnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The channel number is sent as given.
     */
    public void setSourceBakMasterChannel( int channel) {
        if (mService == null)return;
        try {
            mService.setSourceBakMasterChannel(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when unbound or on any exception.
     */
    public int getSourceBakMasterChannel( ) {
        if (mService == null)return 0;
        try {
            return mService.getSourceBakMasterChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same form as setSourceBakMasterChannel but for the slave channel.
     */
    public void setSourceBakSlaveChannel( int channel) {
        if (mService == null)return;
        try {
            mService.setSourceBakSlaveChannel(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to 0 on both failure paths.
     */
    public int getSourceBakSlaveChannel( ) {
        if (mService == null)return 0;
        try {
            return mService.getSourceBakSlaveChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The address string comes from the service; the empty fallback means either no address or no
     * answer.
     */
    public String getEthernetIPv6Address( ) {
        if (mService == null)return "";
        try {
            return mService.getEthernetIPv6Address();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same fallback rules as getEthernetIPv6Address.
     */
    public String getWifiIPv6Address( ) {
        if (mService == null)return "";
        try {
            return mService.getWifiIPv6Address();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Catches only RemoteException; the result is the service's boolean.
     */
    public boolean setCecIrControlEnable( boolean isEnable) {
        if (mService == null)return false;
        try {
            return mService.setCecIrControlEnable(isEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any exception gives false.
     */
    public boolean getCecIrControlEnable( ) {
        if (mService == null)return false;
        try {
            return mService.getCecIrControlEnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The package name is forwarded without checking that it is installed.
     */
    public void setDefaultLauncher( String packageName) {
        if (mService == null)return;
        try {
            mService.setDefaultLauncher(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null, not an empty string, when unbound or failing; callers must null-check.
     */
    public String getDefaultLauncher( ) {
        if (mService == null)return null;
        try {
            return mService.getDefaultLauncher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The four arguments are forwarded in the same order; nothing here checks the security or mode
     * codes.
     */
    public boolean setWifiApEnableByConfig( String SSID, String Passwd, int security, int Mode) {
        if (mService == null)return false;
        try {
            return mService.setWifiApEnableByConfig(SSID, Passwd, security, Mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The id string is forwarded; false also covers no binding.
     */
    public boolean setMonitorId( String id) {
        if (mService == null)return false;
        try {
            return mService.setMonitorId(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null fallback, unlike getSerialNumber, which falls back to an empty string.
     */
    public String getMonitorId( ) {
        if (mService == null)return null;
        try {
            return mService.getMonitorId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a long; the 0 fallback widens to 0L.
     */
    public long getDreamStartTime( ) {
        if (mService == null)return 0;
        try {
            return mService.getDreamStartTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The time value is forwarded unchanged as a long.
     */
    public void setDreamStartTime( long time) {
        if (mService == null)return;
        try {
            mService.setDreamStartTime(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Catches only RemoteException; the boolean result comes from the service.
     */
    public boolean setDreamControlEnable( boolean isEnable) {
        if (mService == null)return false;
        try {
            return mService.setDreamControlEnable(isEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Catches every Exception and returns false.
     */
    public boolean getDreamControlEnable( ) {
        if (mService == null)return false;
        try {
            return mService.getDreamControlEnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null when unbound or when a RemoteException is caught.
     */
    public String getDreamPath( ) {
        if (mService == null)return null;
        try {
            return mService.getDreamPath();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The path is forwarded with no check that it exists.
     */
    public void setDreamPath( String path) {
        if (mService == null)return;
        try {
            mService.setDreamPath(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to 50 on both failure paths.
     */
    public int getDefaulteqvalue( ) {
        if (mService == null)return 50;
        try {
            return mService.getDefaulteqvalue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 50;
    }

    /**
     * Returns 0 when unbound or on a RemoteException.
     */
    public int getDreamType( ) {
        if (mService == null)return 0;
        try {
            return mService.getDreamType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The type code is sent as given; any exception is printed and dropped.
     */
    public void setDreamType( int type) {
        if (mService == null)return;
        try {
            mService.setDreamType(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null fallback; callers must check before using the path.
     */
    public String getNoSignalPicPath( ) {
        if (mService == null)return null;
        try {
            return mService.getNoSignalPicPath();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The path goes to the service unchanged, and its boolean result is returned.
     */
    public boolean setNoSignalPicPath( String path) {
        if (mService == null)return false;
        try {
            return mService.setNoSignalPicPath(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 0 is returned both for no answer and for a real type 0.
     */
    public int getNoSignalPicType( ) {
        if (mService == null)return 0;
        try {
            return mService.getNoSignalPicType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The type is forwarded; any exception results in false.
     */
    public boolean setNoSignalPicType( int type) {
        if (mService == null)return false;
        try {
            return mService.setNoSignalPicType(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The three temperature-protection flags are set by separate remote calls; these setters catch
     * Exception, while their getters catch only RemoteException.
     */
    public void setFirstTempProtectFlag( boolean flag) {
        if (mService == null)return;
        try {
            mService.setFirstTempProtectFlag(flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * false means unset, unbound or a failed call.
     */
    public boolean getFirstTempProtectFlag( ) {
        if (mService == null)return false;
        try {
            return mService.getFirstTempProtectFlag();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Independent of the first and third flags; nothing here orders the three calls.
     */
    public void setSecondTempProtectFlag( boolean flag) {
        if (mService == null)return;
        try {
            mService.setSecondTempProtectFlag(flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fallback as the other flag getters.
     */
    public boolean getSecondTempProtectFlag( ) {
        if (mService == null)return false;
        try {
            return mService.getSecondTempProtectFlag();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Forwards the third flag; exceptions are printed and dropped.
     */
    public void setThirdTempProtectFlag( boolean flag) {
        if (mService == null)return;
        try {
            mService.setThirdTempProtectFlag(flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false on both failure paths.
     */
    public boolean getThirdTempProtectFlag( ) {
        if (mService == null)return false;
        try {
            return mService.getThirdTempProtectFlag();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This enable flag is separate from the value set by setNoSignalStandby.
     */
    public boolean setNoSignalStandbyEnable( boolean enable) {
        if (mService == null)return false;
        try {
            return mService.setNoSignalStandbyEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * false when unbound or when a RemoteException is caught.
     */
    public boolean getNoSignalStandbyEnable( ) {
        if (mService == null)return false;
        try {
            return mService.getNoSignalStandbyEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * id is forwarded as the picture mode; the result is the service's.
     */
    public boolean setCustomPictureMode( int id) {
        if (mService == null)return false;
        try {
            return mService.setCustomPictureMode(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 when unbound or failing.
     */
    public int getCustomPictureMode( ) {
        if (mService == null)return 0;
        try {
            return mService.getCustomPictureMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The result is the service's boolean; false may also mean the call never ran.
     */
    public boolean restoreSystemSettings( ) {
        if (mService == null)return false;
        try {
            return mService.restoreSystemSettings();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The path and flag are forwarded together; the result is the service's boolean.
     */
    public boolean setBootLogo( String path, boolean enble) {
        if (mService == null)return false;
        try {
            return mService.setBootLogo(path, enble);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The enable argument is passed to the service, which decides what to return; null on failure.
     */
    public String getBootLogo( boolean enable) {
        if (mService == null)return null;
        try {
            return mService.getBootLogo(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same shape as setBootLogo, for the boot animation.
     */
    public boolean setBootAnimation( String path, boolean enable) {
        if (mService == null)return false;
        try {
            return mService.setBootAnimation(path, enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null when unbound or failing, so callers must null-check.
     */
    public String getBootAnimation( boolean enable) {
        if (mService == null)return null;
        try {
            return mService.getBootAnimation(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true as soon as the call completes without throwing; any value from the service is
     * not used.
     */
    public boolean showVcomView(boolean enable) {
        if (mService == null)return false;
        try {
            mService.showVcomView(enable);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The channel id is forwarded; any exception is swallowed.
     */
    public void setAudioChannel(int id) {
        if (mService == null)return;
        try {
            mService.setAudioChannel(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when unbound or on a RemoteException.
     */
    public int getAudioChannel( ) {
        if (mService == null)return 0;
        try {
            return mService.getAudioChannel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Like showVcomView, true only means the call did not throw; the service's own outcome is not
     * read.
     */
    public boolean setCustomWifiApEnable(boolean enable) {
        if (mService == null)return false;
        try {
            mService.setCustomWifiApEnable(enable);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The rotation value is sent as given; this setter catches every Exception.
     */
    public void setVideoRotation( int rotation) {
        if (mService == null)return;
        try {
            mService.setVideoRotation(rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to 0, the same as a real rotation of 0.
     */
    public int getVideoRotation( ) {
        if (mService == null)return 0;
        try {
            return mService.getVideoRotation();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * No arguments and no result.
     */
    public void clearHdcpKey() {
        if (mService == null)return;
        try {
            mService.clearHdcpKey();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The country string is forwarded; false covers refusal, no binding and failure alike.
     */
    public boolean setFactoryCountryEnv(String country) {
        if (mService == null)return false;
        try {
            return mService.setFactoryCountryEnv(country);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * true only means the call completed; any exception, not just RemoteException, gives false.
     */
    public boolean setCecEnable( boolean enable) {
        if (mService == null)return false;
        try {
            mService.setCecEnable(enable);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * false when unbound or when a RemoteException is caught.
     */
    public boolean getCecEnable( ) {
        if (mService == null)return false;
        try {
            return mService.getCecEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same true-on-completion rule as setCecEnable.
     */
    public boolean setCecAutoPowerOffEnable( boolean enable) {
        if (mService == null)return false;
        try {
            mService.setCecAutoPowerOffEnable(enable);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the service's flag, or false on failure.
     */
    public boolean getCecAutoPowerOffEnable( ) {
        if (mService == null)return false;
        try {
            return mService.getCecAutoPowerOffEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * true signals only that no exception was thrown.
     */
    public boolean setCecAutoWakeUpEnable( boolean enable) {
        if (mService == null)return false;
        try {
            mService.setCecAutoWakeUpEnable(enable);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same false fallback as the other CEC getters.
     */
    public boolean getCecAutoWakeUpEnable( ) {
        if (mService == null)return false;
        try {
            return mService.getCecAutoWakeUpEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Logs before the null check, so the log line appears even when the service is not bound.
     */
    public String getSoftwareVersion() {
        Log.d(TAG, "getSoftwareVersion");
        if (mService == null)return "";
        try {
            return mService.getSoftwareVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Also logs before checking mService; the empty fallback is returned when unbound.
     */
    public String getDeviceID() {
        Log.d(TAG, "getDeviceID");
        if (mService == null)return "";
        try {
            return mService.getDeviceID();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * No log line here, unlike the two getters above.
     */
    public String getSerialNumber() {
        if (mService == null)return "";
        try {
            return mService.getSerialNumber();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The path is forwarded; whether the capture succeeded is not reported.
     */
    public void shotScreen(String path) {
        if (mService == null)return;
        try {
            mService.shotScreen(path);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key code is forwarded as is; the result is the service's boolean.
     */
    public boolean injectKey(int keycode) {
        if (mService == null)return false;
        try {
            return mService.injectKey(keycode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * No arguments and no result.
     */
    public void startSystemSettingMenu() {
        if (mService == null)return;
        try {
            mService.startSystemSettingMenu();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * false does not mean the service refused; it is also returned when unbound or when the call
     * fails.
     */
    public boolean shutdownSystem() {
        if (mService == null)return false;
        try {
            return mService.shutdownSystem();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The model value is forwarded, with the usual false fallback.
     */
    public boolean setBootModel(int model) {
        if (mService == null)return false;
        try {
            return mService.setBootModel(model);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 on both failure paths.
     */
    public int getBootModel() {
        if (mService == null)return 0;
        try {
            return mService.getBootModel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * onoff is an int, not a boolean; its values are defined by the service.
     */
    public boolean shutdownScreen(int onoff) {
        if (mService == null)return false;
        try {
            return mService.shutdownScreen(onoff);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both paths are forwarded unchanged; nothing here checks that they exist.
     */
    public boolean installSilentApp(String src, String dst) {
        if (mService == null)return false;
        try {
            return mService.installSilentApp(src, dst);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The package name goes to the service; false also covers no binding.
     */
    public boolean uninstallApp(String packageName) {

        if (mService == null)return false;
        try {
            return mService.uninstallApp(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * No range check on the value; the service's boolean result is returned.
     */
    public boolean setVolume(int value) {

        if (mService == null)return false;
        try {
            return mService.setVolume(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 when unbound, the same value as a real volume of 0.
     */
    public int getVolume() {
        if (mService == null)return 0;
        try {
            return mService.getVolume();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The flag is forwarded; getMuteFlag reads it back.
     */
    public boolean setMuteFlag(boolean flag) {

        if (mService == null)return false;
        try {
            return mService.setMuteFlag(flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * false means unmuted, unbound or a failed call.
     */
    public boolean getMuteFlag() {
        if (mService == null)return false;
        try {
            return mService.getMuteFlag();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Separate from setVolume; this sets the default value on the service.
     */
    public boolean setDefaultVolume(int value) {
        if (mService == null)return false;
        try {
            return mService.setDefaultVolume(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to 0.
     */
    public int getDefaultVolume() {
        if (mService == null)return 0;
        try {
            return mService.getDefaultVolume();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The maximum is sent as given; nothing here compares it with the current volume.
     */
    public boolean setMaxVolume(int value) {
        if (mService == null)return false;
        try {
            return mService.setMaxVolume(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 when unbound or failing.
     */
    public int getMaxVolume() {
        if (mService == null)return 0;
        try {
            return mService.getMaxVolume();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * No result comes back, so the caller cannot tell whether the request was delivered.
     */
    public void rebootDevice() {
        if (mService == null)return;
        try {
            mService.rebootDevice();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The enable flag is forwarded, with the usual false fallback.
     */
    public boolean setOTAUpgradeEnable(boolean enable) {
        if (mService == null)return false;
        try {
            return mService.setOTAUpgradeEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * false when disabled, unbound or failing.
     */
    public boolean getOTAUpgradeEnable() {
        if (mService == null)return false;
        try {
            return mService.getOTAUpgradeEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The package path is forwarded; false also covers the call never being made.
     */
    public boolean installOTAPackage(String path) {
        if (mService == null)return false;
        try {
            return mService.installOTAPackage(path);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Year, month and day go to the service in that order; how month is numbered is decided by the
     * service.
     */
    public boolean setSystemTime_Year(int year, int month, int day) {
        if (mService == null)return false;
        try {
            return mService.setSystemTime_Year(year, month, day);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hour, minute and second are forwarded separately from the date set by setSystemTime_Year.
     */
    public boolean setSystemTime_Hour(int hour, int minute, int second) {
        if (mService == null)return false;
        try {
            return mService.setSystemTime_Hour(hour, minute, second);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The array is sent as given, with no length check.
     */
    public boolean setWhiteBalanceGain(int[] value) {
        if (mService == null)return false;
        try {
            return mService.setWhiteBalanceGain(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to a fresh three-element array of zeros, so callers can index 0 to 2 even with no
     * service.
     */
    public int[] getWhiteBalanceGain() {
        if (mService == null)return new int[3];
        try {
            return mService.getWhiteBalanceGain();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new int[3];
    }

    /**
     * Same form as setWhiteBalanceGain, for the offsets.
     */
    public boolean setWhiteBalanceOffset(int[] value) {
        if (mService == null)return false;
        try {
            return mService.setWhiteBalanceOffset(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same three-zero fallback as getWhiteBalanceGain.
     */
    public int[] getWhiteBalanceOffset() {
        if (mService == null)return new int[3];
        try {
            return mService.getWhiteBalanceOffset();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new int[3];
    }

    /**
     * Sends both the numeric code and the name; the result is the service's boolean.
     */
    public boolean setCurrentInputSource(int sourceCode, String sourceName) {
        if (mService == null)return false;
        try {
            return mService.setCurrentInputSource(sourceCode, sourceName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 on failure, the same as a source coded 0.
     */
    public int getCurrentInputSource() {
        if (mService == null)return 0;
        try {
            return mService.getCurrentInputSource();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Only the code is sent, with no name, unlike setCurrentInputSource.
     */
    public boolean setStartupInputSource(int sourceCode) {
        if (mService == null)return false;
        try {
            return mService.setStartupInputSource(sourceCode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to 0.
     */
    public int getStartupInputSource() {
        if (mService == null)return 0;
        try {
            return mService.getStartupInputSource();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * No range check on the value; false also covers no binding.
     */
    public boolean setBrightness(int value) {
        if (mService == null)return false;
        try {
            return mService.setBrightness(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 when unbound or failing.
     */
    public int getBrightness() {
        if (mService == null)return 0;
        try {
            return mService.getBrightness();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The value is forwarded unchanged.
     */
    public boolean setContrast(int value) {
        if (mService == null)return false;
        try {
            return mService.setContrast(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to 0.
     */
    public int getContrast() {
        if (mService == null)return 0;
        try {
            return mService.getContrast();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The backlight value is forwarded; the result is the service's boolean.
     */
    public boolean setBackLightValue(int value) {
        if (mService == null)return false;
        try {
            return mService.setBackLightValue(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 on both failure paths.
     */
    public int getBackLightValue() {
        if (mService == null)return 0;
        try {
            return mService.getBackLightValue();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The value is forwarded with no range check.
     */
    public boolean setSaturation(int value) {
        if (mService == null)return false;
        try {
            return mService.setSaturation(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to 0.
     */
    public int getSaturation() {
        if (mService == null)return 0;
        try {
            return mService.getSaturation();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Rect is Parcelable, which is what lets it be passed across the binder call.
     */
    public boolean setSourceWindow(Rect rect) {
        if (mService == null)return false;
        try {
            return mService.setSourceWindow(rect);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The gamma code is forwarded; false also means unbound or failed.
     */
    public boolean setGammaMode(int gamma) {
        if (mService == null)return false;
        try {
            return mService.setGammaMode(gamma);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 on failure.
     */
    public int getGammaMode() {
        if (mService == null)return 0;
        try {
            return mService.getGammaMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The boolean is forwarded, and the service's result is returned.
     */
    public boolean setDynamicContrast(boolean enable) {
        if (mService == null)return false;
        try {
            return mService.setDynamicContrast(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * false when off, unbound or failing.
     */
    public boolean getDynamicContrast() {
        if (mService == null)return false;
        try {
            return mService.getDynamicContrast();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The code selects the entry on the service side; the array's length is not checked here.
     */
    public boolean setColorCorrection(int code, int[] array) {
        if (mService == null)return false;
        try {
            return mService.setColorCorrection(code, array);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to a fresh three-element zero array, like the white balance getters.
     */
    public int[] getColorCorrection(int code) {
        if (mService == null)return new int[3];
        try {
            return mService.getColorCorrection(code);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new int[3];
    }

    /**
     * Returns 0 when unbound, the same as a real type 0.
     */
    public int getNetType() {
        if (mService == null)return 0;
        try {
            return mService.getNetType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The empty fallback is indistinguishable from a service that has no address to report.
     */
    public String getIpAddress() {
        if (mService == null)return "";
        try {
            return mService.getIpAddress();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same fallback rules as getIpAddress.
     */
    public String getMacAddress() {
        if (mService == null)return "";
        try {
            return mService.getMacAddress();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * false means disconnected, unbound or failing.
     */
    public boolean isWiFiConnected() {
        if (mService == null)return false;
        try {
            return mService.isWiFiConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same false fallback as isWiFiConnected.
     */
    public boolean isEthernetNetworkConnected() {
        if (mService == null)return false;
        try {
            return mService.isEthernetNetworkConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The three strings are forwarded; the connection result is not returned.
     */
    public void connectWifi(String ssid, String encryption, String password) {
        if (mService == null)return;
        try {
            mService.connectWifi(ssid, encryption, password);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * No arguments and no result.
     */
    public void autoConnectEthernet() {
        if (mService == null)return;
        try {
            mService.autoConnectEthernet();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The four strings are forwarded with no format check; the result is the service's boolean.
     */
    public boolean manualConnectEthernet(String ip, String mask, String gateway, String dns) {
        if (mService == null)return false;
        try {
            return mService.manualConnectEthernet(ip, mask, gateway, dns);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The flag is forwarded, with the usual false fallback.
     */
    public boolean setWifiApState(boolean bEnable) {
        if (mService == null)return false;
        try {
            return mService.setWifiApState(bEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * false when off, unbound or failing.
     */
    public boolean getWifiApState() {
        if (mService == null)return false;
        try {
            return mService.getWifiApState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The time value is forwarded with no range check.
     */
    public boolean setNoOpreationStandbyTime(int value) {
        if (mService == null)return false;
        try {
            return mService.setNoOpreationStandbyTime(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 on failure, the same as a time of 0.
     */
    public int getNoOpreationStandbyTime() {
        if (mService == null)return 0;
        try {
            return mService.getNoOpreationStandbyTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The parameter is an int despite its name and is forwarded as is.
     */
    public boolean setMemc(int enable) {
        if (mService == null)return false;
        try {
            return mService.setMemc(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to 0.
     */
    public int getMemc() {
        if (mService == null)return 0;
        try {
            return mService.getMemc();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The mode is forwarded; false also covers no binding.
     */
    public boolean setCustomColorSpace(int mode) {
        if (mService == null)return false;
        try {
            return mService.setCustomColorSpace(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 on both failure paths.
     */
    public int getCustomColorSpace() {
        if (mService == null)return 0;
        try {
            return mService.getCustomColorSpace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The five arguments are forwarded in order; their meanings are defined by the service.
     */
    public boolean setTimedSwitch(boolean b1, boolean b2, int t1, int t2, int week) {
        if (mService == null)return false;
        try {
            return mService.setTimedSwitch(b1, b2, t1, t2, week);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The string is forwarded unchanged.
     */
    public boolean setCA(String s) {
        if (mService == null)return false;
        try {
            return mService.setCA(s);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null fallback; callers must check before use.
     */
    public String getCA() {
        if (mService == null)return null;
        try {
            return mService.getCA();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The result is the service's boolean; false may also mean the call never ran.
     */
    public boolean resetCustomSoundSettings() {
        if (mService == null)return false;
        try {
            return mService.resetCustomSoundSettings();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * table_type, key and value are forwarded unchanged; no check is made here.
     */
    public boolean setSettingsDBValue(int table_type, String key, String value) {
        if (mService == null)return false;
        try {
            return mService.setSettingsDBValue(table_type, key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All seven arguments go to the service in the same order; the array is not checked for length
     * here.
     */
    public boolean setTimerSwitchInfo(boolean enablePoweron, boolean enablePoweroff, int PoweronWeek, int PoweroffWeek, int Poweron, int Poweroff, int[] WeekAlarmSwitch) {
        if (mService == null)return false;
        try {
            return mService.setTimerSwitchInfo(enablePoweron, enablePoweroff, PoweronWeek, PoweroffWeek, Poweron, Poweroff, WeekAlarmSwitch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
}
