/*
 * Abstract QR basis service that holds the QR listener list. Register, unregister and destroy all
 * lock on the list itself, and subclasses deliver results to it with the SUCC and FAIL codes.
 */
package com.brisato.service;

import android.content.Context;
import android.graphics.SurfaceTexture;

import java.util.ArrayList;

/**
 * Brisato Basis基础服务
 *
 */
public abstract class BrisatoBasisService extends BrisatoBaseVerifyService {

    /**
     * Result codes passed as the first argument of onQRCode.
     */
    public static final int SUCC = 1;

    public static final int FAIL = 2;

    protected ArrayList<IQRCodeListener> mIQRCodeListener = new ArrayList<>();

    public BrisatoBasisService(Context context) {
        super(context);
    }

    /**
     * 开始扫码
     *
     * @param facing 摄像头id
     */
    public abstract void scanQR(SurfaceTexture surface, int facing);

    public abstract void setScanQRPreviewSize(int previewWidth, int previewHeight);

    /**
     * 扫码服务销毁时调用接口
     */
    public void destroy() {
        // Clearing under the same lock as register and unregister keeps it from interleaving with
        // an add or remove.
        synchronized (mIQRCodeListener) {
            mIQRCodeListener.clear();
        }
    }

    public abstract void onPause();

    public abstract void onResume();

    /**
     * 扫码监听类
     */
    public interface IQRCodeListener {
        /**
         * 扫码结果返回
         *
         * @param result {@link BrisatoBasisService#SUCC}：扫码成功，{@link BrisatoBasisService#FAIL}：扫码失败
         * @param data   扫码成功时扫码数据，扫码失败时可不处理
         */
        void onQRCode(int result, String data);
    }

    /**
     * 注册扫码状态监听类{@link IQRCodeListener}
     */
    public void registerIQRCodeListener(IQRCodeListener l) {

        if (l == null) {
            return;
        }
        synchronized (mIQRCodeListener) {
            // Duplicates are ignored, so each listener is called once per result.
            if (!mIQRCodeListener.contains(l)) {
                mIQRCodeListener.add(l);
            }
        }
    }

    /**
     * 解除注册的扫码类{@link IQRCodeListener}
     */
    public void unregisterIQRCodeListener(IQRCodeListener l) {

        if (l == null) {
            return;
        }
        synchronized (mIQRCodeListener) {
            // Removing a listener that was never registered does nothing.
            if (mIQRCodeListener.contains(l)) {
                mIQRCodeListener.remove(l);
            }
        }
    }
}
