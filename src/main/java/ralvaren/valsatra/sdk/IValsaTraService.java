/*
 * Defines the service side of the six-DoF link as an Android Binder interface, the counterpart of
 * IValsaTraListener. A client calls asInterface on the service's binder and gets a Proxy that
 * packs each call into a Parcel. The service's Stub.onTransact checks the token, dispatches by
 * code and writes the exception header followed by any result. Listeners cross as strong binders
 * and are rebuilt on the service side through IValsaTraListener.Stub.asInterface, so the service
 * can call back into the client. Bundles travel behind a 1/0 null marker, and booleans travel as
 * int 1 or 0.
 */
package ralvaren.valsatra.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the six-DoF service: listener registration, the latest event as a Bundle
 * (see com.valsatra.ValsaTraEvent), device state and tracker reset.
 */
public interface IValsaTraService extends IInterface {
    int getVersion() throws RemoteException;

    void registerListener(IValsaTraListener listener) throws RemoteException;

    void unregisterListener(IValsaTraListener listener) throws RemoteException;

    Bundle getValsaTraEvent() throws RemoteException;

    boolean isRotationEnable() throws RemoteException;

    boolean isValsaTraConn() throws RemoteException;

    void reset() throws RemoteException;

    abstract class Stub extends Binder implements IValsaTraService {
        private static final String DESCRIPTOR = "ralvaren.valsatra.sdk.IValsaTraService";
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getValsaTraEvent = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isRotationEnable = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isValsaTraConn = IBinder.FIRST_CALL_TRANSACTION + 5;
        /**
         * reset is the last code, and onTransact's range check uses it as the upper bound, so a
         * new code must come after it and extend that check.
         */
        static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 6;

        private static class Proxy implements IValsaTraService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            private Parcel data() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(Stub.DESCRIPTOR);
                return _data;
            }

            /** Sends data (recycled here) and returns the reply after its exception header. */
            private Parcel transact(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    // The reply goes back unrecycled because the caller reads its result from it;
                    // every caller here recycles it in a finally block or right after the call.
                    return _reply;
                } finally {
                    // Only the request is recycled here, since the reply must outlive this method.
                    _data.recycle();
                }
            }

            private void transactListener(int code, IValsaTraListener listener) throws RemoteException {
                Parcel _data = data();
                // A null listener is sent as a null binder, and asInterface on the service side
                // then yields null.
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                // Register and unregister return nothing, so the reply is recycled as soon as its
                // exception header has been checked.
                transact(code, _data).recycle();
            }

            public int getVersion() throws RemoteException {
                Parcel _reply = transact(TRANSACTION_getVersion, data());
                try {
                    // The int follows the exception header that transact has already consumed.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            public void registerListener(IValsaTraListener listener) throws RemoteException {
                transactListener(TRANSACTION_registerListener, listener);
            }

            public void unregisterListener(IValsaTraListener listener) throws RemoteException {
                transactListener(TRANSACTION_unregisterListener, listener);
            }

            public Bundle getValsaTraEvent() throws RemoteException {
                Parcel _reply = transact(TRANSACTION_getValsaTraEvent, data());
                try {
                    // A leading 0 means the service returned null.
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                }
            }

            public boolean isRotationEnable() throws RemoteException {
                return readBoolean(TRANSACTION_isRotationEnable);
            }

            public boolean isValsaTraConn() throws RemoteException {
                return readBoolean(TRANSACTION_isValsaTraConn);
            }

            /**
             * Shared by both boolean queries: any nonzero int reads as true, matching the 1 or 0
             * the Stub writes.
             */
            private boolean readBoolean(int code) throws RemoteException {
                Parcel _reply = transact(code, data());
                try {
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                }
            }

            public void reset() throws RemoteException {
                // Nothing follows the exception header, so the reply is recycled at once.
                transact(TRANSACTION_reset, data()).recycle();
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null, a caller in the same process gets the service object itself,
         * and any other caller gets a Proxy.
         */
        public static IValsaTraService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IValsaTraService) {
                return (IValsaTraService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Descriptor queries carry no interface token, so they are answered before
            // enforceInterface runs.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the contiguous range from getVersion to reset do not belong to this
            // interface and go to Binder's default handling, so only valid codes reach the switch.
            if (code < TRANSACTION_getVersion || code > TRANSACTION_reset) {
                return super.onTransact(code, data, reply, flags);
            }
            // One token check covers every code in range; a mismatched token throws, and then the
            // service method is never called.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getVersion:
                    // The result is written after the exception header, which Proxy.transact reads
                    // first.
                    int version = getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    break;
                case TRANSACTION_registerListener:
                    // The binder is turned back into a listener, a Proxy when the client runs in
                    // another process, so the service's calls on it reach the client's Stub.
                    registerListener(IValsaTraListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterListener:
                    unregisterListener(IValsaTraListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_getValsaTraEvent:
                    Bundle event = getValsaTraEvent();
                    reply.writeNoException();
                    // Uses the same layout that Proxy.getValsaTraEvent reads: 1 and then the
                    // Bundle, or 0 for null.
                    if (event != null) {
                        reply.writeInt(1);
                        event.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                case TRANSACTION_isRotationEnable:
                    boolean rotation = isRotationEnable();
                    reply.writeNoException();
                    reply.writeInt(rotation ? 1 : 0);
                    break;
                case TRANSACTION_isValsaTraConn:
                    boolean conn = isValsaTraConn();
                    reply.writeNoException();
                    reply.writeInt(conn ? 1 : 0);
                    break;
                // After the range check the only code left is TRANSACTION_reset, so the default
                // case runs reset.
                default:
                    reset();
                    reply.writeNoException();
                    break;
            }
            return true;
        }
    }
}
