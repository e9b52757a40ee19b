/*
 * Holds one eye's view and projection matrices for stereo rendering. The projection comes either
 * from FovParams with the near and far planes, or, when useDeviceConfig is set, from the screen
 * size, ipd and lens distance in NVRConfig. setConfig builds eyeOffsetMatrix, an x shift of half
 * the ipd, which setHeadTransform or updateRotation combine with a head transform into viewMatrix.
 * getView returns that matrix or a locked snapshot. setFov does nothing until setConfig has run,
 * and the updateNative methods overwrite the offset and projection with supplied matrices.
 */
package com.brisato.lib.vr;

import android.opengl.Matrix;

import com.brisato.vrconfig.NVRConfig;

import java.util.Arrays;

/**
 * This class is NVREye, which represents one of the eye.
 */
public class NVREye {

    /** 左眼*/
    public static final int EYE_LEFT = 0;
    /** 右眼*/
    public static final int EYE_RIGHT = 1;
    /** NVRConfig*/
    NVRConfig mConfig;
    /**
     * 帧id
     */
    public long frameId = -1;
    /**
     * 是否锁定
     */
    private boolean locked = false;

    /**
     * 锁定左眼还是右眼
     */
    private int lockedEye = 0;

    /**
     * 为true时根据设备屏幕参数计算投影矩阵
     */
    private boolean useDeviceConfig = false;

    /** 左眼or右眼*/
    private int type = EYE_LEFT;

    /** 观察视角*/
    private float[] frustum;

    /** VIEW矩阵*/
    private float[] viewMatrix;


    /**
     * 左右眼独立的偏转矩阵
     */
    private float[] eyeOffsetMatrix;


    /**
     * 记录锁定左眼时的VIEW矩阵
     */
    private float[] lockedView;

    /**
     * 锁定非左眼时返回的VIEW矩阵
     */
    private float[] lockedViewCopy;
    /** 透视投影*/
    private float[] perspectiveMatrix;

    /** 透视参数 */
    private FovParams fovParams;

    /**
     * Default clip planes for the projection; setPerspectiveZ changes them and rebuilds the
     * projection.
     */
    private float near = 0.03f;
    private float far = 1000f;

    /**
     * 额外的眼部旋转
     */
    private EyeRotation eyeRotation = new EyeRotation();

    /**
     * 额外旋转矩阵
     */
    private float[] rotationMatrix = new float[16];
    /**
     * Scratch buffer reused by updateRotation for the rotated head transform, so no array is
     * allocated per call.
     */
    private float[] tempRotationMatrix = new float[16];
    /**
     * if true, need update rotation matrix.
     */
    private boolean rotationDirty = false;

    /**
     * 单眼属性配置
     *
     * @param type EYE_LEFT or EYE_RIGHT
     */
    public NVREye(int type) {
        // Projection and view stay all zero until setConfig, setFov, setPerspectiveZ,
        // updateNativeProjection or a head transform fills them.
        this.type = type;
        frustum = new float[6];
        viewMatrix = new float[16];
        eyeOffsetMatrix = new float[16];
        lockedView = new float[16];
        lockedViewCopy = new float[16];
        perspectiveMatrix = new float[16];

        // Both lock buffers start as identity, so a locked getView returns identity until
        // lock(EYE_LEFT) copies a view.
        Matrix.setIdentityM(lockedViewCopy, 0);
        Matrix.setIdentityM(lockedView, 0);
    }


    /**
     * 单眼属性配置
     *
     * @param type EYE_LEFT or EYE_RIGHT
     * @param fov  FovParams
     */
    public NVREye(int type, FovParams fov) {
        this.type = type;
        frustum = new float[6];
        perspectiveMatrix = new float[16];
        viewMatrix = new float[16];
        eyeOffsetMatrix = new float[16];
        // fovParams is only stored here; the projection is built from it later by setConfig,
        // setFov or setPerspectiveZ.
        this.fovParams = fov;
        lockedView = new float[16];
        lockedViewCopy = new float[16];
        Matrix.setIdentityM(lockedViewCopy, 0);
        Matrix.setIdentityM(lockedView, 0);
    }


