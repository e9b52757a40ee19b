/*
 * Holds one head pose: a 4x4 matrix in the android.opengl.Matrix column-major layout, a 3-float
 * position, and per-eye position and rotation arrays. updateHeadView() and setPosition() write the
 * head values and mirror them into both eyes, so per-eye overrides must come after them;
 * copyFrom() relies on this order. Getters either hand out the live arrays or copy into caller
 * buffers, and helpers derive Euler angles, axis vectors, translation and quaternions from the
 * matrix. Static test switches, shared by all instances, can make getHeadViewByTag() return fixed
 * matrices instead of the tracked one.
 */
package com.brisato.lib.vr.tracker;

import android.opengl.Matrix;
import android.util.Log;

import java.util.Arrays;

public class HeadInfo {

    public static final int TEST_MODE_B = 0;
    public static final int TEST_MODE_A = 1;
    public static final int TEST_MODE_TW = 2;
    public static final int TEST_MODE_COLLECT = -1;
    public static final int TAG_DRAW = 0;
    public static final int TAG_DTR = 1;
    /**
     * Static, so enabling it affects every instance; with it off, getHeadViewByTag() returns the
     * tracked matrix.
     */
    public static boolean TEST = false;//开关
    public static void setEnableTest(boolean enable){
        TEST = enable;
    }
    /**
     * The default TW mode returns preset A for TAG_DRAW and preset B for any other tag.
     */
    private static int testMode = TEST_MODE_TW;
    public static void setEnableTestMode(int mode){
        testMode = mode;
    }

    public HeadInfo(){
        // Starting from identity, updateHeadView() also copies the identity into both eye
        // rotations.
        Matrix.setIdentityM(headView,0);
        updateHeadView(headView);
    }

    /**
     * Copies array contents, not references; isIarEnabled, isIarMapping, isEnableOriginRotMatrix
     * and originalHeadView are not copied. Each source array must be no longer than this
     * instance's default (16 or 3 floats), or arraycopy throws.
     */
    public HeadInfo(HeadInfo headInfo){
        System.arraycopy(headInfo.headView, 0, headView, 0, headInfo.headView.length);
        System.arraycopy(headInfo.position,0,position,0,headInfo.position.length);
        System.arraycopy(headInfo.eyePosition0,0,eyePosition0,0,headInfo.eyePosition0.length);
        System.arraycopy(headInfo.eyeRotation0,0,eyeRotation0,0,headInfo.eyeRotation0.length);
        System.arraycopy(headInfo.eyePosition1,0,eyePosition1,0,headInfo.eyePosition1.length);
        System.arraycopy(headInfo.eyeRotation1,0,eyeRotation1,0,headInfo.eyeRotation1.length);
    }

    /**
     * Order matters: updateHeadView() and setPosition() overwrite both eyes with the head pose,
     * then syncIarEyePose() copies the source's own eye arrays last, so the source's per-eye
     * values win.
     */
    public void copyFrom(HeadInfo headInfo){
        updateHeadView(headInfo.getHeadViewInternal());
        float[] position = headInfo.getPosition();
        setPosition(position[0],position[1],position[2]);
        syncIarEyePose(headInfo);
    }

    public boolean isIarEnabled;
    public boolean isIarMapping;
    public boolean isEnableOriginRotMatrix = false;
    /**
     * Reused by getHeadView(), so each call overwrites the array returned by the previous one.
     */
    private float[] headViewCopy = new float[16];

    private float[] originalHeadView = new float[16];
    private float eyePosition0[] = new float[3];
    private float eyeRotation0[] = new float[16];
    private float eyePosition1[] = new float[3];
    private float eyeRotation1[] = new float[16];
    private float[] position = new float[3];

    private float[] headView = new float[16];

    /**
     * Get the transformation from Start of Tracking to Current Head Pose
     */
    public float[] getHeadViewInternal(){
        // Returns the live array; writing into it changes this pose directly.
        return headView;
    }

    /**
     * Get the transformation from Start of Tracking to Current Head Pose
     */
    public float[] getHeadView(){
        if (headView == null){
            return null;
        }else{
            // Copies into the shared headViewCopy buffer; callers that keep the result must copy
            // it before the next call.
            System.arraycopy(headView, 0, headViewCopy, 0, headView.length);
            return headViewCopy;
        }
    }

    /**
     * Get the transformation from Start of Tracking to Current Head Pose
     */
    public boolean getHeadView(float[] mat) {
        // Returns false and leaves mat untouched when it holds fewer than 16 floats.
        if (mat != null && mat.length >= 16 && headView != null && headView.length >= 16) {
            System.arraycopy(headView, 0, mat, 0, headView.length);
            return true;
        }
        return false;
    }

