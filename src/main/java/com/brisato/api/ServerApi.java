/*
 * Carries the system server API across processes as a binder contract. Stub.asInterface gives a
 * caller either the local service object or a Proxy. Because no method takes arguments, each Proxy
 * method sends only the interface token and a transaction code, then reads its typed result back.
 * Stub.onTransact on the service side checks the token, calls the abstract method and writes the
 * no-exception marker. It then writes the result in the form the Proxy expects: a string, a string
 * list, a typed list, or a presence flag followed by a theme. The codes and every read/write pair
 * must stay in step on both sides.
 */
package com.brisato.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the system server API service: language, time zone, device name, themes,
 * WPS and VR version. Lists come back as ArrayList.
 */
public interface ServerApi extends IInterface {
    String getCurrentLang() throws RemoteException;

    List<String> getLang() throws RemoteException;

    String getCurrentTimezone() throws RemoteException;

    String getDeviceName() throws RemoteException;

    List<ThemeApiData> getTheme() throws RemoteException;

    ThemeApiData getCurrentTheme() throws RemoteException;

    void openWps() throws RemoteException;

    String getVRVersion() throws RemoteException;

    abstract class Stub extends Binder implements ServerApi {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact.
         */
        private static final String DESCRIPTOR = "com.brisato.api.ServerApi";
        /**
         * The eight codes follow declaration order from FIRST_CALL_TRANSACTION. Changing the order
         * or inserting a method shifts the numbers both sides rely on.
         */
        static final int TRANSACTION_getCurrentLang = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getLang = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getCurrentTimezone = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getDeviceName = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getTheme = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCurrentTheme = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_openWps = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getVRVersion = IBinder.FIRST_CALL_TRANSACTION + 7;

        /**
         * Wraps a binder of another process; every call blocks until the reply arrives.
         */
        private static class Proxy implements ServerApi {

            /**
             * Binder of the service process, used by every call.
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

            /**
             * Sends a call without arguments and returns the reply after rethrowing a remote
             * exception; the caller reads the result and recycles the reply.
             */
            private Parcel call(int code) throws RemoteException {
                // The request is recycled here once the transaction is done. The reply outlives
                // this method so its result can still be read.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(code, _data, _reply, 0);
                    // A remote exception is rethrown here, before any result is read.
                    _reply.readException();
                } finally {
                    _data.recycle();
                }
                return _reply;
            }

            /**
             * Shared by the four String getters. It reads the single string the service wrote and
             * recycles the reply on every path.
             */
            private String callString(int code) throws RemoteException {
                Parcel _reply = call(code);
                try {
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                }
            }

            public String getCurrentLang() throws RemoteException {
                return callString(TRANSACTION_getCurrentLang);
            }

            public List<String> getLang() throws RemoteException {
                Parcel _reply = call(TRANSACTION_getLang);
                try {
                    // Mirrors writeStringList on the service side; a null list written there comes
                    // back as null.
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                }
            }

            public String getCurrentTimezone() throws RemoteException {
                return callString(TRANSACTION_getCurrentTimezone);
            }

            public String getDeviceName() throws RemoteException {
                return callString(TRANSACTION_getDeviceName);
            }

            public List<ThemeApiData> getTheme() throws RemoteException {
                Parcel _reply = call(TRANSACTION_getTheme);
                try {
                    // Each element is rebuilt by ThemeApiData.CREATOR, field by field in the order
                    // writeToParcel wrote them.
                    return _reply.createTypedArrayList(ThemeApiData.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            public ThemeApiData getCurrentTheme() throws RemoteException {
                Parcel _reply = call(TRANSACTION_getCurrentTheme);
                try {
                    // A leading 0 stands for a null result.
                    return _reply.readInt() != 0 ? ThemeApiData.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                }
            }

            public void openWps() throws RemoteException {
                // There is no result to read, but call still runs readException, so a remote
                // failure is rethrown before the reply is recycled.
                call(TRANSACTION_openWps).recycle();
            }

            public String getVRVersion() throws RemoteException {
                return callString(TRANSACTION_getVRVersion);
            }
        }

        public Stub() {
            // Lets queryLocalInterface return this object, so in-process callers bypass parcels.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in the same process, a Proxy otherwise.
         */
        public static ServerApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface that is not a ServerApi also falls back to a Proxy.
            if (iin == null || !(iin instanceof ServerApi)) {
                return new Proxy(obj);
            }
            return (ServerApi) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * No case reads arguments. Each checks the token, calls the implementation, then writes
         * the no-exception marker ahead of the result, which is the order call and readException
         * expect.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getCurrentLang: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getCurrentLang();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getLang: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = getLang();
                    reply.writeNoException();
                    // Paired with createStringArrayList in Proxy.getLang.
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getCurrentTimezone: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getCurrentTimezone();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getDeviceName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getDeviceName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getTheme: {
                    data.enforceInterface(DESCRIPTOR);
                    List<ThemeApiData> _result = getTheme();
                    reply.writeNoException();
                    // Paired with createTypedArrayList in Proxy.getTheme; each theme is written
                    // with its own writeToParcel.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getCurrentTheme: {
                    data.enforceInterface(DESCRIPTOR);
                    ThemeApiData _result = getCurrentTheme();
                    reply.writeNoException();
                    // The flag is 1 followed by the theme, or 0 alone for null, as
                    // Proxy.getCurrentTheme reads it.
                    if (_result != null) {
                        reply.writeInt(1);
                        // The flag marks the parcel as a return value; ThemeApiData.writeToParcel
                        // ignores flags, so the bytes are the same either way.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_openWps:
                    data.enforceInterface(DESCRIPTOR);
                    openWps();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getVRVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getVRVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Answers a descriptor query without checking a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed here go to Binder for its framework transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
