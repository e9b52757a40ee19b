/*
 * Exposes one binder call that returns an int from the sleep service. Stub.asInterface yields the
 * local object in-process or a Proxy otherwise. The Proxy writes the interface token and the one
 * transaction code, rethrows any remote exception and reads back the int. Stub.onTransact does the
 * reverse on the service side, so both must keep the same descriptor and code.
 */
package com.brisato.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the system sleep service.
 */
public interface SysSleepApi extends IInterface {
    int getSysSleepTime() throws RemoteException;

    abstract class Stub extends Binder implements SysSleepApi {
        /**
         * Sent as the interface token by Proxy and verified by enforceInterface.
         */
        private static final String DESCRIPTOR = "com.brisato.api.SysSleepApi";
        /**
         * The only code; both processes must agree on it.
         */
        static final int TRANSACTION_getSysSleepTime = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Wraps a binder of another process; the call blocks until the reply arrives.
         */
        private static class Proxy implements SysSleepApi {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * A remote exception is rethrown by readException before any int is read. Both parcels
             * are recycled whether the call returns or throws.
             */
            public int getSysSleepTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getSysSleepTime, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Lets queryLocalInterface return this object, so asInterface skips the Proxy in the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in the same process, a Proxy otherwise.
         */
        public static SysSleepApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface of another type also falls back to a Proxy.
            if (iin == null || !(iin instanceof SysSleepApi)) {
                return new Proxy(obj);
            }
            return (SysSleepApi) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Checks the token, calls the implementation, then writes the no-exception marker followed
         * by the int, the order Proxy reads them in.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getSysSleepTime: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getSysSleepTime();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Answers a descriptor query without a token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any other code is left to Binder.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