    /**
     * Get the transformation from Start of Tracking to Current Head Pose
     */
    public float[] getHeadViewByTag(int tag){
        // In test mode the preset arrays themselves are returned, so writing into the result
        // alters them for every instance; an unknown test mode yields null.
        if (TEST){
            if (testMode == TEST_MODE_B){
                return presetHeadViewB;
            }else if (testMode == TEST_MODE_A){
                return presetHeadViewA;
            }else if (testMode == TEST_MODE_TW){
                if (tag == TAG_DRAW){
                    return presetHeadViewA;
                }else{
                    return presetHeadViewB;
                }
            }else{
                return null;
            }
        }else{
            return getHeadView();
        }
    }

    /**
     * 获取原始姿态矩阵, 需要配置的支持, 可以通过 isEnableOriginRotMatrix 确认当前是否支持
     * Get the transformation from Start of Tracking to Current Head Pose
     */
    public float[] getOriginalHeadViewInternal() {
        return originalHeadView;
    }

    /**
     * 获取原始姿态矩阵, 需要配置的支持, 可以通过 isEnableOriginRotMatrix 确认当前是否支持
     * Get the transformation from Start of Tracking to Current Head Pose
     */
    public boolean getOriginalHeadView(float[] mat) {
        // Also fails while isEnableOriginRotMatrix is false, even when mat is large enough.
        if (mat != null && mat.length >= 16 && originalHeadView != null && originalHeadView.length >= 16 && isEnableOriginRotMatrix) {
            System.arraycopy(originalHeadView, 0, mat, 0, originalHeadView.length);
            return true;
        }
        return false;
    }

    /**
     * Live array; writing into it does not update the eye positions the way setPosition() does.
     */
    public float[] getPosition(){
        return position;
    }

    public boolean getPosition(float[] pos) {
        if (pos != null && pos.length >= 3 && position != null && position.length >= 3) {
            System.arraycopy(position, 0, pos, 0, position.length);
            return true;
        }
        return false;
    }

    private static float[] presetHeadViewA = new float[]
            {
                    0.60039914f,     0.7207122f,    0.3465472f,  0.0f,
                    -0.79519606f,   0.5839783f,    0.16319516f,  0.0f,
                    -0.08475928f,  -0.37355518f,     0.92372745f,  0.0f,
                    0f,         0f,        0f,  1.0f
            };

    private static float[] presetHeadViewB = new float[]
            {
                    0.7307779f,  -0.5251509f,     0.4360966f,  0.0f,
                    0.47723007f,   0.84983635f,     0.22367318f,  0.0f,
                    -0.4880729f,  0.044662997f,     0.8716594f,  0.0f,
                    0f,         0f,        0f,  1.0f
            };

    /**
     * mat should hold exactly 16 floats: a longer one overflows headView, and a shorter one is
     * only partly copied before the 16-float eye copies throw. Null leaves the pose unchanged.
     */
    public void updateHeadView(float[] mat) {
        if (mat != null){
            System.arraycopy(mat, 0, headView, 0, mat.length);
        }

        if (TEST && testMode == TEST_MODE_COLLECT) {
            Log.v("test", "rotation: " + Arrays.toString(headView));
        }

        if (mat != null){
            // Both eyes get the head rotation, replacing any rotation set earlier through
            // setEyeRotation().
            System.arraycopy(mat, 0, getEyeRotation(0), 0, 16);
            System.arraycopy(mat, 0, getEyeRotation(1), 0, 16);
        }
    }

    public void setEyePosition(int eye, float x, float y, float z){
        if (eye == 0){
            this.eyePosition0[0] = x;
            this.eyePosition0[1] = y;
            this.eyePosition0[2] = z;
        }else if (eye == 1){
            this.eyePosition1[0] = x;
            this.eyePosition1[1] = y;
            this.eyePosition1[2] = z;
        }
    }

    /**
     * Stores the caller's array itself, so a later setPosition() writes into that array; eye
     * values other than 0 or 1 are ignored.
     */
    public void setEyePosition(int eye, float[] eyePosition){
        if (eye == 0){
            this.eyePosition0 = eyePosition;
        }else if (eye == 1){
            this.eyePosition1 = eyePosition;
        }
    }

    /**
     * Also keeps the reference, so the next updateHeadView() writes the head matrix into the
     * caller's array.
     */
    public void setEyeRotation(int eye, float[] eyeRotation){
        if (eye == 0){
            this.eyeRotation0 = eyeRotation;
        }else if (eye == 1){
            this.eyeRotation1 = eyeRotation;
        }
    }

