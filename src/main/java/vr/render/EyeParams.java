/*
 * Plain mutable holder: callers set the frame size fields directly, while each eye's FovAngles
 * object is fixed and its fields are changed in place.
 */
package vr.render;

/**
 * Stream frame size (both eyes side by side) and each eye's field of view.
 */
public class EyeParams {
    public int width, height;
    public final FovAngles leftFov = new FovAngles();
    public final FovAngles rightFov = new FovAngles();

    @Override
    public String toString() {
        return "EyeParams{width=" + width + ", height=" + height + ", leftFov=" + leftFov + ", rightFov=" + rightFov + "}";
    }
}
