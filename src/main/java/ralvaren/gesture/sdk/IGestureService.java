/*
 * Sends gesture-service calls across processes. A client gets a Proxy from asInterface, whose
 * methods write their arguments after the interface token and then transact. The service's Stub
 * subclass receives these calls in onTransact and runs its own implementation. Listener
 * registration passes an IGestureListener as a binder, so the service can later call the client
 * back through that interface's Proxy. Request and reply layouts, codes and the descriptor must
 * match on both ends.
 */
package ralvaren.gesture.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the remote gesture service; events reach the client through
 * IGestureListener.
 */
public interface IGestureService extends IInterface {
    int getVersion() throws RemoteException;

    boolean isCameraGesture() throws RemoteException;

    void enableGesture(boolean active) throws RemoteException;

    void registerListener(IGestureListener listener) throws RemoteException;

    void unregisterListener(IGestureListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IGestureService {
        /**
         * Sent first in every request and compared by enforceInterface. A different string on
         * either side makes every call fail with a SecurityException.
         */
        private static final String DESCRIPTOR = "ralvaren.gesture.sdk.IGestureService";
        /**
         * Five consecutive codes starting at FIRST_CALL_TRANSACTION. Their numbers, not the method
         * names, select the method on the receiving side.
         */
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isCameraGesture = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_enableGesture = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 4;

        /**
         * Wraps a binder of another process; every call blocks until the reply arrives.
         */
        private static class Proxy implements IGestureService {

            /**
             * The remote binder; every call goes through its transact.
             */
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

            public int getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // No arguments are written; the token is the whole request.
                    this.mRemote.transact(TRANSACTION_getVersion, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isCameraGesture() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isCameraGesture, _data, _reply, 0);
                    _reply.readException();
                    // The service writes 1 or 0, and any non-zero value reads as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void enableGesture(boolean active) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The flag is sent as 1 or 0 and is the only value after the token. onTransact
                    // reads it back with a single readInt.
                    _data.writeInt(active ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_enableGesture, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerListener(IGestureListener listener) throws RemoteException {
                sendListener(TRANSACTION_registerListener, listener);
            }

            public void unregisterListener(IGestureListener listener) throws RemoteException {
                sendListener(TRANSACTION_unregisterListener, listener);
            }

            /**
             * A null listener travels as a null binder.
             */
            private void sendListener(int code, IGestureListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Only the listener's binder crosses. For a local Stub that is the Stub
                    // itself, which the service side receives as a remote reference.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(code, _data, _reply, 0);
                    // readException turns an exception written by the service into one thrown
                    // here, so even these void calls report failures.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Makes queryLocalInterface return this object, so a caller in the same process uses
            // it directly instead of going through Parcels.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in the same process, a Proxy otherwise.
         */
        public static IGestureService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Anything else found under the descriptor is wrapped as remote.
            if (iin == null || !(iin instanceof IGestureService)) {
                return new Proxy(obj);
            }
            return (IGestureService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getVersion: {
                    // Every case checks the token first, so a call meant for another interface is
                    // refused.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isCameraGesture: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isCameraGesture();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_enableGesture:
                    data.enforceInterface(DESCRIPTOR);
                    // Reverses the 1 or 0 written by the Proxy.
                    enableGesture(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerListener:
                    data.enforceInterface(DESCRIPTOR);
                    // Turns the binder back into a listener. In the client's own process it would
                    // be the Stub itself, and elsewhere a Proxy whose calls go back over Binder. A
                    // null binder gives a null listener.
                    registerListener(IGestureListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterListener:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterListener(IGestureListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    // Answers the descriptor query, which carries no token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes are left to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