    public void setPosition(float x, float y, float z) {
        if (position == null){
            position = new float[]{x,y,z};
        }else{
            position[0] = x;
            position[1] = y;
            position[2] = z;
        }

        // Both eyes take the head position; per-eye offsets must be set after this call.
        setEyePosition(0,x,y,z);
        setEyePosition(1,x,y,z);
    }

    /**
     * Copies by value, so this instance's eye arrays must be at least as long as the source's.
     */
    public void syncIarEyePose(HeadInfo headInfo){
        this.isIarMapping = headInfo.isIarMapping;
        this.isIarEnabled = headInfo.isIarEnabled;
        System.arraycopy(headInfo.eyePosition0,0,eyePosition0,0,headInfo.eyePosition0.length);
        System.arraycopy(headInfo.eyeRotation0,0,eyeRotation0,0,headInfo.eyeRotation0.length);
        System.arraycopy(headInfo.eyePosition1,0,eyePosition1,0,headInfo.eyePosition1.length);
        System.arraycopy(headInfo.eyeRotation1,0,eyeRotation1,0,headInfo.eyeRotation1.length);
    }

    /**
     * Any eye other than 0, such as 2, returns eye 1, whereas the setters ignore such values.
     */
    public float[] getEyePosition(int eye){
        if (eye == 0){
            return eyePosition0;
        }else{
            return eyePosition1;
        }
    }

    public float[] getEyeRotation(int eye){
        if (eye == 0){
            return eyeRotation0;
        }else{
            return eyeRotation1;
        }
    }

    /**
     * Needs at least 19 floats but writes only the first 16; entries from index 16 on are left as
     * they were, and a shorter array is left untouched.
     */
    public void updateTrackerInfo(float[] trackerInfo){
        if (trackerInfo != null && trackerInfo.length >= 19) {
            System.arraycopy(headView, 0, trackerInfo, 0, 16);
        }
    }

    public void updateTrackerInfoM(float[] trackerInfo){
        if (trackerInfo != null && trackerInfo.length >= 16) {
            System.arraycopy(headView, 0, trackerInfo, 0, 16);
        }
    }

