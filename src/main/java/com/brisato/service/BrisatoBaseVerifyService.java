/*
 * Base for services gated by a verify plugin. The constructor runs preInit, which checks the pay
 * mode, the keystore, whether the plugin is declared and the SDK version, then registers a verify
 * listener and asks the subclass through readyToInit whether the service is available. Plugin
 * verify callbacks go to verifyResult, which recomputes availability and calls stopService when
 * the service can't be used. Three int flags record past events so that a listener added later is
 * told the one that already happened. stopService resets those flags and unregisters the verify
 * listener.
 */
package com.brisato.service;

import android.content.Context;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.listener.NVRVerifyListener;
import com.brisato.lib.vr.verify.BrisatoPluginManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BrisatoBaseVerifyService extends BrisatoService {
    /** 服务是否可用 */
    protected boolean available = false;
    /** 服务是否初始化完毕 */
    protected boolean serviceConnected = false;
    /**
     * Registered with the plugin manager in preInit. On failure it sets the verify-failure flag,
     * notifies each error listener and then passes the reason to verifyResult. On success it
     * passes 0.
     */
    private NVRVerifyListener nvrVerifyListener = new NVRVerifyListener() {
        @Override
        public void onVerifyFailed(int reason) {
            onServerVerifyFailed = 0;
            if(BrisatoBaseVerifyService.this.mServiceErrorListener != null) {
                for(int i = 0; i < mServiceErrorListener.size(); i++) {
                    mServiceErrorListener.get(i).onServerVerifyFailed();
                }
            }
            verifyResult(reason);
        }

        @Override
        public void onVerifySuccess() {
            verifyResult(0);
        }
    };
    /** 服务异常监听 */
    protected List<IServiceErrorListener> mServiceErrorListener;

    /** 鉴权失败，-1代表尚未发生，0代表已发生 */
    private int onServerVerifyFailed = -1;
    /** 密钥鉴定失败，-1代表尚未发生，0代表已发生 */
    private int onKeyStoreException = -1;
    /** 服务初始化完毕，-1代表尚未初始化，1代表初始化完毕 */
    protected int onServiceReady = -1;

    /** 服务异常监听 */
    public interface IServiceErrorListener {
        /** 密钥鉴定失败 */
        void onKeyStoreException();
        /** 服务初始化完毕 */
        void onServiceReady(TYPE type, boolean success);
        /** 鉴权失败 */
        void onServerVerifyFailed();
    }

    @Override
    protected void stopService() {
        // Unregistering uses the current listener object, so it has to come before the field is
        // cleared.
        BrisatoPluginManager.getInstance().unregisterVerifyListener(nvrVerifyListener);
        nvrVerifyListener = null;
        readyToExit();

        // Resetting the flags to -1 means a listener added after the stop gets no replayed event.
        onServerVerifyFailed = -1;
        onServiceReady = -1;
        onKeyStoreException = -1;

        super.stopService();

        available = false;
    }

    abstract boolean readyToInit();
    abstract void readyToExit();

    public BrisatoBaseVerifyService(Context context) {
        super(context);
        preInit();
    }
    public abstract int getVerifyPluginId();
    void verifyResult(int failedReason) {
        // Reasons 1 to 10 count as a verify failure. A reason of 0, a negative or anything above
        // 10 falls to the plugin support check. For example, reason 3 stops the service, while
        // reason 0 keeps it only if the plugin is supported.
        if(failedReason > 0  && failedReason <= 10) {
            /*
             * 鉴权失败，停止服务
             */
            available = false;
            BrisatoVR.logDebug("BrisatoBaseVerifyService.verifyResult failed, " + failedReason + ". stop service......");
        } else {
            available = BrisatoVR.isPluginSupported(getVerifyPluginId());
        }
        if(!available) {
            stopService();
        }
    }

    /** 当压缩包中，Plugin删除时，禁止调用该Service */
    void preInit() {
        // Pay mode 0 skips every check, so available stays false and no verify listener is
        // registered.
        if(BrisatoVR.getSDKPayMode() == 0) {
            Log.d("ccc", "free version do not need preInit !");
            return;
        }
        if(!BrisatoPluginManager.getInstance().isProKeyStore()) {
            onKeyStoreException = 0;
            Log.w("ccc", ">>>>> KeyStore verify failed, because keystore is not brisato ! ");
            available = false;
            if(mServiceErrorListener != null) {
                for(IServiceErrorListener l : mServiceErrorListener) {
                    l.onKeyStoreException();
                }
            }
            return;
        }

        // An SDK version below 223 returns before the listener is registered, which leaves
        // available false.
        if(BrisatoVR.isPluginDeclared(getVerifyPluginId())) {
            if(BrisatoVR.getSdkVersion() < 223) {
                Log.w("ccc", getClass().getSimpleName() + " preInit faild, because nvr_v2 sdk version " +
                        BrisatoVR.getSdkVersion() + " < 223 !!!");
                return;
            }
            BrisatoPluginManager.getInstance().registerVerifyListener(nvrVerifyListener);
            available = readyToInit();
        } else {
            Log.w("ccc", getClass().getSimpleName() + " preInit faild, because not declare plugin id !!!");
        }
    }

    /**
     * 是否可做API调用
     */
    public boolean isServiceAvailable() {
        return available;
    }

    /**
     * 底层服务是否连接完毕，可以接收数据
     */
    public boolean isServiceConnected() {
        return serviceConnected;
    }

    /**
     * 设置服务异常监听
     * */
    public void setServiceErrorListener(IServiceErrorListener listener) {
        if(mServiceErrorListener == null) {
            mServiceErrorListener = new ArrayList<>();
        }
        // Null and already-added listeners are ignored, though the list is still created above.
        if(listener != null) {
            if(!mServiceErrorListener.contains(listener)) {
                mServiceErrorListener.add(listener);
                // 如果之前事件已经发生了，则回调
                if(onServiceReady >= 0) {
                    // At most one past event is replayed, with ready taking precedence over
                    // keystore failure and keystore failure over verify failure. A ready flag of 1
                    // reports success, and any other non-negative value reports failure.
                    listener.onServiceReady(getServiceType(), onServiceReady == 1 ? true : false );
                } else if(onKeyStoreException >= 0) {
                    listener.onKeyStoreException();
                } else if(onServerVerifyFailed >= 0) {
                    listener.onServerVerifyFailed();
                }
            }
        }
    }
}
