/*
 * Outcome of a request: a result string on success, or a code and message on failure.
 */
package com.brisato.lib.vr.listener;

public interface NVRHttpListener {
    void onSuccess(String result);

    void onFailed(int code, String message);
}
