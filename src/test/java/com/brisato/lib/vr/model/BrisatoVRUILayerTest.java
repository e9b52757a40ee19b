/*
 * Renders MainActivity's VR view through the host Display, with Graphics shadows recording GL
 * calls into Graphics.calls. Checks that a toast's text is drawn onto the UI layer's texture and
 * that the layer's external texture is bound twice per frame, once for each eye. The call list is
 * cleared before each frame, so every count covers only that frame.
 */
package com.brisato.lib.vr.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.brisato.lib.vr.BrisatoVRView;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import host.Display;
import host.Graphics;
import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Graphics.class, Graphics.Texture.class, Graphics.Producer.class})
public class BrisatoVRUILayerTest {

    /** Each toast's text is drawn into the layer's surface and each eye draws the layer in the next frame, until dismissed. */
    @Test
    public void toastTextIsDrawnForEachEye() throws Exception {
        VendorVRManager.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        BrisatoVRView view = activity.getBrisatoVRView();
        view.getBrisatoVRService().setIntKeyValue(34, 1);
        Display display = new Display(view, "glRenderer");
        display.surface(1920, 1080);
        BrisatoVRUILayer layer = view.getBrisatoVRUILayer();

        for (String text : new String[]{"hello", "world"}) {
            layer.showVRToast(text, true);
            Graphics.calls.clear();
            display.frames(1);
            // Exactly two "oes" bindings of the layer's texture id in one frame means both eyes
            // drew the layer and no other path did.
            assertEquals(2, Collections.frequency(Graphics.calls, "oes " + layer.brisatoUITextureId));
            assertEquals(text, shadowOf(Graphics.Texture.frame(layer.uiTexture)).getDrawnTextEvent(0).text);
        }

        layer.dismissVRView();
        Graphics.calls.clear();
        display.frames(1);
        // After dismissVRView the next frame does not bind the layer's texture at all.
        assertFalse(Graphics.calls.contains("oes " + layer.brisatoUITextureId));
    }
}
