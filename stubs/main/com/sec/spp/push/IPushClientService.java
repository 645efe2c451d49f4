/*
 * Stand-in for the SPP push client's service interface (outside code, not shipped with this app).
 * Only the members that SppAPI calls; Stub.asInterface hands back a binder that lives in this
 * process, which is how the SPP service stand-in is bound in tests.
 */
package com.sec.spp.push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPushClientService extends IInterface {

    void registration(String appId, String packageName) throws RemoteException;

    void deregistration(String appId) throws RemoteException;

    String getRegId(String appId) throws RemoteException;

    boolean isPushAvailable() throws RemoteException;

    String[] getRegisteredAppIDs() throws RemoteException;

    void ackNotification(String notificationId) throws RemoteException;

    abstract class Stub extends Binder implements IPushClientService {
        private static final String DESCRIPTOR = "com.sec.spp.push.IPushClientService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPushClientService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPushClientService ? (IPushClientService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
