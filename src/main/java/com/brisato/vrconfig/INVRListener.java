/*
 * Defines the calls a config service makes on a registered client, with both binder ends. Stub
 * dispatches incoming codes to the client's implementation; Proxy marshals calls on the caller's
 * side. Two calls return data, the package name and the SDK version. The other six carry at most
 * one int, with booleans sent as 1 or 0. Descriptor, codes and argument order must match on both
 * ends.
 */
package com.brisato.vrconfig;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the config service calls on a registered client.
 */
public interface INVRListener extends IInterface {
    String getPackageName() throws RemoteException;

    int getSdkVersion() throws RemoteException;

    void resetTracker() throws RemoteException;

    void setDebug(boolean debug) throws RemoteException;

    void setDistortionStat(int stat) throws RemoteException;

    void setFPS(boolean enable) throws RemoteException;

    void setLogLev(int level) throws RemoteException;

    void setLowPowerMode(boolean enable) throws RemoteException;

    abstract class Stub extends Binder implements INVRListener {
        /**
         * Sent as the token of every request and checked before any call is dispatched.
         */
        private static final String DESCRIPTOR = "com.brisato.vrconfig.INVRListener";
        /**
         * The codes are consecutive, so onTransact treats getPackageName through setLowPowerMode
         * as one range. A call appended here must also move that upper bound.
         */
        static final int TRANSACTION_getPackageName = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSdkVersion = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_resetTracker = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setDebug = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setDistortionStat = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setFPS = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setLogLev = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setLowPowerMode = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in-process, a Proxy otherwise.
         */
        public static INVRListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // instanceof is false for null, so a missing local interface falls through to the
            // Proxy.
            if (iin instanceof INVRListener) {
                return (INVRListener) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Handled before the range check because this code lies outside the call range.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Anything outside the eight call codes goes to Binder, which handles system codes and
            // returns false otherwise.
            if (code < TRANSACTION_getPackageName || code > TRANSACTION_setLowPowerMode) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked once for all eight calls, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getPackageName: {
                    String result = getPackageName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getSdkVersion: {
                    int result = getSdkVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Void calls break to the shared writeNoException below.
                case TRANSACTION_resetTracker:
                    resetTracker();
                    break;
                case TRANSACTION_setDebug:
                    // Booleans arrive as ints; any non-zero value is true.
                    setDebug(data.readInt() != 0);
                    break;
                case TRANSACTION_setDistortionStat:
                    setDistortionStat(data.readInt());
                    break;
                case TRANSACTION_setFPS:
                    setFPS(data.readInt() != 0);
                    break;
                case TRANSACTION_setLogLev:
                    setLogLev(data.readInt());
                    break;
                // Only TRANSACTION_setLowPowerMode reaches default, because the range check admits
                // no other code here.
                default:
                    setLowPowerMode(data.readInt() != 0);
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements INVRListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends the token and an optional int argument; returns the reply, positioned after the exception header.
             */
            private Parcel call(int code, Integer arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null arg writes nothing. The three argument-free calls pass null; the
                    // others pass their single int.
                    if (arg != null) {
                        data.writeInt(arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the client wrote, before any result is read.
                    reply.readException();
                    // The reply passes to the caller, which reads its result and recycles it; only
                    // data is recycled here.
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            public String getPackageName() throws RemoteException {
                Parcel reply = call(TRANSACTION_getPackageName, null);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            public int getSdkVersion() throws RemoteException {
                Parcel reply = call(TRANSACTION_getSdkVersion, null);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            public void resetTracker() throws RemoteException {
                // Void calls recycle the reply at once, since nothing follows the header.
                call(TRANSACTION_resetTracker, null).recycle();
            }

            public void setDebug(boolean debug) throws RemoteException {
                // true is sent as 1 and false as 0, matching the != 0 test in onTransact.
                call(TRANSACTION_setDebug, debug ? 1 : 0).recycle();
            }

            public void setDistortionStat(int stat) throws RemoteException {
                call(TRANSACTION_setDistortionStat, stat).recycle();
            }

            public void setFPS(boolean enable) throws RemoteException {
                call(TRANSACTION_setFPS, enable ? 1 : 0).recycle();
            }

            public void setLogLev(int level) throws RemoteException {
                call(TRANSACTION_setLogLev, level).recycle();
            }

            public void setLowPowerMode(boolean enable) throws RemoteException {
                call(TRANSACTION_setLowPowerMode, enable ? 1 : 0).recycle();
            }
        }
    }
}
