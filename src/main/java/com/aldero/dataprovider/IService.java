/*
 * Defines the binder contract between a client and the data-provider service and carries it across
 * processes. A caller turns a binder into an IService with Stub.asInterface, which returns the
 * service object itself in its own process, or otherwise a Proxy that packs each call into a
 * Parcel with the interface token and a fixed transaction code. On the service side
 * Stub.onTransact checks the token, unpacks the arguments in the same order, calls the abstract
 * method and writes the reply. Both sides must agree on the codes and on the order of every write
 * and read.
 */
package com.aldero.dataprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the data-provider service: callback registration, the permission request
 * (answered through IServiceCallback.pushPermission) and the current head quaternion.
 */
public interface IService extends IInterface {
    void registerCallback(IServiceCallback callback) throws RemoteException;

    void unregisterCallback(IServiceCallback callback) throws RemoteException;

    void permissionObtain(String key) throws RemoteException;

    Quaternion getQuaternion() throws RemoteException;

    abstract class Stub extends Binder implements IService {
        /**
         * Proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface, so both processes must use the same value.
         */
        private static final String DESCRIPTOR = "com.aldero.dataprovider.IService";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION in declaration order.
         * Renumbering them breaks any client or service still built with the old numbering.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_permissionObtain = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getQuaternion = IBinder.FIRST_CALL_TRANSACTION + 3;

        private static class Proxy implements IService {

            /**
             * The binder of the service, possibly in another process; every call blocks in
             * transact until the reply arrives.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void registerCallback(IServiceCallback callback) throws RemoteException {
                transactCallback(TRANSACTION_registerCallback, callback);
            }

            public void unregisterCallback(IServiceCallback callback) throws RemoteException {
                transactCallback(TRANSACTION_unregisterCallback, callback);
            }

            /**
             * Serves both register and unregister, which differ only in the transaction code. The
             * reply carries nothing but the exception marker.
             */
            private void transactCallback(int code, IServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback crosses as a null binder, and onTransact turns that back
                    // into null through IServiceCallback.Stub.asInterface.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply instead of the
                    // no-exception marker.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Only the key travels with this call; the answer comes later through
             * IServiceCallback.pushPermission, not in this reply.
             */
            public void permissionObtain(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(key);
                    this.mRemote.transact(TRANSACTION_permissionObtain, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Quaternion getQuaternion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getQuaternion, _data, _reply, 0);
                    _reply.readException();
                    // A leading 0 means the service returned null.
                    return _reply.readInt() != 0 ? Quaternion.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it and
            // asInterface can skip the Proxy inside the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A same-process caller gets the service object directly, so its calls never go through
         * parcels.
         */
        public static IService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IService) {
                return (IService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads arguments in the order Proxy wrote them, calls the
         * implementation, and writes the no-exception marker before any result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(IServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_permissionObtain:
                    data.enforceInterface(DESCRIPTOR);
                    permissionObtain(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getQuaternion:
                    data.enforceInterface(DESCRIPTOR);
                    Quaternion q = getQuaternion();
                    reply.writeNoException();
                    // A presence flag precedes the quaternion, 1 followed by its fields or 0
                    // alone, matching the readInt test in Proxy.getQuaternion.
                    if (q != null) {
                        reply.writeInt(1);
                        q.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                // Answers a descriptor query from the binder framework without checking a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder, which handles the framework's own transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
