/*
 * Turns a captured frame into an image file on its own thread, named NIB_SS, and reports the
 * outcome. The frame arrives either as an int array, which is converted pixel by pixel, or as a
 * Buffer, which is copied into a bitmap, flipped with a Matrix and optionally cropped. run saves
 * the result through NVRUtils.saveBitmap and passes its boolean to the listener from
 * setScreenShotListener. When BrisatoVideoCapture is in screenshot mode, run also notifies that
 * capture's listener and then stops its capture. The listener and the crop fields must be set
 * before start() to take effect.
 */
package com.brisato.lib.vr;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.video.BrisatoVideoCapture;

import java.nio.Buffer;

public final class ScreenShotThread extends Thread {
    private String filePath;
    private int[] pixels;
    private Buffer pixelBuffer;
    private int width;
    private int height;

    /**
     * Crop region in source pixels, used only by the Buffer path. Left at 0, it means the whole
     * frame.
     */
    int screenShotXStart;
    int screenShotYStart;
    int screenShotWidth;
    int screenShotHeight;

    private NVRScreenShotListener screenShotListener;

    public ScreenShotThread(String filePath, Buffer pixelBuffer, int width, int height) {
        this.pixelBuffer = pixelBuffer;
        this.width = width;
        this.height = height;
        this.filePath = filePath;

        this.setName("NIB_SS");
    }

    public ScreenShotThread(String filePath, int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.filePath = filePath;

        this.setName("NIB_SS");
    }

    public final void setScreenShotListener(NVRScreenShotListener screenShotListener) {
        this.screenShotListener = screenShotListener;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        if (pixels != null) {
            int index = 0;
            // Row i of the source lands in row height-1-i (index tracks i), and red and blue trade
            // places. For example, 0xFF112233 becomes 0xFF332211 with alpha and green unchanged,
            // and with height 4 source row 0 ends up as row 3.
            int[] pixelsBuffer = new int[this.width * this.height];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int pv = pixels[i * width + j];
                    int pr = (pv >> 16) & 0xff;
                    int pg = (pv >> 8) & 0xff;
                    int pb = (pv >> 0) & 0xff;
                    int pa = (pv >> 24) & 0xff;
                    // swap red and blue channels and flip vertically
                    pixelsBuffer[(this.height - index - 1) * this.width + j] = (pa << 24) | (pb << 16) | (pg << 8) | (pr << 0);
                }
                index++;
            }
            bitmap = Bitmap.createBitmap(pixelsBuffer, this.width, this.height, Bitmap.Config.ARGB_8888);
        } else if (pixelBuffer != null) {
            bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixelBuffer);

            Matrix matrix = new Matrix();
            matrix.setScale(1, -1);

            // Cropping applies only when the region has positive size and fits inside the frame.
            // For example, a 1920x1080 frame with x=0, y=0, w=960, h=1080 keeps the left half. The
            // region is cut from the unflipped copy, and the matrix then flips it.
            if (screenShotWidth > 0 && screenShotHeight > 0 && screenShotXStart + screenShotWidth <= width && screenShotYStart + screenShotHeight <= height)
                bitmap = Bitmap.createBitmap(bitmap, screenShotXStart, screenShotYStart, screenShotWidth, screenShotHeight, matrix, true);
            else
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, this.width, this.height, matrix, true);
        }

        boolean success = NVRUtils.saveBitmap(filePath, bitmap);
        if (screenShotListener != null) {
            if (success) {
                screenShotListener.onSuccess();
            } else {
                screenShotListener.onFailed();
            }
        }

        // The capture's listener is told about the same result as the one above, and only when a
        // capture-driven screenshot is pending.
        if (BrisatoVideoCapture.getInstance().isScreenShot()) {
            if (BrisatoVideoCapture.getInstance().getScreenShotListener() != null) {
                if (success) {
                    BrisatoVideoCapture.getInstance().getScreenShotListener().onSuccess();
                } else {
                    BrisatoVideoCapture.getInstance().getScreenShotListener().onFailed();
                }
            }

            BrisatoVideoCapture.getInstance().stopCapture();
        }
    }
}
