/*
 * Declares the cross-process contract for a virtual mouse and implements both ends. Stub is the
 * service side: it decodes each transaction code into a call on the local implementation. Proxy is
 * the client side: it packs arguments into a Parcel and waits for the reply. Both ends rely on the
 * same descriptor, the same four codes and the same argument order, so a change on one side must
 * be made on the other.
 */
package com.brisato.virtualmouse.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the virtual mouse service: moves the cursor and switches the mouse on and
 * off.
 */
public interface IVirtualMouseService extends IInterface {
    void moveCursorBy(int dx, int dy) throws RemoteException;

    boolean isActive() throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    abstract class Stub extends Binder implements IVirtualMouseService {
        /**
         * Written first into every request and checked by enforceInterface, so a parcel meant for
         * another interface is rejected.
         */
        private static final String DESCRIPTOR = "com.brisato.virtualmouse.aidl.IVirtualMouseService";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order; client and service must
         * agree on them.
         */
        static final int TRANSACTION_moveCursorBy = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Wraps a binder of another process; every call blocks until the reply arrives.
         */
        private static class Proxy implements IVirtualMouseService {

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

            public void moveCursorBy(int dx, int dy) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // Both parcels come from the pool and go back in finally, on success or on
                // exception.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(dx);
                    _data.writeInt(dy);
                    // Flags 0 makes a two-way call, so transact blocks until the reply arrives.
                    this.mRemote.transact(TRANSACTION_moveCursorBy, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isActive() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isActive, _data, _reply, 0);
                    _reply.readException();
                    // The boolean travels as an int, 1 or 0; any non-zero value reads as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void start() throws RemoteException {
                call(TRANSACTION_start);
            }

            public void stop() throws RemoteException {
                call(TRANSACTION_stop);
            }

            /**
             * Shared path for the calls that have no arguments and no result.
             */
            private void call(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface finds it in the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in the same process, a Proxy otherwise.
         */
        public static IVirtualMouseService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object of another type under the same descriptor also gets a Proxy.
            if (iin == null || !(iin instanceof IVirtualMouseService)) {
                return new Proxy(obj);
            }
            return (IVirtualMouseService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_moveCursorBy:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so dx and then dy are read in the
                    // order the Proxy wrote them.
                    moveCursorBy(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isActive: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isActive();
                    reply.writeNoException();
                    // The result follows the no-exception header, matching the Proxy's read order.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_start:
                    data.enforceInterface(DESCRIPTOR);
                    start();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    reply.writeNoException();
                    return true;
                // Answers descriptor queries without enforceInterface, since such a request
                // carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder, which handles its system codes and returns false
                    // for anything else.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