    /**
     *
     * @param type EYE_LEFT or EYE_RIGHT
     * @param useDeviceConfig 是否根据设备屏幕参数计算投影矩阵
     */
    public NVREye(int type, boolean useDeviceConfig) {
        // Sets up the buffers first, then selects the device-config projection path used by
        // setConfig, setPerspectiveZ and getPerspectiveMatrix.
        this(type);
        this.useDeviceConfig = useDeviceConfig;
    }

    /**
     * 根据裁剪面构建非对称透视投影矩阵
     */
    private static float[] buildPerspectiveMatrix(float left,
            float right, float bottom, float top, float nearZ, float farZ) {
        float[] out = new float[16];
        // Column-major frustum matrix in the glFrustum layout: x and y scale the near-plane bounds
        // to clip space, and a and b shift off-center bounds, so symmetric bounds such as -0.02 to
        // 0.02 give a = 0. Equal bounds divide by zero and give infinite or NaN entries, since
        // float division does not throw.
        float x = 2 * nearZ / (right - left);
        float y = 2 * nearZ / (top - bottom);
        float a = (right + left) / (right - left);
        float b = (top + bottom) / (top - bottom);

        // Depth mapping: with near 0.03 and far 1000, c = 1000.03 / -999.97 ≈ -1.00006 and d = 60
        // / -999.97 ≈ -0.06.
        float c = (farZ + nearZ) / (nearZ - farZ);
        float d = (2 * farZ * nearZ) / (nearZ - farZ);
        out[0] = x;
        out[5] = y;
        out[8] = a;
        out[9] = b;
        out[10] = c;
        out[14] = d;
        // Puts -z into w for the perspective divide; every other entry stays zero from the new
        // array.
        out[11] = -1;
        return out;
    }

    public void enableEyeExtraRotation(boolean enable) {
        eyeRotation.enabled = enable;
        // Marks the rotation for a rebuild in updateRotation, which reads the flag only while
        // rotation is enabled.
        rotationDirty = true;
    }

    public float[] getFrustum() {
        // Returns the stored array itself, not a copy, so callers share it.
        return frustum;
    }

    public float[] getPerspectiveMatrix() {
        if (perspectiveMatrix == null) {
            if (fovParams == null) {
                fovParams = new FovParams();
            }
            perspectiveMatrix = new float[16];
            if (useDeviceConfig) {
                updateProjection();
            } else {
                fovParams.toPerspective(near, far, perspectiveMatrix, 0);
            }
        }
        return perspectiveMatrix;
    }

    public float[] getPerspectiveZ() {
        // A new array on each call, so changing it does not move the planes.
        return new float[]{near, far};
    }

    public int getType() {
        return type;
    }

    public float[] getView() {
        if (locked) {
            // While locked, later head transforms still update viewMatrix but are not returned.
            return lockedEye == EYE_LEFT ? lockedView : lockedViewCopy;
        }
        return viewMatrix;
    }

    public void lock(int sourceEye) {
        locked = true;
        lockedEye = sourceEye;
        if (lockedEye == EYE_LEFT) {
            // A copy rather than a reference, so the snapshot holds still while viewMatrix keeps
            // changing; locking from the other eye takes no snapshot.
            lockedView = Arrays.copyOf(viewMatrix, 16);
        }
    }

