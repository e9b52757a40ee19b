/*
 * Defines a one-way Binder callback channel through which a service pushes key, touch, switch,
 * permission, problem and string events to a client. Stub.asInterface returns a same-process Stub
 * directly and otherwise wraps the remote IBinder in a Proxy. Each Proxy method writes the
 * interface token and its arguments, then sends them with a fixed transaction code.
 * Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * matching abstract method on the receiver. Both ends must agree on codes and argument order,
 * since nothing else identifies the fields.
 */
package com.aldero.dataprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceCallback extends IInterface {
    void pushKeyEvent(int keyCode, int state) throws RemoteException;

    void pushLogicSwitchEvent(int sleepEnable) throws RemoteException;

    void pushPermission(boolean ok) throws RemoteException;

    void pushProblem(int problem) throws RemoteException;

    void pushString(String str) throws RemoteException;

    void pushTouchEvent(int touchState, int echo, int x, int y) throws RemoteException;

    abstract class Stub extends Binder implements IServiceCallback {
        /**
         * Written first in every parcel and checked by enforceInterface on receipt, which throws
         * SecurityException when the token does not match.
         */
        private static final String DESCRIPTOR = "com.aldero.dataprovider.IServiceCallback";
        /**
         * Codes do not follow declaration order (touch is 2, permission is 5); changing any value
         * breaks calls with a peer using the current numbering.
         */
        static final int TRANSACTION_pushKeyEvent = 1;
        static final int TRANSACTION_pushLogicSwitchEvent = 3;
        static final int TRANSACTION_pushPermission = 5;
        static final int TRANSACTION_pushProblem = 4;
        static final int TRANSACTION_pushString = 6;
        static final int TRANSACTION_pushTouchEvent = 2;

        /**
         * Client-side implementation that forwards each call across the process boundary to
         * mRemote.
         */
        private static class Proxy implements IServiceCallback {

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

            public void pushKeyEvent(int keyCode, int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(keyCode);
                    _data.writeInt(state);
                    // FLAG_ONEWAY with a null reply makes the call return without waiting for the
                    // receiver, so no result or remote exception comes back; every method below
                    // works the same way.
                    this.mRemote.transact(TRANSACTION_pushKeyEvent, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }

            public void pushLogicSwitchEvent(int sleepEnable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(sleepEnable);
                    this.mRemote.transact(TRANSACTION_pushLogicSwitchEvent, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void pushPermission(boolean ok) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Booleans travel as an int, 1 for true and 0 for false; onTransact turns any
                    // nonzero value back into true.
                    _data.writeInt(ok ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_pushPermission, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void pushProblem(int problem) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(problem);
                    this.mRemote.transact(TRANSACTION_pushProblem, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void pushString(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // writeString accepts null, so a null string reaches the receiver as null.
                    _data.writeString(data);
                    this.mRemote.transact(TRANSACTION_pushString, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void pushTouchEvent(int touchState, int echo, int x, int y) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // This order must match the four readInt calls in onTransact: touchState,
                    // echo, x, y.
                    _data.writeInt(touchState);
                    _data.writeInt(echo);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    this.mRemote.transact(TRANSACTION_pushTouchEvent, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is
            // how asInterface avoids a Proxy for same-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceCallback asInterface(IBinder obj) {
            // A null binder yields a null callback rather than a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Any other result, including a local object that is not an IServiceCallback, is
            // wrapped in a Proxy that goes through transact.
            if (iin == null || !(iin instanceof IServiceCallback)) {
                return new Proxy(obj);
            }
            return (IServiceCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_pushKeyEvent:
                    // The token is read and checked before any argument, so the read position
                    // lines up with the first argument the Proxy wrote.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readInt becomes keyCode
                    // and the second state, matching the write order.
                    pushKeyEvent(data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_pushTouchEvent:
                    data.enforceInterface(DESCRIPTOR);
                    pushTouchEvent(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_pushLogicSwitchEvent /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    pushLogicSwitchEvent(data.readInt());
                    return true;
                case TRANSACTION_pushProblem /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    pushProblem(data.readInt());
                    return true;
                case TRANSACTION_pushPermission /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    pushPermission(data.readInt() != 0);
                    return true;
                case TRANSACTION_pushString /*6*/:
                    data.enforceInterface(DESCRIPTOR);
                    pushString(data.readString());
                    return true;
                // Answers the framework's descriptor query without a token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder, which handles its own system transactions and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
