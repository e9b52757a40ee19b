/*
 * Defines the Binder interface of a remote VR config service and its marshalling for both ends. A
 * client calls asInterface on the service's binder. In the same process it gets the Stub subclass
 * itself, so calls go straight through; across processes it gets a Proxy, which writes the
 * interface token and arguments into a Parcel, transacts, then reads back the exception header and
 * result. On the service side onTransact checks the token, reads the arguments in the order the
 * Proxy wrote them, calls the abstract method and writes the reply. Both ends must agree on the
 * transaction codes and on the order of fields in each parcel.
 */
package com.brisato.vrconfig;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Remote config service: optics config, channel, performance levels; calls clients back through INVRListener.
 */
public interface INVRService extends IInterface {
    String getChannel() throws RemoteException;

    NVRConfig getNVRConfig() throws RemoteException;

    void registerListener(INVRListener listener) throws RemoteException;

    void unregisterListener(INVRListener listener) throws RemoteException;

    void setCPUPerformanceLevel(int level) throws RemoteException;

    void setGPUPerformanceLevel(int level) throws RemoteException;

    void setDTRLevel(int level) throws RemoteException;

    void setEnableHelper(String pkg, boolean enable) throws RemoteException;

    void setPlatform(int platform) throws RemoteException;

    abstract class Stub extends Binder implements INVRService {
        /**
         * Interface token written first in every request and checked by enforceInterface. Both
         * ends must use the same string, or every call fails that check.
         */
        private static final String DESCRIPTOR = "com.brisato.vrconfig.INVRService";
        /**
         * Codes run one after another from FIRST_CALL_TRANSACTION, in declaration order.
         * onTransact relies on this unbroken range, so a new method must take the code after
         * setPlatform, and the range check's upper bound must move with it.
         */
        static final int TRANSACTION_getChannel = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getNVRConfig = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setCPUPerformanceLevel = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setGPUPerformanceLevel = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setDTRLevel = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setEnableHelper = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setPlatform = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface
            // returns it to in-process callers instead of wrapping it in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in-process, a Proxy otherwise.
         */
        public static INVRService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INVRService) {
                return (INVRService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query. It carries no interface
            // token, so it is answered before enforceInterface runs.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range go to Binder's default handling. This check is what lets the
            // switch's default case stand for setPlatform alone.
            if (code < TRANSACTION_getChannel || code > TRANSACTION_setPlatform) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the caller's token differs, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getChannel: {
                    String result = getChannel();
                    // The exception header must come before the result, because the Proxy's
                    // readException consumes it before readString.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getNVRConfig: {
                    NVRConfig result = getNVRConfig();
                    reply.writeNoException();
                    // A leading int marks presence: 1 followed by the config's fields, or 0 for
                    // null. Proxy.getNVRConfig reads the same flag before calling CREATOR.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerListener:
                    // The listener arrives as the binder that sendListener wrote, and is wrapped
                    // back into an INVRListener before the call.
                    registerListener(INVRListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterListener:
                    unregisterListener(INVRListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setCPUPerformanceLevel:
                    setCPUPerformanceLevel(data.readInt());
                    break;
                case TRANSACTION_setGPUPerformanceLevel:
                    setGPUPerformanceLevel(data.readInt());
                    break;
                case TRANSACTION_setDTRLevel:
                    setDTRLevel(data.readInt());
                    break;
                case TRANSACTION_setEnableHelper:
                    // Arguments are read in the order Proxy.setEnableHelper writes them: the
                    // string, then the boolean as an int, where any nonzero value means true.
                    setEnableHelper(data.readString(), data.readInt() != 0);
                    break;
                default:
                    setPlatform(data.readInt());
                    break;
            }
            // All void methods share this reply, which carries only the exception header that the
            // Proxy's call() reads.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements INVRService {
            /**
             * The remote service's binder; every method is one transact on it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * A new data parcel holding the interface token.
             */
            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends data (recycled here) and returns the reply, positioned after the exception header.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes this a two-way call that waits for the reply. readException
                    // rethrows an exception the service wrote, so callers only get back a reply
                    // that succeeded.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    // data is recycled even when transact or readException throws, so the caller
                    // must not touch it after call().
                    data.recycle();
                }
            }

            private void sendInt(int code, int value) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(value);
                // The reply holds nothing but the exception header, so it is recycled at once.
                call(code, data).recycle();
            }

            private void sendListener(int code, INVRListener listener) throws RemoteException {
                Parcel data = obtain();
                // A null listener is sent as a null binder.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(code, data).recycle();
            }

            public String getChannel() throws RemoteException {
                // call() consumes the parcel from obtain(). The reply is recycled in finally,
                // after the result has been read.
                Parcel reply = call(TRANSACTION_getChannel, obtain());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            public NVRConfig getNVRConfig() throws RemoteException {
                Parcel reply = call(TRANSACTION_getNVRConfig, obtain());
                try {
                    // Mirrors onTransact's presence flag: 0 gives null, otherwise the fields
                    // follow and CREATOR rebuilds the config.
                    return reply.readInt() != 0 ? NVRConfig.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            public void registerListener(INVRListener listener) throws RemoteException {
                sendListener(TRANSACTION_registerListener, listener);
            }

            public void unregisterListener(INVRListener listener) throws RemoteException {
                sendListener(TRANSACTION_unregisterListener, listener);
            }

            public void setCPUPerformanceLevel(int level) throws RemoteException {
                sendInt(TRANSACTION_setCPUPerformanceLevel, level);
            }

            public void setGPUPerformanceLevel(int level) throws RemoteException {
                sendInt(TRANSACTION_setGPUPerformanceLevel, level);
            }

            public void setDTRLevel(int level) throws RemoteException {
                sendInt(TRANSACTION_setDTRLevel, level);
            }

            public void setEnableHelper(String pkg, boolean enable) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pkg);
                // Booleans travel as 1 or 0, and the Stub reads them back with != 0.
                data.writeInt(enable ? 1 : 0);
                call(TRANSACTION_setEnableHelper, data).recycle();
            }

            public void setPlatform(int platform) throws RemoteException {
                sendInt(TRANSACTION_setPlatform, platform);
            }
        }
    }
}
