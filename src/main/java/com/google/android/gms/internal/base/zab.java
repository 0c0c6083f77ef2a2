/*
 * Base for a Binder serving one interface: it registers itself under the given descriptor, checks
 * each user-range call's interface token, then hands the call to the subclass's
 * dispatchTransaction.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zab extends Binder implements IInterface {
    public zab(String interfaceDescriptor) {
        // Makes queryLocalInterface with this descriptor return this object, so callers in the
        // same process skip parceling.
        attachInterface(this, interfaceDescriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean isValid;
        // Codes above the user range are system transactions handled by Binder itself
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            isValid = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(getInterfaceDescriptor());
            isValid = false;
        }
        // A system code that Binder did not handle still falls through to dispatchTransaction.
        return isValid ? true : dispatchTransaction(code, data, reply, flags);
    }

    public abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);
}