    /**
     * Get the head's euler angles in Euler XYZ rotation order.
     */
    public void getEulerAngles(float[] eulerAngles, int offset) {
        if (offset + 3 > eulerAngles.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        // Pitch comes from asin of element 6; while its cosine is at least 0.01, that is pitch
        // more than about 0.57 degrees away from ±90, roll and yaw come from atan2 of other
        // elements. Closer to ±90, roll is fixed at 0 and all turning goes into yaw. Results are
        // negated and written as pitch, roll, yaw. Identity gives all zeros; element 6 drifting
        // just past ±1 gives a NaN pitch.
        float pitch = (float) Math.asin(headView[6]);
        float roll;
        float yaw;
        if (Math.sqrt(1 - headView[6] * headView[6]) >= 0.01f) {
            roll = (float) Math.atan2(-headView[2], headView[10]);
            yaw = (float) Math.atan2(-headView[4], headView[5]);
        } else {
            roll = 0;
            yaw = (float) Math.atan2(headView[1], headView[0]);
        }
        eulerAngles[offset] = -pitch;
        eulerAngles[offset + 1] = -roll;
        eulerAngles[offset + 2] = -yaw;
    }

    /**
     * Reads the quaternion as x, y, z, w and writes roll, yaw, pitch, the same order
     * getQuaternionFromEuler() reads. Example: (0, 0, 0, 1) gives atan2(0, 1) and asin(0), so all
     * three angles are 0.
     */
    public void getEulerAngles(float[] euler, float[] rotation) {
        float x = rotation[0];
        float y = rotation[1];
        float z = rotation[2];
        float w = rotation[3];
        float y2 = y * 2.0f;
        float x2 = x * 2.0f;
        float zz2 = z * z * 2.0f;

        float yaw = (float) Math.atan2(y2 * w - x2 * z, 1.0f - y * y * 2.0f - zz2);
        float pitch = (float) Math.asin(y * x2 + z * 2.0f * w);
        float roll = (float) Math.atan2(x2 * w - y2 * z, 1.0f - x * x * 2.0f - zz2);

        euler[0] = roll;
        euler[1] = yaw;
        euler[2] = pitch;
    }

    /**
     * Same formulas and output order as getEulerAngles(float[], int), applied to any matrix, with
     * no length check on either array.
     */
    public void getEulerAnglesFromMatrix(float[] eulerAngles, float[] rotationMatrix) {
        float pitch = (float) Math.asin(rotationMatrix[6]);
        float roll;
        float yaw;
        if (Math.sqrt(1 - rotationMatrix[6] * rotationMatrix[6]) >= 0.01f) {
            roll = (float) Math.atan2(-rotationMatrix[2], rotationMatrix[10]);
            yaw = (float) Math.atan2(-rotationMatrix[4], rotationMatrix[5]);
        } else {
            roll = 0;
            yaw = (float) Math.atan2(rotationMatrix[1], rotationMatrix[0]);
        }
        eulerAngles[0] = -pitch;
        eulerAngles[1] = -roll;
        eulerAngles[2] = -yaw;
    }

    /**
     * Get the forward (Z) vector in world space.
     */
    public void getForwardVector(float[] forward, int offset) {
        if (offset + 3 > forward.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            // Negated third column (elements 8 to 10); identity gives (0, 0, -1).
            forward[i + offset] = -headView[8 + i];
        }
    }

    /**
     * Get the right (X) vector in world space.
     */
    public void getRightVector(float[] right, int offset) {
        if (offset + 3 > right.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            // First column, elements 0 to 2; identity gives (1, 0, 0).
            right[i + offset] = headView[i];
        }
    }

    /**
     * Get the up (Y) vector in world space.
     */
    public void getUpVector(float[] up, int offset) {
        if (offset + 3 > up.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            // Second column, elements 4 to 6.
            up[i + offset] = headView[4 + i];
        }
    }

    /**
     * Get the head up translation in world space
     */
    public void getTranslation(float[] translation, int offset) {
        if (offset + 3 > translation.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            // Elements 12 to 14 hold the matrix translation; identity gives zeros.
            translation[i + offset] = headView[12 + i];
        }
    }

    /**
     * Gets the Quaternion representing the headset's inverted rotation.
     */
    public void getQuaternion(float[] q) {
        if (4 > q.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }

        // Chooses a branch from the trace so that the square root works on the largest available
        // quantity and s never divides by a value near zero. Output order is x, y, z, w. Example:
        // identity has trace 3, so s = 2 and w = 1, then s = 0.25 and x, y, z are 0.
        float t = headView[0] + headView[5] + headView[10];
        float s;
        float w, x, y, z;
        float[] mat = headView;
        if (t >= 0) {
            s = (float)Math.sqrt(t + 1);
            w = 0.5f * s;
            s = 0.5f / s;
            x = (mat[6] - mat[9]) * s;
            y = (mat[8] - mat[2]) * s;
            z = (mat[1] - mat[4]) * s;
        } else if ((mat[0] > mat[5])&&(mat[0] > mat[10])) {
            s = (float)Math.sqrt(mat[0] + 1.0f - mat[5] - mat[10]);
            x = s * 0.5f;
            s = 0.5f / s;
            y = (mat[4] + mat[1]) * s;
            z = (mat[2] + mat[8]) * s;
            w = (mat[6]  - mat[9]) * s;
        } else if (mat[5] > mat[10]) {
            s = (float)Math.sqrt(mat[5] + 1.0f - mat[0] - mat[10]);
            y = s * 0.5f;
            s = 0.5f / s;
            x = (mat[4] + mat[1]) * s;
            z = (mat[9] + mat[6]) * s;
            w = (mat[8] - mat[2]) * s;
        } else {
            s = (float)Math.sqrt(mat[10] + 1.0f - mat[0] - mat[5]);
            z = s * 0.5f;
            s = 0.5f / s;
            x = (mat[2] + mat[8]) * s;
            y = (mat[9] + mat[6]) * s;
            w = (mat[1] - mat[4]) * s;
        }
        q[0] = x;
        q[1] = y;
        q[2] = z;
        q[3] = w;
    }

    /**
     * Reads roll, yaw and pitch from indices 0, 1 and 2 and combines half-angle sines and cosines
     * into x, y, z, w. Example: all zeros give cosines of 1 and sines of 0, so the result is (0,
     * 0, 0, 1).
     */
    public void getQuaternionFromEuler(float[] quaternion, float[] euler) {
        double yaw = euler[1];
        double pitch = euler[2];
        double roll = euler[0];

        double t0 = Math.cos(yaw * 0.5f);
        double t1 = Math.cos(pitch * 0.5f);
        double t2 = Math.cos(roll * 0.5f);
        double t3 = Math.sin(yaw * 0.5f);
        double t4 = Math.sin(pitch * 0.5f);
        double t5 = Math.sin(roll * 0.5f);

        quaternion[0] = (float) (t3 * t4 * t2 + t0 * t1 * t5);
        quaternion[1] = (float) (t3 * t1 * t2 + t0 * t4 * t5);
        quaternion[2] = (float) (t0 * t4 * t2 - t3 * t1 * t5);
        quaternion[3] = (float) (t0 * t1 * t2 - t3 * t4 * t5);
    }
}
