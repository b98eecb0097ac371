// Stand-in for the SP manager service's AIDL interface (the host's "SunmiSpManager" binder service);
// only the members the library calls, and the local (same-process) binder path.
package com.sunmi.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISunmiSpManager extends IInterface {

    void setRemainTime(int remainTime) throws RemoteException;

    abstract class Stub extends Binder implements ISunmiSpManager {
        private static final String DESCRIPTOR = "com.sunmi.aidl.ISunmiSpManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null for a null binder or one of another interface. */
        public static ISunmiSpManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here; generated AIDL code wraps it in a
            // proxy instead.
            return iin instanceof ISunmiSpManager ? (ISunmiSpManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
