package com.brisato.lib.vr.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Canvas;
import android.view.View;

import com.brisato.lib.vr.BrisatoVRView;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Display;
import host.Graphics;
import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Graphics.class)
public class BrisatoVRUILayerTest {

    /** J16: a view shown in VR is drawn into the layer's surface, and each eye draws the layer. */
    @Test
    public void viewShownInVRIsDrawnForEachEye() throws Exception {
        VendorVRManager.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        BrisatoVRView view = activity.getBrisatoVRView();
        view.getBrisatoVRService().setIntKeyValue(34, 1);
        Display display = new Display(view, "glRenderer");
        display.surface(1920, 1080);
        BrisatoVRUILayer layer = view.getBrisatoVRUILayer();

        List<Canvas> drawn = new ArrayList<>();
        layer.showVRView(new View(activity) {
            @Override protected void onMeasure(int w, int h) { setMeasuredDimension(300, 150); }
            @Override protected void onDraw(Canvas canvas) { drawn.add(canvas); }
        }, false);
        assertEquals(1, drawn.size());
        Graphics.calls.clear();
        display.frames(1);
        assertEquals(2, Collections.frequency(Graphics.calls, "oes " + layer.brisatoUITextureId));

        layer.dismissVRView();
        layer.showVRToast("hello", true);
        Graphics.calls.clear();
        display.frames(1);
        assertFalse(Graphics.calls.contains("oes " + layer.brisatoUITextureId));
    }
}
