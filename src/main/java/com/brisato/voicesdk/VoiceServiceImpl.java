/*
 * Client side of a bound remote voice service. onStart binds by action and package; when the
 * connection arrives, the binder is wrapped, the local callback stub is registered, and the result
 * is reported through onServiceReady. Remote recognition callbacks land in the stub and are passed
 * on to the single OnVoiceServiceListener, which must be set before onStart because onStop clears
 * it. While not connected, commands do nothing and getters return false; a RemoteException is
 * printed and swallowed. onStop unregisters the stub, resets state and unbinds.
 */
package com.brisato.voicesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brisato.voice.VoiceListener;
import com.brisato.voice.VoiceService;

public class VoiceServiceImpl implements IVoiceSdkService {
    Context mContext;
    ServiceConnectionImpl mServiceConnection;
    VoiceService mService;
    OnVoiceServiceListener mOnVoiceServiceListener;
    /**
     * True only after registerListener succeeded on the current connection; onStop resets it.
     */
    boolean isServiceEnable = false;

    /**
     * One stub instance lasts for the object's life, so the same reference is registered on
     * connect and unregistered in onStop; each callback is dropped when no listener is set.
     */
    private VoiceListener mListener = new VoiceListener.VoiceListenerStub() {
        @Override
        public void onAsrBegin() throws RemoteException {
            Log.e("Logger", "demo onAsrBegin");

            if (mOnVoiceServiceListener != null) {
                mOnVoiceServiceListener.onAsrBegin();
            }
        }

        @Override
        public void onAsrCancel() throws RemoteException {
            Log.e("Logger", "onAsrCancel");

            if (mOnVoiceServiceListener != null) {
                mOnVoiceServiceListener.onAsrCancel();
            }
        }

        @Override
        public void onAsrEnd() throws RemoteException {
            Log.e("Logger", "demo onAsrEnd");

            if (mOnVoiceServiceListener != null) {
                mOnVoiceServiceListener.onAsrEnd();
            }
        }

        @Override
        public void onAsrFinalResult(String text) throws RemoteException {
            Log.e("Logger", "demo " + "onAsrFinalResult:" + text);

            if (mOnVoiceServiceListener != null) {
                mOnVoiceServiceListener.onAsrFinalResult(text);
            }
        }

        @Override
        public void onAsrFinishError(int category, String message) throws RemoteException {
            Log.e("Logger", "demo onAsrFinishError");

            if (mOnVoiceServiceListener != null) {
                mOnVoiceServiceListener.onAsrFinishError(category, message);
            }
        }

        @Override
        public void onAsrVolume(int volume) throws RemoteException {
            Log.e("Logger", "demo " + "onAsrVolume:" + volume);

            if (mOnVoiceServiceListener != null) {
                mOnVoiceServiceListener.onAsrVolume(volume);
            }
        }
    };

    public VoiceServiceImpl(Context context) {
        mContext = context;
    }

    private void bindService() {
        // Targets the service by action plus explicit package; BIND_AUTO_CREATE starts the service
        // if it is not running, and the result arrives later in ServiceConnectionImpl.
        Intent intent = new Intent(VoiceSdk.SERVICE_NAAME);

        intent.setPackage(VoiceSdk.PACKAGE_NAAME);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        mContext.unbindService(mServiceConnection);
    }

    public void cancelRecognizer() {
        if (mService != null)
            try {
                mService.cancelRecognizer();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    public boolean getEnableVoice() {
        if (mService == null) {
            return false;
        }

        // A failed remote call yields false, the same value as a disabled state.
        boolean ret = false;
        try {
            ret = mService.getEnableVoice();
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    public boolean isMicrophoneVoice() {
        if (mService == null) {
            return false;
        }

        boolean ret = false;

        try {
            ret = mService.isMicrophoneVoice();
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public void onStart() {
        // Does nothing while connected, so repeated calls don't bind twice.
        if (mService == null) {
            // A connection left from an earlier attempt is torn down before binding again; the
            // listener is kept.
            if (mServiceConnection != null) {
                OnVoiceServiceListener listener = mOnVoiceServiceListener;
                onStop();
                mOnVoiceServiceListener = listener;
            }

            mServiceConnection = new ServiceConnectionImpl();
            bindService();
        }
    }

    public void onStop() {
        if (mService != null) {
            try {
                mService.unregisterListener(mListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // State is cleared even when unregistering failed, so a later onStart builds a new
        // connection.
        mService = null;
        mOnVoiceServiceListener = null;
        isServiceEnable = false;

        // Unbinding is skipped when no connection exists, for example when onStop runs before any
        // onStart.
        if ((mContext != null) && (mServiceConnection != null)) {
            unbindService();
        }
        mServiceConnection = null;
    }

    public void setEnableVoice(boolean enable) {
        if (mService != null)
            try {
                mService.setEnableVoice(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    public void setOnVoiceServiceListener(OnVoiceServiceListener listener) {
        mOnVoiceServiceListener = listener;
    }

    public void setPID(int PID) {
        if (mService == null) {
            return;
        }

        try {
            mService.setPID(PID);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setPROP(int PROP) {
        if (mService == null) {
            return;
        }

        try {
            mService.setPROP(PROP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void startRecording() {
        if (mService != null)
            try {
                mService.startRecording();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    public void stopRecording() {
        if (mService != null)
            try {
                mService.stopRecording();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    /**
     * Receives the bind result; onStart creates a new instance each time, so an old connection can
     * be unbound on its own.
     */
    class ServiceConnectionImpl implements ServiceConnection {
        ServiceConnectionImpl() {
        }

        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mService = VoiceService.VoiceServiceStub.asInterface(service);

            Log.e("Logger", "demo bindService");
            try {
                // If registration fails, onStop unbinds and resets state, and isServiceEnable ends
                // up false.
                mService.registerListener(mListener);
                isServiceEnable = true;
            } catch (RemoteException e) {
                onStop();
                isServiceEnable = false;
            }

            // On success this calls the listener's onServiceReady(true), where
            // BrisatoVoiceProService re-sends its cached PID and PROP.
            if (mOnVoiceServiceListener != null)
                mOnVoiceServiceListener.onServiceReady(isServiceEnable);
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // Only the binder reference is cleared; the connection object stays, so the next
            // onStart unbinds it before binding again.
            mService = null;
        }
    }
}
