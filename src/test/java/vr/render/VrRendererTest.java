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

import host.Gpu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Gpu.class)
public class VrRendererTest {
    final VrRenderer renderer = new VrRenderer();
    final EyeParams eyes = new EyeParams();

    @Before
    public void setUp() {
        eyes.leftFov.left = 45f;
        eyes.leftFov.top = 45f;
        eyes.rightFov.right = 45f;
        eyes.rightFov.bottom = 45f;
        renderer.setSize(1921, 1080, eyes);
        Gpu.reset();
    }

    private static void assertDraw(Gpu.Draw draw, int frameBuffer, int texture) {
        assertEquals(frameBuffer, draw.frameBuffer);
        assertEquals(texture, draw.texture);
    }

    /** J34: eyes get half the width; each eye's projection comes from its own FOV (tan 45 = 1, tan 0 = 0). */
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
        assertEquals(2f, left[0], 1e-5f);
    }

    /** J34: side by side, the left half goes into the left eye target, the right half into the right. */
    @Test
    public void sideBySideSplitsIntoTheEyeTargets() {
        renderer.drawFrame(7, true, false, false, null);
        assertEquals(2, Gpu.draws.size());
        assertDraw(Gpu.draws.get(0), renderer.leftEyeRgb.frameBuffer, 7);
        assertSame(VrRenderer.leftTexCoords, Gpu.draws.get(0).attributes.get(1));
        assertDraw(Gpu.draws.get(1), renderer.rightEyeRgb.frameBuffer, 7);
        assertSame(VrRenderer.rightTexCoords, Gpu.draws.get(1).attributes.get(1));
    }

    /** J34: multiview draws the whole frame into the one screen target, the loading screen over each half. */
    @Test
    public void multiViewDrawsOneScreenTarget() {
        renderer.drawFrame(7, true, true, false, null);
        assertEquals(1, Gpu.draws.size());
        assertDraw(Gpu.draws.get(0), renderer.screenTarget.frameBuffer, 7);
        FloatBuffer coords = (FloatBuffer) Gpu.draws.get(0).attributes.get(1);
        assertEquals(List.of(0f, 1f), List.of(coords.get(0), coords.get(2)));

        LoadingScreenRenderer screen = new LoadingScreenRenderer(false, eyes, () -> { });
        screen.initTextures();
        Gpu.reset();
        renderer.drawFrame(7, true, true, false, screen);
        List<Gpu.Draw> last = Gpu.draws.subList(Gpu.draws.size() - 3, Gpu.draws.size());
        assertDraw(last.get(0), renderer.screenTarget.frameBuffer, 7);
        assertDraw(last.get(1), renderer.screenTarget.frameBuffer, renderer.leftEyeRgba.texture);
        assertDraw(last.get(2), renderer.screenTarget.frameBuffer, renderer.rightEyeRgba.texture);
    }
}
