/*
 * Holds process-wide state for plugin verification: the plugin ids the app declares, the last key
 * store built from the service, two mode flags and the listeners told the verify result.
 * initEngineSDKType reads the declared ids; before it runs, isDeclaredPluginId finds none.
 * parsePluginIds reads the status from BrisatoVRService once and passes it to every registered
 * listener.
 */
package com.brisato.lib.vr.verify;

import android.app.Activity;
import android.content.Context;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.listener.NVRVerifyListener;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plugin ids, the plugins the app declares, the key store status and the verification listeners.
 * The app declares plugins with the meta-data {@link #META_PLUGIN_IDS}, a comma-separated id list;
 * without it no plugin is declared.
 */
public class BrisatoPluginManager {
    static final String META_PLUGIN_IDS = "BRISATO_PLUGIN_IDS";

    /**
     * Fixed ids returned by the getters below and matched as decimal text against the declared
     * list.
     */
    private static final int SLAM = 1, GESTURE = 2, VALSA_TRA = 3, BASIS = 4, MARKER = 5, RECORD = 6, VOICE = 7;

    private static final BrisatoPluginManager INSTANCE = new BrisatoPluginManager();

    /**
     * Copy-on-write, so a listener may register or unregister while parsePluginIds iterates; the
     * loop walks a snapshot.
     */
    private final CopyOnWriteArrayList<NVRVerifyListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts as "" so the split in isDeclaredPluginId works before initEngineSDKType has run.
     */
    private String declaredIds = "";
    private BrisatoKeyStore keyStore;
    private boolean sdkVerifyMode;
    private boolean engineSdk;

    private BrisatoPluginManager() {
    }

    public static BrisatoPluginManager getInstance() {
        return INSTANCE;
    }

    public int getSLAMPluginId() {
        return SLAM;
    }

    public int getGesturePluginId() {
        return GESTURE;
    }

    public int getValsaTraPluginId() {
        return VALSA_TRA;
    }

    public int getBasisPluginId() {
        return BASIS;
    }

    public int getMarkerPluginId() {
        return MARKER;
    }

    public int getRecordPluginId() {
        return RECORD;
    }

    public int getVoicePluginId() {
        return VOICE;
    }

    /** Records the host kind and reads the plugins the app declares. */
    public void initEngineSDKType(Activity activity, Context context) {
        initEngineSDKType(activity, context, false);
    }

    /** @param engineSdk true from the GL service's context and NDK constructors */
    public void initEngineSDKType(Activity activity, Context context, boolean engineSdk) {
        this.engineSdk = engineSdk;
        // The context wins when both are given. Spaces are stripped so "1, 5" matches like "1,5".
        String ids = BrisatoVR.getMetaData(context != null ? context : activity, META_PLUGIN_IDS);
        declaredIds = ids == null ? "" : ids.replace(" ", "");
    }

    /** Declared plugin ids, comma-separated, "" when none. */
    public String getDeclaredPluginIds() {
        return declaredIds;
    }

    public boolean isDeclaredPluginId(int pluginId) {
        // Whole-token match. With "1,15", id 5 is not found; the empty list splits to [""], which
        // matches no id.
        return Arrays.asList(declaredIds.split(",")).contains(String.valueOf(pluginId));
    }

    /** The SDK key file and the meta-data key are both present: the SDK key is verified. */
    public void enableSdkVerifyMode() {
        sdkVerifyMode = true;
    }

    public void refreshKeyStoreStatus(BrisatoVRService service) {
        keyStore = new BrisatoKeyStore(service.getContext());
    }

    /** Result of the last key store built by {@link #refreshKeyStoreStatus}; false when none. */
    public boolean isProKeyStore() {
        return keyStore != null && keyStore.isProKeyStore();
    }

    /** Passes the service's verify status on: 0 is success, anything else a failure reason. */
    public void parsePluginIds(BrisatoVRService service) {
        int status = service.getVerifyStatus();
        BrisatoVR.logDebug("verify status " + status + ", plugins [" + service.getPluginIds() + "], sdk key "
                + sdkVerifyMode + ", engine " + engineSdk);
        // Each listener hears exactly one of the two callbacks per call, and all of them hear the
        // same status.
        for (NVRVerifyListener l : listeners) {
            if (status == 0) {
                l.onVerifySuccess();
            } else {
                l.onVerifyFailed(status);
            }
        }
    }

    public void registerVerifyListener(NVRVerifyListener listener) {
        if (listener != null) {
            // addIfAbsent keeps a listener from being registered, and notified, twice.
            listeners.addIfAbsent(listener);
        }
    }

    public void unregisterVerifyListener(NVRVerifyListener listener) {
        listeners.remove(listener);
    }
}
