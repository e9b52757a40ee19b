package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the loading screen's art, shipped as image files beside this class.
 */
public final class BitmapLoader {

    public interface BitmapCallback {
        void onFailed(String result);

        void onLoaded(Bitmap bitmap);
    }

    public static final String LOGO_SOURCE = "loading_logo.png";
    public static final String FOOTER_SOURCE = "loading_footer.png";

    private final String source;

    public BitmapLoader(String source) {
        this.source = source;
    }

    /** Hands the decoded image to onLoaded, or tells onFailed when it cannot be read. */
    public void load(BitmapCallback callback) {
        // try-with-resources closes the stream. A missing resource gives a null stream, which is
        // reported as a failure, the same as an image that cannot be decoded.
        try (InputStream in = BitmapLoader.class.getResourceAsStream(source)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                callback.onFailed("cannot read " + source);
            } else {
                callback.onLoaded(bitmap);
            }
        } catch (IOException e) {
            // Only closing the stream declares IOException here, so this can run after onLoaded
            // has already been called. The message passed on may be null.
            callback.onFailed(e.getMessage());
        }
    }
}
