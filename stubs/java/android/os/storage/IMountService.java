/*
 * Stand-in for android.os.storage.IMountService (not served): the hidden "mount" service AIDL of
 * old Android releases, gone from android-all 15. Only the members
 * android.app.smdt.SmdtManager calls. Stub.asInterface hands back the binder's own interface when
 * it holds one; otherwise the one in-process stand-in service, which keeps the volumes it was
 * asked to unmount.
 */
package android.os.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.LinkedHashSet;
import java.util.Set;

public interface IMountService extends IInterface {

    void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) throws RemoteException;

    abstract class Stub extends Binder implements IMountService {
        private static final String DESCRIPTOR = "IMountService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMountService asInterface(IBinder obj) {
            if (obj != null) {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin instanceof IMountService) {
                    return (IMountService) iin;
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

        private final Set<String> unmounted = new LinkedHashSet<>();

        private StandIn() {
        }

        @Override
        public synchronized void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) {
            unmounted.add(mountPoint);
        }
    }
}
