/*
 * Round-trips a sample NVRConfig through a Parcel, then checks the copy's flat native float array
 * and the Cardboard device parameters built from that copy.
 */
package com.brisato.vrconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NVRConfigTest {
    private static NVRConfig sample() {
        NVRConfig config = new NVRConfig();
        // Set as a field rather than through a setter; the copy's getInter_lens_distance returns
        // it, so both names reach the same value.
        config.eye_ipd = 0.062f;
        config.setLeft_eye_fov_left(50f);
        config.setLeft_eye_fov_top(45f);
        config.setLeft_eye_fov_bottom(40f);
        config.setScreen_width(1920);
        config.setScreen_height(1080);
        config.setDistortion_coef_v2_k1(0.3f);
        return config;
    }

    /** The config survives a Parcel, reaches native in the code's order, and maps to Cardboard. */
    @Test
    public void parcelNativeArrayAndCardboardParams() {
        NVRConfig config = sample();
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NVRConfig copy = NVRConfig.CREATOR.createFromParcel(parcel);
        assertEquals(0.062f, copy.getInter_lens_distance(), 0f);
        assertEquals(50f, copy.getLeft_eye_fov_left(), 0f);
        assertEquals(0.3f, copy.getDistortion_coef_v2_k1(), 0f);
        // sample never sets this field, yet the copy holds 960, which is half of the 1920 screen
        // width.
        assertEquals(960f, copy.eye_fb_res_x, 0f);

        float[] data = copy.getNativeData();
        // Index 2 holds the screen width and index 17 the k1 coefficient; a config built from the
        // array gives back the same 23 values.
        assertEquals(23, data.length);
        assertEquals(1920f, data[2], 0f);
        assertEquals(0.3f, data[17], 0f);
        assertArrayEquals(data, new NVRConfig(data).getNativeData(), 0f);

        CardboardDeviceParams params = copy.getCardboardParam("X1");
        assertEquals(0.062f, params.getInterLensDistance(), 0f);
        assertEquals(50f, params.getLeftEyeMaxFov().getLeft(), 0f);
        assertEquals(45f, params.getLeftEyeMaxFov().getTop(), 0f);
        assertEquals(40f, params.getLeftEyeMaxFov().getBottom(), 0f);
    }
}
