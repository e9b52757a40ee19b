/*
 * Holds the constants shared by the six-DoF client: the action used to find the remote service,
 * the SDK version reported to it, and the device, connection and feature codes. It also offers a
 * factory that builds a client for a Context.
 */
package com.valsatra;

import android.content.Context;

public class ValsaTra {

    /**
     * 服务名称
     */
    public final static String SERVICE_NAME = "ralvaren.valsatra.service";

    /**
     * 版本号
     */
    public final static int SDK_VERSION_INT = 1;

    /**
     * 设备
     */
    public class Device {
        public final static int INTEL_REAL_SENSE = 1;
    }

    /**
     * 状态
     */
    public class Connect {
        public final static int CONNECTED = 1;
        public final static int DISCONNECTED = 2;
    }

    /**
     * 特性
     */
    public class Feature {
        /** 原始数据 */
        public final static int FEATURE_ORIGIN = 1;
        public final static int FEATURE_BRISATO = 2;
    }

    public enum Name {
        /**
         * 获取Intel Real Sense 设备
         */
        INTEL_REAL_SENSE,
    }

    /**
     * 获取SixDof服务
     * @param context
     * @return ValsaTraService
     */
    public static ValsaTraService getValsaTraService(Context context) {
        // Each call builds a fresh, unbound client; queries return only defaults until onStart has
        // bound it and the service has connected.
        return new ValsaTraServiceImpl(context);
    }
}
