/*
 * Stand-in for com.android.server.hisense.IHisenseAidlInterface (not served): the AIDL interface
 * of the Hisense panel service. Only the members vendor/ZMHisenseManager calls, directly or for
 * vendor/HisenseCmdCtrl through its getService(). Stub.asInterface hands back the binder's own
 * interface when it holds one; otherwise (no Hisense service, as on a host, where the bind
 * delivers no binder) the one in-process stand-in service, which keeps the rotation and the
 * screen state it is given and answers from them. Its screenshot is a plain black PNG of the
 * screen's size, written as the panel service writes it (the path with "_temp.png" added). It never
 * reboots anything.
 */
package com.android.server.hisense;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import java.io.FileOutputStream;
import java.io.IOException;

public interface IHisenseAidlInterface extends IInterface {

    String getSerialNumber() throws RemoteException;

    boolean shutdownScreen(int state) throws RemoteException;

    void rebootDevice() throws RemoteException;

    boolean shotScreen(String path) throws RemoteException;

    int getScreenRotarion() throws RemoteException;

    void setScreenRotarion(int rotation) throws RemoteException;

    abstract class Stub extends Binder implements IHisenseAidlInterface {
        private static final String DESCRIPTOR = "com.android.server.hisense.IHisenseAidlInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHisenseAidlInterface asInterface(IBinder obj) {
            if (obj != null) {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin instanceof IHisenseAidlInterface) {
                    return (IHisenseAidlInterface) iin;
                }
            }
            return StandIn.SERVICE;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    final class StandIn extends Stub {
        static final StandIn SERVICE = new StandIn();

        private int rotation;
        private int screenState;
        private boolean rebootRequested;

        private StandIn() {
        }

        @Override
        @SuppressWarnings("deprecation")
        public String getSerialNumber() {
            return Build.SERIAL;
        }

        @Override
        public synchronized boolean shutdownScreen(int state) {
            screenState = state;
            return true;
        }

        @Override
        public synchronized void rebootDevice() {
            rebootRequested = true;
        }

        @Override
        public boolean shotScreen(String path) {
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            Bitmap shot = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.RGB_565);
            try (FileOutputStream out = new FileOutputStream(path + "_temp.png")) {
                return shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public synchronized int getScreenRotarion() {
            return rotation;
        }

        @Override
        public synchronized void setScreenRotarion(int rotation) {
            this.rotation = rotation;
        }
    }
}
