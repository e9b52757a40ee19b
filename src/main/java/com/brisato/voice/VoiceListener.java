/*
 * Defines a binder callback interface with six calls (begin, final text, end, error, volume,
 * cancel) and the Stub/Proxy pair that carries it between processes. The receiving side subclasses
 * VoiceListenerStub and implements the callbacks; its onTransact checks the interface token,
 * unpacks arguments in a fixed order and invokes them. The calling side gets a VoiceListenerProxy
 * from asInterface, which packs the same arguments into a Parcel under the matching transaction
 * code and waits for the reply. Both ends must agree on the descriptor, the code numbering and the
 * argument order.
 */
package com.brisato.voice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface VoiceListener extends IInterface
{
	/**
	 * rec begin
	 */
	public void onAsrBegin() throws android.os.RemoteException;

	/**
	 * final asr result
	 */
	public void onAsrFinalResult(String text) throws android.os.RemoteException;

	/**
	 * rec end
	 */
	public void onAsrEnd() throws android.os.RemoteException;

	/**
	 * rec error
	 * 
	 * @param errorCode
	 * @param errorMessage
	 */
	public void onAsrFinishError(int errorCode, String errorMessage) throws android.os.RemoteException;

	/**
	 * rec volume
	 * 
	 * @param volume
	 */
	public void onAsrVolume(int volume) throws android.os.RemoteException;

	/**
	 * rec cancel
	 */
	public void onAsrCancel() throws android.os.RemoteException;

	/**
	 * Concrete subclasses supply the six callbacks; the instance itself is the binder handed to
	 * the other process.
	 */
	public static abstract class VoiceListenerStub extends Binder implements VoiceListener
	{

		/**
		 * Written as the interface token by the proxy and checked by enforceInterface here; both
		 * sides must use the identical string.
		 */
		private static final String DESCRIPTOR = "com.brisato.voicedriver.IVoiceListener";

		/** Construct the stub and attach it to the interface. */
		public VoiceListenerStub()
		{
			// Registers this object so queryLocalInterface in the same process returns it
			// directly.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into a VoiceListener interface,
		 * generating a proxy if needed.
		 */
		public static VoiceListener asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			// In-process callers get the stub itself and skip parceling; any other binder is
			// wrapped in a new proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)) && (iin instanceof VoiceListener))
			{
				return ((VoiceListener) iin);
			}
			return new VoiceListenerProxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION; changing the numbering on only one side
		 * sends calls to the wrong method.
		 */
		static final int TRANSACTION_onAsrBegin = IBinder.FIRST_CALL_TRANSACTION + 0;

		static final int TRANSACTION_onAsrFinalResult = IBinder.FIRST_CALL_TRANSACTION + 1;

		static final int TRANSACTION_onAsrEnd = IBinder.FIRST_CALL_TRANSACTION + 2;

		static final int TRANSACTION_onAsrFinishError = IBinder.FIRST_CALL_TRANSACTION + 3;

		static final int TRANSACTION_onAsrVolume = IBinder.FIRST_CALL_TRANSACTION + 4;

		static final int TRANSACTION_onAsrCancel = IBinder.FIRST_CALL_TRANSACTION + 5;

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				// Answers the framework's descriptor query without a token check.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_onAsrBegin:
				{
					// Throws SecurityException if the caller's token does not match DESCRIPTOR,
					// before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					this.onAsrBegin();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onAsrFinalResult:
				{
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					this.onAsrFinalResult(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onAsrEnd:
				{
					data.enforceInterface(DESCRIPTOR);
					this.onAsrEnd();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onAsrFinishError:
				{
					data.enforceInterface(DESCRIPTOR);
					// Reads the int before the string, matching the write order in the proxy's
					// onAsrFinishError.
					int _arg0;
					_arg0 = data.readInt();
					java.lang.String _arg1;
					_arg1 = data.readString();
					this.onAsrFinishError(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onAsrVolume:
				{
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					this.onAsrVolume(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onAsrCancel:
				{
					data.enforceInterface(DESCRIPTOR);
					this.onAsrCancel();
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Forwards each callback to the remote binder it wraps.
		 */
		static final class VoiceListenerProxy implements VoiceListener
		{
			private IBinder mRemote;

			VoiceListenerProxy(IBinder remote)
			{
				mRemote = remote;
			}

			public final IBinder asBinder()
			{
				return mRemote;
			}
			public final void onAsrBegin() throws android.os.RemoteException
			{
				// Parcels come from a pool and are returned in finally even if transact or
				// readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flag 0 makes a two-way call, so this waits until the receiver's callback
					// returns.
					mRemote.transact(TRANSACTION_onAsrBegin, _data, _reply, 0);
					// Rethrows any exception the receiver wrote into the reply.
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
			public final void onAsrFinalResult(java.lang.String text) throws android.os.RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(text);
					mRemote.transact(TRANSACTION_onAsrFinalResult, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
			public final void onAsrEnd() throws android.os.RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onAsrEnd, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
			public final void onAsrFinishError(int errorCode, java.lang.String errorMessage) throws android.os.RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(errorCode);
					_data.writeString(errorMessage);
					mRemote.transact(TRANSACTION_onAsrFinishError, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
			public final void onAsrVolume(int volume) throws android.os.RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(volume);
					mRemote.transact(TRANSACTION_onAsrVolume, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
			public final void onAsrCancel() throws android.os.RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onAsrCancel, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
