/*
 * Defines the one-way callback the service uses to tell a client that a task's status changed. The
 * client extends Stub to receive notifyStatusChanged in onTransact; the service holds a Proxy from
 * asInterface, which sends the two ints with FLAG_ONEWAY so the service does not wait for the
 * client.
 */
package com.obvirio.epaper.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL, Handling of the new events. 
 */
public interface IRemoteServiceCallback extends IInterface {
    public abstract static class Stub extends Binder implements
            IRemoteServiceCallback {

        /**
         * Must match on both ends, because enforceInterface compares it with the token the proxy
         * writes.
         */
        private static final String DESCRIPTOR = "com.obvirio.epaper.service.IRemoteServiceCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteServiceCallback))) {
                return ((IRemoteServiceCallback) iin);
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_notifyStatusChanged: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0;
                // The ints are read in the order the proxy writes them: update type first, then
                // status.
                _arg0 = data.readInt();
                int _arg1;
                _arg1 = data.readInt();
                // No reply is written, matching the one-way call that supplies no reply parcel.
                this.notifyStatusChanged(_arg0, _arg1);
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRemoteServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void notifyStatusChanged(int updateType, int status)
                    throws RemoteException {
                // Only a data parcel is obtained, because a one-way transaction has no reply.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(updateType);
                    _data.writeInt(status);
                    // With FLAG_ONEWAY, transact returns without waiting for the client to handle
                    // the call, and exceptions thrown there do not come back to the service.
                    mRemote.transact(Stub.TRANSACTION_notifyStatusChanged,
                            _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the parcel is released even if transact throws.
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_notifyStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

    }

    /**
     * Called by the server to notify the client that a task has changed status.
     */
    public void notifyStatusChanged(int updateMode, int status)
            throws RemoteException;
}
