package com.brisato.lib.vr;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * SDK选项配置
 */
public final class SdkConfig {

    /**
     * Key/value pairs parsed from properties-like text, one key=value per line.
     */
    private HashMap<String, String> values = new HashMap<String, String>();

    private SdkConfig() {

    }

    /**
     * Lines end at '\n' or at the end of the content. Carriage returns and characters above 127 are
     * dropped. A line whose first character is '#', or without '=', is ignored, and keys and values
     * are trimmed. A later line with the same key replaces the earlier value.
     */
    public SdkConfig(String content) {
        if (TextUtils.isEmpty(content)) {
            BrisatoVR.logDebug("Empty BrisatoSDKConfig Data...");
            return;
        }

        int pos = 0;
        int length = content.length();
        StringBuffer buffer = new StringBuffer();

        while (pos <= length) {
            char c = pos < length ? content.charAt(pos) : 10;
            // skip non-ASCII characters and carriage returns
            if (c > 127 || c == 13) {
                pos++;
                continue;
            }

            // Buffered text is parsed and stored when a newline or the end arrives.
            if (c == 10) {
                String line = buffer.toString();
                if (line.length() == 0) {
                    pos++;
                    continue;
                }

                if (line.charAt(0) == '#' || line.indexOf('=') < 0) {
                    pos++;
                    buffer.delete(0, buffer.length());
                    continue;
                }

                int index = line.indexOf('=');
                String key = line.substring(0, index).trim();
                String value = line.substring(index + 1).trim();
                BrisatoVR.logDebug("Content is [" + key + "]=[" + value + "]");
                values.put(key, value);

                pos++;
                buffer.delete(0, buffer.length());
            } else {
                buffer.append(content.charAt(pos));
                pos++;
            }
        }
    }

    /**
     * Eye 0 reads the left key; any other value reads the right key. A missing key gives 0.
     */
    final int getExtraRotationX(int eye) {
        String key = eye == 0 ? "left_extra_rot_x" : "right_extra_rot_x";
        return getInt(key, 0);
    }

    final int getExtraRotationY(int eye) {
        String key = eye == 0 ? "left_extra_rot_y" : "right_extra_rot_y";
        return getInt(key, 0);
    }

    final int getExtraRotationZ(int eye) {
        String key = eye == 0 ? "left_extra_rot_z" : "right_extra_rot_z";
        return getInt(key, 0);
    }

    public final int getInt(String key, int defaultVal) {
        if (values.containsKey(key)) {
            // The stored value must parse as a decimal int, or NumberFormatException is thrown.
            return Integer.valueOf(values.get(key));
        }
        return defaultVal;
    }
}
