/*
 * Factory that returns a new VoiceServiceImpl on each call, plus the package and action that
 * VoiceServiceImpl binds to.
 */
package com.brisato.voicesdk;

import android.content.Context;

public class VoiceSdk {
    public static final String PACKAGE_NAAME = "com.brisato.voicedriver";
    public static final String SERVICE_NAAME = "ralvaren.voice.service";

    public static IVoiceSdkService getVoiceSdkService(Context context) {
        return (new VoiceServiceImpl(context));
    }
}
