package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Loads the loading screen's art. The art is not shipped, so a source is the colour of the plain
 * placeholder drawn in its place.
 */
public final class BitmapLoader {

    public interface BitmapCallback {
        void onFailed(String result);

        void onLoaded(Bitmap bitmap);
    }

    public static final int LOGO_SOURCE = Color.WHITE;
    public static final int FOOTER_SOURCE = Color.GRAY;
    private static final int WIDTH = 256;
    private static final int HEIGHT = 128;

    private final int source;

    public BitmapLoader(int source) {
        this.source = source;
    }

    public void load(BitmapCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(source);
        callback.onLoaded(bitmap);
    }
}