    public void setConfig(NVRConfig config) {

        this.mConfig = config;
        // Only the diagonal is set and the x shift cleared, so translateM below sets the eye's x
        // shift afresh on each call.
        eyeOffsetMatrix[0] = 1;
        eyeOffsetMatrix[5] = 1;
        eyeOffsetMatrix[10] = 1;
        eyeOffsetMatrix[15] = 1;
        eyeOffsetMatrix[12] = 0;

        // Both eye types read the left-eye FOV bounds; on the device path these values are not
        // used.
        float leftLeft = mConfig.getLeft_eye_fov_left();
        float leftRight = mConfig.getLeft_eye_fov_right();
        float leftTop = mConfig.getLeft_eye_fov_top();
        float leftBottom = mConfig.getLeft_eye_fov_bottom();
        if (useDeviceConfig) {
            updateProjection();
        } else {
            setFov(leftLeft, leftRight, leftTop, leftBottom);
        }
        if (type == EYE_LEFT) {
            // The left eye shifts by +ipd/2 and the right eye by -ipd/2, so an ipd of 0.064 gives
            // ±0.032 in entry 12; any other type keeps no shift.
            Matrix.translateM(eyeOffsetMatrix, 0, mConfig.eye_ipd / 2f, 0, 0);
        } else if (type == EYE_RIGHT) {
            Matrix.translateM(eyeOffsetMatrix, 0, -mConfig.eye_ipd / 2f, 0, 0);
        }
    }

    public void setEyeExtraRotationX(float x) {
        eyeRotation.rotationX = x;
        rotationDirty = true;
    }

    public void setEyeExtraRotationY(float y) {
        eyeRotation.rotationY = y;
        rotationDirty = true;
    }

    public void setEyeExtraRotationZ(float z) {
        eyeRotation.rotationZ = z;
        rotationDirty = true;
    }

    public void setFov(float left, float right, float top, float bottom) {
        // Returns without storing the bounds when no config is set, so setConfig must come first.
        if (mConfig == null) {
            return;
        }
        if (fovParams == null) {
            fovParams = new FovParams();
        }
        fovParams.setLeft(left);
        fovParams.setRight(right);
        fovParams.setTop(top);
        fovParams.setBottom(bottom);


        // Also stores fovParams and rebuilds the projection with the current near and far.
        updateViewParam(fovParams);
    }

    public void setFrustum(float[] array) {
        // Keeps the caller's array itself.
        frustum = array;
    }

    public void setHeadTransform(float[] mat) {
        // View = offset × head, so the eye shift is applied after the head transform.
        Matrix.multiplyMM(viewMatrix, 0, eyeOffsetMatrix, 0, mat, 0);
    }

    public void setPerspectiveZ(float nearZ, float farZ) {
        boolean changed = false;
        // Differences of 0.0001 or less count as equal, so changing 0.03 to 0.03005 leaves the
        // projection as it is.
        if (Math.abs(near - nearZ) > 0.0001) {
            near = nearZ;
            changed = true;
        }
        if (Math.abs(far - farZ) > 0.0001) {
            far = farZ;
            changed = true;
        }
        if (changed) {
            if (useDeviceConfig) {
                updateProjection();
            } else if (fovParams != null) {
                // Without FOV values yet, near and far are kept for the next setFov.
                fovParams.toPerspective(nearZ, farZ, perspectiveMatrix, 0);
            }

        }
    }

    public void unlock() {
        locked = false;
    }

    public void updateNativeInfo(float[] mat, float[] projectMatrix) {
        // The view goes into eyeOffsetMatrix, not viewMatrix, so it only takes effect through the
        // next setHeadTransform or updateRotation.
        updateNativeView(mat);
        updateNativeProjection(projectMatrix);
    }

    public void updateNativeProjection(float[] projectMatrix) {
        if (perspectiveMatrix == null) {
            perspectiveMatrix = new float[16];
        }
        // Copies projectMatrix.length entries, so more than 16 throws and fewer leave the rest of
        // the old projection in place.
        System.arraycopy(projectMatrix, 0, perspectiveMatrix, 0,
                projectMatrix.length);
    }

    public void updateNativeView(float[] mat4) {
        // Replaces the whole offset, including the ipd shift from setConfig; an array longer than
        // 16 throws.
        System.arraycopy(mat4, 0, eyeOffsetMatrix, 0,
                mat4.length);
    }


