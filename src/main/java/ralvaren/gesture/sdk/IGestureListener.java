/*
 * Carries calls between processes over Binder. The caller holds a Proxy that writes each call into
 * a Parcel and transacts it, and the receiving Stub's onTransact reads it back and invokes the
 * method on the real implementation. Both ends must agree on the descriptor, the transaction codes
 * and the order of values in each Parcel, because nothing else identifies a method or its
 * arguments. Methods with results read them from the reply only after any exception the remote
 * side recorded.
 */
package ralvaren.gesture.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the gesture service calls on the client: version and enable queries, gesture and
 * hover events as Bundles.
 */
public interface IGestureListener extends IInterface {
    int getVersion() throws RemoteException;

    boolean isSdkEnable() throws RemoteException;

    void onGestureEvent(Bundle event) throws RemoteException;

    void onHoverEvent(Bundle event) throws RemoteException;

    abstract class Stub extends Binder implements IGestureListener {
        /**
         * Written as the interface token at the start of each request and checked by
         * enforceInterface on arrival.
         */
        private static final String DESCRIPTOR = "ralvaren.gesture.sdk.IGestureListener";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order. Changing the order on
         * one side sends calls to the wrong method.
         */
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isSdkEnable = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onGestureEvent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onHoverEvent = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Wraps a binder of another process; every call blocks until the reply arrives.
         */
        private static class Proxy implements IGestureListener {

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
                return readInt(TRANSACTION_getVersion);
            }

            public boolean isSdkEnable() throws RemoteException {
                // Booleans travel as an int, and any non-zero value reads as true.
                return readInt(TRANSACTION_isSdkEnable) != 0;
            }

            public void onGestureEvent(Bundle event) throws RemoteException {
                sendBundle(TRANSACTION_onGestureEvent, event);
            }

            public void onHoverEvent(Bundle event) throws RemoteException {
                sendBundle(TRANSACTION_onHoverEvent, event);
            }

            private int readInt(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception written by the remote side before the value is read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both parcels go back to the pool whether the call returned or threw.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A leading 1 marks a Bundle that follows, 0 a null one.
             */
            private void sendBundle(int code, Bundle event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (event != null) {
                        _data.writeInt(1);
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor, so asInterface in the same process finds
            // it and skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in the same process, a Proxy otherwise.
         */
        public static IGestureListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // An object found under the descriptor that does not implement this interface is also
            // treated as remote.
            if (iin == null || !(iin instanceof IGestureListener)) {
                return new Proxy(obj);
            }
            return (IGestureListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getVersion: {
                    // Throws SecurityException when the request's token names another interface.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isSdkEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isSdkEnable();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onGestureEvent:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the presence flag written by sendBundle, then reads the Bundle only
                    // when that flag was 1.
                    onGestureEvent(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onHoverEvent:
                    data.enforceInterface(DESCRIPTOR);
                    onHoverEvent(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                // The descriptor query carries no token, so it is answered without
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Other codes go to Binder's own handling, which returns false for codes it
                    // does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
