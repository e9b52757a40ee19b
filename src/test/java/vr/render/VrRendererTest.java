/*
 * Checks VrRenderer against the Graphics shadow's draw log. setSize splits the width between the
 * eyes and builds each projection from that eye's FOV. Side-by-side frames are split into the two
 * eye targets. Multiview frames go whole into one screen target, and the loading screen's eye
 * textures are drawn over them.
 */
package vr.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evvirex.cloudlarkxrkit.vrcontexts.LoadingScreenRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.FloatBuffer;
import java.util.List;

import host.Graphics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Graphics.class)
public class VrRendererTest {
    final VrRenderer renderer = new VrRenderer();
    final EyeParams eyes = new EyeParams();

    @Before
    public void setUp() {
        // Only the left eye's left and top and the right eye's right and bottom are 45 degrees;
        // every other side stays 0.
        eyes.leftFov.left = 45f;
        eyes.leftFov.top = 45f;
        eyes.rightFov.right = 45f;
        eyes.rightFov.bottom = 45f;
        // An odd width: 1921 / 2 rounds down to 960 per eye.
        renderer.setSize(1921, 1080, eyes);
        Graphics.draws.clear();
    }

    private static void assertDraw(Graphics.Draw draw, int frameBuffer, int texture) {
        assertEquals(frameBuffer, draw.frameBuffer);
        assertEquals(texture, draw.texture);
    }

    /** Eyes get half the width; each eye's projection comes from its own FOV (tan 45 = 1, tan 0 = 0). */
    @Test
    public void setSizeBuildsEachEyeFromItsFov() {
        assertEquals(960, renderer.eyeWidth);
        float[] left = renderer.buildProjectionMatrix(eyes.leftFov);
        float[] right = renderer.buildProjectionMatrix(eyes.rightFov);
        // x spans -1..0 (left eye) and 0..1 (right eye); y spans 0..1 and -1..0.
        assertEquals(-1f, left[8], 1e-5f);
        assertEquals(1f, left[9], 1e-5f);
        assertEquals(1f, right[8], 1e-5f);
        assertEquals(-1f, right[9], 1e-5f);
        // The left eye is tan 45 + tan 0 = 1 wide, so the x scale is 2 / 1 = 2, and (r + l) / (r -
        // l) with l = -1 and r = 0 gives -1.
        assertEquals(2f, left[0], 1e-5f);
    }

    /** Side by side, the left half goes into the left eye target, the right half into the right. */
    @Test
    public void sideBySideSplitsIntoTheEyeTargets() {
        renderer.drawFrame(7, true, false, false, null);
        assertEquals(2, Graphics.draws.size());
        assertDraw(Graphics.draws.get(0), renderer.leftEyeRgb.frameBuffer, 7);
        // Attribute 1 holds the texture coordinates, and each eye uses the shared static buffer
        // for its half.
        assertSame(VrRenderer.leftTexCoords, Graphics.draws.get(0).attributes.get(1));
        assertDraw(Graphics.draws.get(1), renderer.rightEyeRgb.frameBuffer, 7);
        assertSame(VrRenderer.rightTexCoords, Graphics.draws.get(1).attributes.get(1));
    }

    /** Multiview draws the whole frame into the one screen target, the loading screen over each half. */
    @Test
    public void multiViewDrawsOneScreenTarget() {
        renderer.drawFrame(7, true, true, false, null);
        assertEquals(1, Graphics.draws.size());
        assertDraw(Graphics.draws.get(0), renderer.screenTarget.frameBuffer, 7);
        FloatBuffer coords = (FloatBuffer) Graphics.draws.get(0).attributes.get(1);
        // u runs from 0 to 1, the whole frame width.
        assertEquals(List.of(0f, 1f), List.of(coords.get(0), coords.get(2)));

        LoadingScreenRenderer screen = new LoadingScreenRenderer(false, eyes, () -> { });
        screen.initTextures();
        Graphics.draws.clear();
        renderer.drawFrame(7, true, true, false, screen);
        List<Graphics.Draw> last = Graphics.draws.subList(Graphics.draws.size() - 3, Graphics.draws.size());
        // The frame comes first and the left and right RGBA eye textures last, so the eye textures
        // land on top in the screen target.
        assertDraw(last.get(0), renderer.screenTarget.frameBuffer, 7);
        assertDraw(last.get(1), renderer.screenTarget.frameBuffer, renderer.leftEyeRgba.texture);
        assertDraw(last.get(2), renderer.screenTarget.frameBuffer, renderer.rightEyeRgba.texture);
    }
}
