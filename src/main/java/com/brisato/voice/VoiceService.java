/*
 * Defines a binder interface for controlling a remote voice service with ten calls, plus the
 * Stub/Proxy pair that marshals them. The service side subclasses VoiceServiceStub, implements the
 * calls and asBinder, and onTransact decodes each request; clients get a VoiceServiceProxy from
 * asInterface. Listeners travel as binders: registerListener sends the listener's binder, and the
 * stub turns it back into a VoiceListener so the service can call into the client's process.
 * Booleans cross as ints, and a result is read only after the exception header.
 */
package com.brisato.voice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VoiceService extends IInterface
{

	public void registerListener(VoiceListener l) throws RemoteException;

	public void unregisterListener(VoiceListener l) throws RemoteException;

	public void setPID(int pID) throws RemoteException;

	public void setPROP(int state) throws RemoteException;

	public boolean isMicrophoneVoice() throws RemoteException;

	public void setEnableVoice(boolean enable) throws RemoteException;

	public boolean getEnableVoice() throws RemoteException;

	public void startRecording() throws RemoteException;

	public void stopRecording() throws RemoteException;

	public void cancelRecognizer() throws RemoteException;

	/**
	 * Abstract and without asBinder, so a concrete subclass must implement it. No constructor here
	 * calls attachInterface, so queryLocalInterface finds this object only if a subclass attaches
	 * the same descriptor string; otherwise asInterface wraps even a local binder in a proxy.
	 */
	public abstract static class VoiceServiceStub extends Binder implements VoiceService
	{
		public static VoiceService asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			// The descriptor literal is repeated throughout this file; every copy must stay
			// identical or enforceInterface rejects the call.
			IInterface iin = obj.queryLocalInterface("com.brisato.voicedriver.IVoiceService");
			if (((iin != null)) && (iin instanceof VoiceService))
			{
				return ((VoiceService) iin);
			}
			return new VoiceServiceProxy(obj);
		}

		/**
		 * Codes run from FIRST_CALL_TRANSACTION + 0 to + 9 in declaration order, shared by stub
		 * and proxy.
		 */
		static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 0;

		static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 1;

		static final int TRANSACTION_setPID = IBinder.FIRST_CALL_TRANSACTION + 2;

		static final int TRANSACTION_setPROP = IBinder.FIRST_CALL_TRANSACTION + 3;

		static final int TRANSACTION_isMicrophoneVoice = IBinder.FIRST_CALL_TRANSACTION + 4;

		static final int TRANSACTION_setEnableVoice = IBinder.FIRST_CALL_TRANSACTION + 5;

		static final int TRANSACTION_getEnableVoice = IBinder.FIRST_CALL_TRANSACTION + 6;

		static final int TRANSACTION_startRecording = IBinder.FIRST_CALL_TRANSACTION + 7;

		static final int TRANSACTION_stopRecording = IBinder.FIRST_CALL_TRANSACTION + 8;

		static final int TRANSACTION_cancelRecognizer = IBinder.FIRST_CALL_TRANSACTION + 9;

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
				// Lets the framework query the descriptor; no token check.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString("com.brisato.voicedriver.IVoiceService");
					return true;
				}
				case TRANSACTION_registerListener:
				{
					data.enforceInterface("com.brisato.voicedriver.IVoiceService");
					VoiceListener _arg0;
					// Converted with VoiceListenerStub.asInterface: a binder from another process
					// becomes a VoiceListenerProxy, so callbacks cross back over binder; a null
					// binder yields null.
					_arg0 = VoiceListener.VoiceListenerStub.asInterface(data.readStrongBinder());
					this.registerListener(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterListener:
				{
					data.enforceInterface("com.brisato.voicedriver.IVoiceService");
					VoiceListener _arg0;
					// asInterface creates a new proxy for a remote binder on each call, so this is
					// not the same object passed to registerListener; only their asBinder()
					// results can identify the same client listener.
					_arg0 = VoiceListener.VoiceListenerStub.asInterface(data.readStrongBinder());
					this.unregisterListener(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setPID:
				{
					data.enforceInterface("com.brisato.voicedriver.IVoiceService");
					int _arg0;
					_arg0 = data.readInt();
					this.setPID(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setPROP:
				{
					data.enforceInterface("com.brisato.voicedriver.IVoiceService");
					int _arg0;
					_arg0 = data.readInt();
					this.setPROP(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isMicrophoneVoice:
				{
					data.enforceInterface("com.brisato.voicedriver.IVoiceService");
					// The result is written after writeNoException because the proxy calls
					// readException before readInt.
					boolean _result = this.isMicrophoneVoice();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_setEnableVoice:
				{
					data.enforceInterface("com.brisato.voicedriver.IVoiceService");
					boolean _arg0;
					// Any nonzero int reads as true; the proxy sends 1 or 0.
					_arg0 = (0 != data.readInt());
					this.setEnableVoice(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getEnableVoice:
				{
					data.enforceInterface("com.brisato.voicedriver.IVoiceService");
					boolean _result = this.getEnableVoice();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_startRecording:
				{
					data.enforceInterface("com.brisato.voicedriver.IVoiceService");
					this.startRecording();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_stopRecording:
				{
					data.enforceInterface("com.brisato.voicedriver.IVoiceService");
					this.stopRecording();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_cancelRecognizer:
				{
					data.enforceInterface("com.brisato.voicedriver.IVoiceService");
					this.cancelRecognizer();
					reply.writeNoException();
					return true;
				}
			}
			// Other codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side: wraps the remote binder and waits on each call until the service replies.
		 */
		static final class VoiceServiceProxy implements VoiceService
		{

			private IBinder mRemote;

			VoiceServiceProxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public final IBinder asBinder()
			{
				return mRemote;
			}

			@Override
			public final void registerListener(VoiceListener l) throws RemoteException
			{
				// Parcels are pooled and recycled in finally whatever transact throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.brisato.voicedriver.IVoiceService");
					// A null listener is sent as a null binder and reaches the service as null.
					_data.writeStrongBinder((((l != null)) ? (l.asBinder()) : (null)));
					mRemote.transact(TRANSACTION_registerListener, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public final void unregisterListener(VoiceListener l) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.brisato.voicedriver.IVoiceService");
					_data.writeStrongBinder((((l != null)) ? (l.asBinder()) : (null)));
					mRemote.transact(TRANSACTION_unregisterListener, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public final void setPID(int pID) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.brisato.voicedriver.IVoiceService");
					// The int is passed through unchanged; its meaning is left to the service.
					_data.writeInt(pID);
					mRemote.transact(TRANSACTION_setPID, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public final void setPROP(int state) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.brisato.voicedriver.IVoiceService");
					_data.writeInt(state);
					mRemote.transact(TRANSACTION_setPROP, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public final boolean isMicrophoneVoice() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.brisato.voicedriver.IVoiceService");
					mRemote.transact(TRANSACTION_isMicrophoneVoice, _data, _reply, 0);
					// Rethrows any exception the service wrote; only then is the boolean read.
					_reply.readException();
					return (0 != _reply.readInt());
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public final void setEnableVoice(boolean enable) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.brisato.voicedriver.IVoiceService");
					// Sent as 1 or 0 and decoded by the stub as nonzero meaning true.
					_data.writeInt(enable ? 1 : 0);
					mRemote.transact(TRANSACTION_setEnableVoice, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public final boolean getEnableVoice() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.brisato.voicedriver.IVoiceService");
					mRemote.transact(TRANSACTION_getEnableVoice, _data, _reply, 0);
					_reply.readException();
					return (0 != _reply.readInt());
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public final void startRecording() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.brisato.voicedriver.IVoiceService");
					// No arguments: only the interface token is written.
					mRemote.transact(TRANSACTION_startRecording, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public final void stopRecording() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.brisato.voicedriver.IVoiceService");
					mRemote.transact(TRANSACTION_stopRecording, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public final void cancelRecognizer() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.brisato.voicedriver.IVoiceService");
					mRemote.transact(TRANSACTION_cancelRecognizer, _data, _reply, 0);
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