    public void updateRotation(float[] headTransform) {
        if (eyeRotation.enabled) {
            Matrix.setIdentityM(tempRotationMatrix, 0);
            if (rotationDirty) {
                Matrix.setIdentityM(rotationMatrix, 0);
                // Built as a Y, then X, then Z rotation, with angles in degrees as rotateM takes
                // them.
                Matrix.rotateM(rotationMatrix, 0, eyeRotation.rotationY, 0, 1f, 0);
                Matrix.rotateM(rotationMatrix, 0, eyeRotation.rotationX, 1f, 0, 0);
                Matrix.rotateM(rotationMatrix, 0, eyeRotation.rotationZ, 0, 0, 1f);
            }
            // Enabled: view = rotation × head × offset, so the offset applies first, unlike in
            // setHeadTransform.
            Matrix.multiplyMM(tempRotationMatrix, 0, rotationMatrix, 0, headTransform, 0);
            Matrix.multiplyMM(viewMatrix, 0, tempRotationMatrix, 0, eyeOffsetMatrix, 0);
        } else {
            System.arraycopy(headTransform, 0, viewMatrix, 0,
                    headTransform.length);
            // Disabled: the head transform is copied and its x translation is replaced by the eye
            // shift, not added to it, so head x 0.1 with offset 0.032 gives 0.032.
            viewMatrix[12] = eyeOffsetMatrix[12];
        }
    }

    public void updateView(float[] array) {
        // Replaces the reference, so a later lock copies from this array.
        viewMatrix = array;
    }

    public void updateViewParam(FovParams fovParams) {
        if (fovParams == null) {
            return;
        }
        // Stores the given object itself, so later edits to it show in the next rebuild.
        this.fovParams = fovParams;
        // 凡是设置了fov的地方，projection matrix都需要重新设置
        fovParams.toPerspective(near, far, perspectiveMatrix, 0);
    }

    /**
     * 眼部额外旋转参数
     */
    public class EyeRotation {

        /**
         * Read by updateRotation to choose between the rotated path and the plain copy.
         */
        public boolean enabled;
        private NVREye owner = NVREye.this;
        public float rotationX = 0.f;
        public float rotationY = 0.f;
        public float rotationZ = 0.f;
    }

    /**
     * The device path derives asymmetric bounds from the screen size, ipd and lens distance. A
     * default config is created if none was set.
     */
    private void updateProjection() {
        if (mConfig == null) {
            mConfig = new NVRConfig();
        }

        if (type == EYE_LEFT) {
            // Screen bounds scale by near / lens distance onto the near plane.
            float scale = near / mConfig.getScreen_to_lens_distance_v2();
            // Left eye: the outer half-width is (screen_x - ipd)/2 and the inner is ipd/2. For
            // example, screen_x 0.12 and ipd 0.06 give -0.03 to 0.03 on the screen.
            float cx = mConfig.screen_size_x - mConfig.eye_ipd_v2;
            // Both eyes span the full screen height, centered vertically.
            float ib = -mConfig.screen_size_y / 2f;
            float ir = mConfig.eye_ipd_v2 / 2f;
            float it = (mConfig.screen_size_y) / 2f;

            // The outer bound -cx/2 and the inner bound ipd/2 are scaled onto the near plane; with
            // near 0.03 and lens distance 0.04 the scale is 0.75.
            perspectiveMatrix = buildPerspectiveMatrix(-cx / 2f * scale, ir * scale, ib * scale,
                    it * scale, near, far);

        } else {
            float scale = near / mConfig.getScreen_to_lens_distance_v2();

            // The right eye mirrors the left: the inner bound is -ipd/2 and the outer is (screen_x
            // - ipd)/2, so screen_x 0.12 and ipd 0.064 give -0.032 to 0.028 before scaling.
            float il = -mConfig.eye_ipd_v2 / 2f;
            float ib = -mConfig.screen_size_y / 2f;
            float ir = (mConfig.screen_size_x - mConfig.eye_ipd_v2) / 2f;
            float it = (mConfig.screen_size_y) / 2f;

            // Assigns a new array, so arrays handed out earlier by getPerspectiveMatrix keep their
            // old values.
            perspectiveMatrix = buildPerspectiveMatrix(il * scale, ir * scale, ib * scale,
                    it * scale, near, far);
        }
    }

}
