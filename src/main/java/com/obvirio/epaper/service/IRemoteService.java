/*
 * Defines the cross-process interface through which a client registers and unregisters an
 * IRemoteServiceCallback with the service. The service extends Stub, which unpacks incoming
 * transactions in onTransact and calls its own methods. A client passes the service binder to
 * asInterface and gets either the service object itself, when in the same process, or a Proxy that
 * writes each call into a Parcel and sends it with transact. Stub and Proxy agree on the
 * descriptor and the two transaction codes.
 */
package com.obvirio.epaper.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 与远程服务交互的接口
 * 包括注册和注销callback方法
 */
public interface IRemoteService extends IInterface {
    public abstract static class Stub extends Binder implements
            IRemoteService {

        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
         * so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.obvirio.epaper.service.IRemoteService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteService interface, generating a
         * proxy if needed.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds the object attached in the constructor only when the
            // binder lives in this process; otherwise calls go through a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteService))) {
                return ((IRemoteService) iin);
            }
            return new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            // Answers the framework's descriptor query without any interface token check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_registerCallback: {
                data.enforceInterface(DESCRIPTOR);
                IRemoteServiceCallback _arg0;
                // A null binder from the client becomes a null callback here, since asInterface
                // returns null for null.
                _arg0 = IRemoteServiceCallback.Stub.asInterface(data
                        .readStrongBinder());
                this.registerCallback(_arg0);
                // Writing no exception lets the proxy's readException return normally.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_unregisterCallback: {
                data.enforceInterface(DESCRIPTOR);
                IRemoteServiceCallback _arg0;
                _arg0 = IRemoteServiceCallback.Stub.asInterface(data
                        .readStrongBinder());
                this.unregisterCallback(_arg0);
                reply.writeNoException();
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
            }

        }

        private static class Proxy implements IRemoteService {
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

            public void registerCallback(IRemoteServiceCallback cb)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing locally.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder())
                            : (null)));
                    // Flags 0 makes a blocking call that waits for the reply parcel.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, so they are released even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(IRemoteServiceCallback cb)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder())
                            : (null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Stub and Proxy both use these codes; reordering them would send a register call to the
         * unregister branch.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

    }

    /**
     * Register a callback with the service.
     */
    public void registerCallback(IRemoteServiceCallback cb)
            throws RemoteException;

    public void unregisterCallback(IRemoteServiceCallback cb)
            throws RemoteException;
}
