/*
 * Stand-in for the chip vendor's VR API class: only the VSync-time logging flag the SDK's debug
 * command sets.
 */
package com.qualcomm.svrapi;

public class SvrApi {
    public static boolean logVsyncTime = false;
}
