/*
 * Defines the callback side of the six-DoF service link as an Android Binder interface. The Stub
 * is what a client subclasses and hands to the service: its onTransact unpacks each incoming call
 * and runs the client's method. Proxy, returned by asInterface for a remote binder, packs the same
 * calls into Parcels. Both sides must agree on the descriptor token, the order of the transaction
 * codes and the argument layout, including the 1/0 marker written before an optional Bundle. Every
 * call is synchronous, so the caller blocks until the client's method returns.
 */
package ralvaren.valsatra.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback the client registers with the six-DoF service: the service asks for the client's
 * feature, version and enable state, and pushes device state changes and events.
 */
public interface IValsaTraListener extends IInterface {
    int getFeature() throws RemoteException;

    int getVersion() throws RemoteException;

    boolean isSdkEnable() throws RemoteException;

    void onValsaTraDevice(int state, int type) throws RemoteException;

    void onValsaTraEvent(Bundle event) throws RemoteException;

    abstract class Stub extends Binder implements IValsaTraListener {
        private static final String DESCRIPTOR = "ralvaren.valsatra.sdk.IValsaTraListener";
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, and Proxy and onTransact must
         * use the same numbers, so reordering these breaks remote calls.
         */
        static final int TRANSACTION_getFeature = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isSdkEnable = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onValsaTraDevice = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onValsaTraEvent = IBinder.FIRST_CALL_TRANSACTION + 4;

        private static class Proxy implements IValsaTraListener {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Each request starts with the descriptor token so that enforceInterface in the
             * receiving onTransact accepts it.
             */
            private Parcel data() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(Stub.DESCRIPTOR);
                return _data;
            }

            /** Sends data (recycled here) and returns the reply's int result, if any. */
            private int transact(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 makes the call synchronous, so it waits for the reply even for the
                    // void callbacks.
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply, before a result
                    // is read.
                    _reply.readException();
                    // Replies to the void callbacks hold only the exception header, so fewer than
                    // 4 bytes remain and 0 is returned and ignored; for isSdkEnable a reply of 1
                    // becomes true.
                    return _reply.dataAvail() >= 4 ? _reply.readInt() : 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getFeature() throws RemoteException {
                return transact(TRANSACTION_getFeature, data());
            }

            public int getVersion() throws RemoteException {
                return transact(TRANSACTION_getVersion, data());
            }

            public boolean isSdkEnable() throws RemoteException {
                return transact(TRANSACTION_isSdkEnable, data()) != 0;
            }

            public void onValsaTraDevice(int state, int type) throws RemoteException {
                Parcel _data = data();
                _data.writeInt(state);
                _data.writeInt(type);
                transact(TRANSACTION_onValsaTraDevice, _data);
            }

            public void onValsaTraEvent(Bundle event) throws RemoteException {
                Parcel _data = data();
                // Writes 1 and then the Bundle, or 0 alone for null; onTransact reads the marker
                // first to rebuild either a Bundle or null.
                if (event != null) {
                    _data.writeInt(1);
                    event.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                transact(TRANSACTION_onValsaTraEvent, _data);
            }
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object when the binder
            // is used inside its own process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IValsaTraListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the Stub itself comes back, so calls run directly without
            // Parcels; otherwise a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IValsaTraListener) {
                return (IValsaTraListener) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int result;
            // The three getters break to the shared tail, which writes the exception header and
            // then the int result; the void callbacks write only the header and return early.
            switch (code) {
                case TRANSACTION_getFeature:
                    data.enforceInterface(DESCRIPTOR);
                    result = getFeature();
                    break;
                case TRANSACTION_getVersion:
                    data.enforceInterface(DESCRIPTOR);
                    result = getVersion();
                    break;
                case TRANSACTION_isSdkEnable:
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as int 1 or 0, matching the != 0 test in Proxy.isSdkEnable.
                    result = isSdkEnable() ? 1 : 0;
                    break;
                case TRANSACTION_onValsaTraDevice:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy wrote them: state first, then type.
                    onValsaTraDevice(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onValsaTraEvent:
                    data.enforceInterface(DESCRIPTOR);
                    onValsaTraEvent(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                // Answers a descriptor query without checking a token, because such requests carry
                // none.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
    }
}
