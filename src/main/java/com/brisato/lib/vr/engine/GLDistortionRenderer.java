/*
 * Draws the lens-distortion pass, which maps an eye's offscreen frame texture onto the screen
 * through a pre-warped triangle mesh. The constructor links the shader program, looks up its
 * attribute and uniform locations, and calls init. init derives per-eye lens parameters from
 * NVRConfig and uploads one vertex buffer per eye. Each frame, beginDistort selects the screen and
 * the program, bindEye sets uniforms, the viewport and vertex layout for one eye, and bindFrame
 * binds the frame's texture and draws. setConfig swaps the config and rebuilds both meshes, and
 * every GL call here needs the GL thread.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.vrconfig.NVRConfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

final class GLDistortionRenderer implements DistortionRenderer {

    private NVRConfig mConfig;
    /**
     * Rebuilt by each init call; left and right feed meshBuffers[0] and meshBuffers[1].
     */
    private EyeStereoPair params;
    private int program;
    private int positionLoc;
    private int uvRedLoc;
    private int uvGreenLoc;
    private int uvBlueLoc;
    private int posOffsetLoc;
    private int framebufferLoc;
    private int enableLoc;
    private int pointEnableLoc;
    private int precentLoc;
    private int textureMatrixLoc;
    private String vertexSource = "";
    private String fragmentSource = "";
    /**
     * Index 0 holds the left-eye mesh and index 1 the right-eye mesh; bindEye picks one by
     * view.getType().
     */
    private int[] meshBuffers = new int[2];
    private DistortionSettings host;
    private float defaultPoint = 0.8f;
    private float[] pointPos = new float[3];
    private float pointZ = 0.0f;

    public GLDistortionRenderer(DistortionSettings host) {
        this.host = host;
        this.mConfig = host.getConfig();
        int vShader = NVRUtils.loadGLShader(GLES20.GL_VERTEX_SHADER, this.vertexSource);
        int fShader = NVRUtils.loadGLShader(GLES20.GL_FRAGMENT_SHADER, this.fragmentSource);
        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, vShader);
        GLES20.glAttachShader(this.program, fShader);
        GLES20.glLinkProgram(this.program);
        // Making the program current here lets init and later uniform calls act on it.
        GLES20.glUseProgram(this.program);
        this.positionLoc = GLES20.glGetAttribLocation(this.program, "position");
        // A missing location is only logged, and the value below zero is kept and passed on to
        // later GL calls unchanged.
        if (this.positionLoc < 0) {
            NVRLog.v("invalid distort position\n");
        }
        this.uvRedLoc = GLES20.glGetAttribLocation(this.program, "uv_red");
        if (this.uvRedLoc < 0) {
            NVRLog.v("invalid distort uv_red\n");
        }

        this.uvGreenLoc = GLES20.glGetAttribLocation(this.program, "uv_green");
        if (this.uvGreenLoc < 0) {
            NVRLog.v("invalid distort uv_green\n");
        }

        this.uvBlueLoc = GLES20.glGetAttribLocation(this.program, "uv_blue");
        if (this.uvBlueLoc < 0) {
            NVRLog.v("invalid distort uv_blue\n");
        }

        this.framebufferLoc = GLES20.glGetUniformLocation(this.program, "framebuffer");
        if (this.framebufferLoc < 0) {
            NVRLog.v("Invalid or unused uniform distort framebuffer\n");
        }

        this.posOffsetLoc = GLES20.glGetUniformLocation(this.program, "posOffset");
        if (this.posOffsetLoc < 0) {
            NVRLog.v("Invalid or unused uniform distort pos offest\n");
        }

        this.enableLoc = GLES20.glGetUniformLocation(this.program, "isEnable");
        if (this.enableLoc < 0) {
            NVRLog.v("Invalid or unused uniform distort enable\n");
        }

        this.pointEnableLoc = GLES20.glGetUniformLocation(this.program, "pointEnable");
        if (this.pointEnableLoc < 0) {
            NVRLog.v("Invalid or unused uniform distort enable\n");
        }

        this.textureMatrixLoc = GLES20.glGetUniformLocation(this.program, "textureMatrix");
        if (this.textureMatrixLoc < 0) {
            NVRLog.v("Invalid or unused uniform distort texMatrix\n");
        }

        this.precentLoc = GLES20.glGetUniformLocation(this.program, "precent");
        if (this.precentLoc < 0) {
            NVRLog.v("Invalid or unused uniform distort point pos\n");
        }

        NVRUtils.checkGLError("distort shader");
        NVRLog.v("distort load completed");
        // init runs GL buffer uploads, so the constructor must also be called on the GL thread.
        init();
        Arrays.fill(this.pointPos, 0.0f);
    }

    /**
     * Builds one GL array buffer of unindexed triangles and returns its id. Each vertex holds 8
     * floats: a screen position, then red, green and blue texture coordinates.
     */
    private int buildMesh(EyeState stateParam) {

        // The grid has one more vertex per axis than cells; for example, a 40 by 40 mesh has 41*41
        // = 1681 vertices.
        int totalSize = (this.mConfig.wrap_mesh_res_x + 1) * (this.mConfig.wrap_mesh_res_y + 1);
        DistortionBuffers[] vertices = new DistortionBuffers[totalSize];
        for (int i = 0; i < totalSize; i++) {
            vertices[i] = new DistortionBuffers();
        }
        int vertexIndex = 0;
        for (int row = 0; row <= this.mConfig.wrap_mesh_res_y; row++) {
            for (int col = 0; col <= this.mConfig.wrap_mesh_res_x; col++) {
                // r and j sweep -1 to 1 across the grid, so col 0 gives -1 and col res_x gives 1.
                float r = 2.0f * col / this.mConfig.wrap_mesh_res_x + -1.0f;
                float j = 2.0f * row / this.mConfig.wrap_mesh_res_y + -1.0f;
                DistortionMesh scaled = new DistortionMesh(r * stateParam.meshScale, j * stateParam.meshScale);
                // The screen position is the grid scaled by meshScale and shifted by
                // screenOffset.
                vertices[vertexIndex].position = new DistortionMesh(scaled.x + stateParam.screenOffset.x,
                        scaled.y + stateParam.screenOffset.y);

                // The three distorted coordinates become uv_red, uv_green and uv_blue in bindEye,
                // using the red, green and blue coefficients.
                vertices[vertexIndex].uvRed = distortPoint(r, j, stateParam.lensCenter, stateParam.red);
                vertices[vertexIndex].uvGreen = distortPoint(r, j, stateParam.lensCenter, stateParam.green);
                vertices[vertexIndex].uvBlue = distortPoint(r, j, stateParam.lensCenter, stateParam.blue);
                vertexIndex++;
            }
        }

        // Each cell becomes two triangles of three vertices, so a 40 by 40 mesh yields 40*40*6 =
        // 9600 vertices, the same count glDrawArrays uses in bindFrame.
        DistortionBuffers[] triangleVertices = new DistortionBuffers[(this.mConfig.wrap_mesh_res_x * this.mConfig.wrap_mesh_res_y) * 6];
        int eleIndex = 0;
        for (int y = 0; y < this.mConfig.wrap_mesh_res_y; y++) {
            for (int x = 0; x < this.mConfig.wrap_mesh_res_x; x++) {
                // Corners run (x,y), (x+1,y), (x+1,y+1), (x,y+1). For res_x 40 and cell (0,0), the
                // indexes are 0, 1, 42 and 41.
                DistortionBuffers corner0 = vertices[((this.mConfig.wrap_mesh_res_x + 1) * (y + 0)) + x];
                DistortionBuffers corner1 = vertices[((this.mConfig.wrap_mesh_res_x + 1) * (y + 0)) + x + 1];
                DistortionBuffers corner2 = vertices[((this.mConfig.wrap_mesh_res_x + 1) * (y + 1)) + x + 1];
                DistortionBuffers corner3 = vertices[((this.mConfig.wrap_mesh_res_x + 1) * (y + 1)) + x];
                // The two triangles are 0-1-2 and 2-3-0, and they share the cell's diagonal.
                triangleVertices[eleIndex++] = corner0;
                triangleVertices[eleIndex++] = corner1;
                triangleVertices[eleIndex++] = corner2;
                triangleVertices[eleIndex++] = corner2;
                triangleVertices[eleIndex++] = corner3;
                triangleVertices[eleIndex++] = corner0;
            }
        }

        // bufferSize counts floats at 8 per vertex; for 9600 vertices that is 76800 floats, or
        // 307200 bytes.
        int bufferSize = eleIndex * 4 * 2;
        // glBufferData reads from a direct buffer in native byte order.
        ByteBuffer bytes = ByteBuffer.allocateDirect(bufferSize * 4);
        bytes.order(ByteOrder.nativeOrder());
        FloatBuffer byteFloat = bytes.asFloatBuffer();
        float[] eleBuffer = new float[bufferSize];
        for (int i = 0; i < eleIndex; i++) {
            DistortionBuffers vertex = triangleVertices[i];
            float[] datas = new float[]{vertex.position.x, vertex.position.y,
                    vertex.uvRed.x, vertex.uvRed.y,
                    vertex.uvGreen.x, vertex.uvGreen.y,
                    vertex.uvBlue.x, vertex.uvBlue.y};
            int index = i * 8;
            eleBuffer[index] = datas[0];
            eleBuffer[index + 1] = datas[1];
            eleBuffer[index + 2] = datas[2];
            eleBuffer[index + 3] = datas[3];
            eleBuffer[index + 4] = datas[4];
            eleBuffer[index + 5] = datas[5];
            eleBuffer[index + 6] = datas[6];
            eleBuffer[index + 7] = datas[7];
        }
        byteFloat.put(eleBuffer);
        ((Buffer) byteFloat).position(0);
        // The float view is rewound to position 0 above, so the upload starts at the first vertex.
        int[] bufferIds = new int[1];
        GLES20.glGenBuffers(bufferIds.length, bufferIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
        // The data is copied into GL with STATIC_DRAW and never changed; a new config builds a new
        // buffer.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bufferSize * 4, byteFloat, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return bufferIds[0];
    }

    // Radial distortion of a mesh point, mapped to texture coordinates in [0, 1].
    private DistortionMesh distortPoint(float r, float j, DistortionMesh lensCenter, DistortionCoefficients coeff) {
        float k1 = coeff.k1;
        float k2 = coeff.k2;

        // j is divided by the aspect ratio before measuring the radius and multiplied by it again
        // in v, so the radius is measured with both axes in the same units.
        j /= this.mConfig.view_aspect_ratio;
        float dr = r - lensCenter.x;
        float dj = j - lensCenter.y;
        float ra2 = (dr * dr) + (dj * dj);
        float ra4 = ra2 * ra2;
        // The terms scaled by 0.0f here and below add nothing, so the result depends only on k1,
        // k2 and the lens centre.
        float radial = k1 * ra2 + k2 * ra4 + ra4 * ra2 * 0.0f;
        float tangential = r * 0.0f * j;

        // For example, aspect ratio 1, lensCenter (0,0), k1 0.2, k2 0, r 0 and j 0.5 give ra2 0.25
        // and radial 0.05, so v = (0.5 + 0.025) * 0.5 + 0.5 = 0.7625.
        float v = (j + radial * j + ((ra2 + 2.0f * j * j) * 0.0f + tangential)) * 0.5f * this.mConfig.view_aspect_ratio + 0.5f;
        // A point is scaled by 1 + radial around the origin, then mapped from -1..1 to 0..1. For
        // example, k1 0.2, k2 0, lensCenter (0,0) and r 1 give u = 1.2*0.5+0.5 = 1.1, outside the
        // texture.
        return new DistortionMesh((r + r * radial + ((r * 2.0f * r + ra2) * 0.0f + tangential)) * 0.5f + 0.5f, v);
    }

    private void init() {
        this.params = new EyeStereoPair();
        // Both eyes get the config's k1 and k2 on all three channels, so uvRed, uvGreen and uvBlue
        // come out equal for every vertex.
        this.params.left.red.k1 = this.mConfig.getDistortion_coef_k1();
        this.params.left.red.k2 = this.mConfig.getDistortion_coef_k2();
        this.params.left.red.k3 = 0.0f;
        this.params.left.red.k4 = 0.0f;
        this.params.left.red.k5 = 0.0f;

        this.params.left.green.k1 = this.mConfig.getDistortion_coef_k1();
        this.params.left.green.k2 = this.mConfig.getDistortion_coef_k2();
        this.params.left.green.k3 = 0.0f;
        this.params.left.green.k4 = 0.0f;
        this.params.left.green.k5 = 0.0f;

        this.params.left.blue.k1 = this.mConfig.getDistortion_coef_k1();
        this.params.left.blue.k2 = this.mConfig.getDistortion_coef_k2();
        this.params.left.blue.k3 = 0.0f;
        this.params.left.blue.k4 = 0.0f;
        this.params.left.blue.k5 = 0.0f;

        this.params.right.red.k1 = this.mConfig.getDistortion_coef_k1();
        this.params.right.red.k2 = this.mConfig.getDistortion_coef_k2();
        this.params.right.red.k3 = 0.0f;
        this.params.right.red.k4 = 0.0f;
        this.params.right.red.k5 = 0.0f;

        this.params.right.green.k1 = this.mConfig.getDistortion_coef_k1();
        this.params.right.green.k2 = this.mConfig.getDistortion_coef_k2();
        this.params.right.green.k3 = 0.0f;
        this.params.right.green.k4 = 0.0f;
        this.params.right.green.k5 = 0.0f;

        this.params.right.blue.k1 = this.mConfig.getDistortion_coef_k1();
        this.params.right.blue.k2 = this.mConfig.getDistortion_coef_k2();
        this.params.right.blue.k3 = 0.0f;
        this.params.right.blue.k4 = 0.0f;
        this.params.right.blue.k5 = 0.0f;

        float likely_inter_mount_distance = NVRUtils.Centimeter(0.7f);
        // meshScale enlarges the grid by 1 / (1 - 2d / screen height); for example, if 2d /
        // screen_size_y is 0.2, the scale is 1.25.
        this.params.left.meshScale = 1.0f / (1.0f - (2.0f * likely_inter_mount_distance / this.mConfig.screen_size_y));
        this.params.right.meshScale = 1.0f / (1.0f - (2.0f * likely_inter_mount_distance / this.mConfig.screen_size_y));

        // The offsets mirror each other. For example, eye_ipd 0.063 and screen_size_x 0.14 give
        // left x = 1 - 0.9 = 0.1 and right x = -0.1.
        this.params.left.screenOffset = new DistortionMesh(1.0f - this.mConfig.eye_ipd / (this.mConfig.screen_size_x / 2.0f), 0.0f);
        this.params.right.screenOffset = new DistortionMesh((this.mConfig.eye_ipd / (this.mConfig.screen_size_x / 2.0f)) + -1.0f, 0.0f);

        // Lens centres are also mirrored: left uses (inter-lens distance - ipd) / half screen
        // width, and right uses its negative.
        this.params.left.lensCenter = new DistortionMesh((this.mConfig.getInter_lens_distance() - this.mConfig.eye_ipd) / (this.mConfig.screen_size_x / 2.0f), 0.0f);
        this.params.right.lensCenter = new DistortionMesh((this.mConfig.eye_ipd - this.mConfig.getInter_lens_distance()) / (this.mConfig.screen_size_x / 2.0f), 0.0f);

        NVRLog.v("LEFT CONFIG POS: " + this.params.left.meshScale + "," + this.params.left.screenOffset.x + ", " + this.params.left.screenOffset.y);
        // Each call uploads a new GL buffer and replaces the stored id.
        this.meshBuffers[0] = buildMesh(this.params.left);
        NVRLog.v("Right CONFIG POS: " + this.params.right.meshScale + ", " + this.params.right.screenOffset.x + ", " + this.params.right.screenOffset.y);
        this.meshBuffers[1] = buildMesh(this.params.right);
    }

    @Override
    public final void beginDistort() {
        // Binding framebuffer 0 sends the distortion output to the screen instead of an offscreen
        // slot.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Depth testing and writes are switched off so the full-screen mesh always draws over what
        // is already there.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        // Must come before bindEye, because glUniform calls act on the program that is current.
        GLES20.glUseProgram(this.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public final void bindEye(NVREye view) {
        // The sampler reads texture unit 0, which beginDistort made active.
        GLES20.glUniform1i(this.framebufferLoc, 0);
        GLES20.glUniform1i(this.enableLoc, this.host.isEnableDistort() ? 1 : 0);
        GLES20.glUniform1i(this.pointEnableLoc, this.host.isEnablePoint() ? 1 : 0);
        // Type 0 draws into the left half at x 0 and type 1 into the right half at x view_res_x.
        // The precent uniform gets 1 - pointZ on the left and pointZ on the right.
        if (view.getType() == 0) {
            GLES20.glViewport(0, 0, (int) this.mConfig.view_res_x, (int) this.mConfig.view_res_y);
            GLES20.glUniform1f(this.precentLoc, 1.0f - this.pointZ);
        } else if (view.getType() == 1) {
            GLES20.glViewport((int) this.mConfig.view_res_x, 0, (int) this.mConfig.view_res_x, (int) this.mConfig.view_res_y);
            GLES20.glUniform1f(this.precentLoc, this.pointZ);
        }
        // Only types 0 and 1 map to a built mesh, because meshBuffers has two entries.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.meshBuffers[view.getType()]);

        GLES20.glEnableVertexAttribArray(this.positionLoc);
        // The stride is 32 bytes, the 8 floats written per vertex by buildMesh. Position sits at
        // offset 0, with red, green and blue coordinates at 8, 16 and 24.
        GLES20.glVertexAttribPointer(this.positionLoc, 2, GLES20.GL_FLOAT, false, 32, 0);

        GLES20.glEnableVertexAttribArray(this.uvRedLoc);
        GLES20.glVertexAttribPointer(this.uvRedLoc, 2, GLES20.GL_FLOAT, false, 32, 8);

        GLES20.glEnableVertexAttribArray(this.uvGreenLoc);
        GLES20.glVertexAttribPointer(this.uvGreenLoc, 2, GLES20.GL_FLOAT, false, 32, 16);

        GLES20.glEnableVertexAttribArray(this.uvBlueLoc);
        GLES20.glVertexAttribPointer(this.uvBlueLoc, 2, GLES20.GL_FLOAT, false, 32, 24);
    }

    @Override
    public final void setPointZ(float precent) {
        this.pointZ = precent;
    }

    @Override
    public final void bindFrame(FrameData frame) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frame.textureId);
        float[] frustum;
        float[] sm;
        // The texture matrix uniform is set only with timewarp on; otherwise it keeps whatever
        // value it last had.
        if (host.isUseTimewarp()) {
            float zNear = 1.0f;
            float zFar = 100.0f;
            float x_eye_offset_screen = 0.0f;
            float y_eye_offset_screen = 0.0f;
            float y_factor = 1.0f;
            float x_factor = 1.0f;
            frustum = new float[16];
            // A symmetric frustum with near 1 and bounds of ±1 puts 1 at indexes 0 and 5, and 0 at
            // indexes 8 and 9.
            Matrix.frustumM(frustum, 0, x_eye_offset_screen - x_factor, x_eye_offset_screen + x_factor, y_eye_offset_screen - y_factor, y_eye_offset_screen + y_factor, zNear, zFar);
            // After these overrides the matrix keeps 1 for x and y and -1 at indexes 10 and 11,
            // and every other entry is 0.
            frustum[10] = -1.0f;
            frustum[11] = -1.0f;
            frustum[14] = 0.0f;
            frustum[15] = 0.0f;
            frustum[12] = 0.0f;
            frustum[13] = 0.0f;
            frustum[2] = 0.0f;
            frustum[3] = 0.0f;
            frustum[1] = 0.0f;
            frustum[4] = 0.0f;
            frustum[6] = 0.0f;
            frustum[7] = 0.0f;

            sm = new float[16];
            Matrix.setIdentityM(sm, 0);
            // A 0-degree rotation leaves sm, and below sn, as identity, so the multiplications
            // leave frustum unchanged.
            Matrix.rotateM(sm, 0, 0.0f, 1.0f, 0.0f, 0.0f);

            float[] sn = new float[16];
            Matrix.setIdentityM(sn, 0);
            Matrix.rotateM(sn, 0, 0.0f, 0.0f, 1.0f, 0.0f);

            Matrix.multiplyMM(sn, 0, sn, 0, sm, 0);
            Matrix.multiplyMM(frustum, 0, frustum, 0, sn, 0);
            GLES20.glUniformMatrix4fv(this.textureMatrixLoc, 1, false, frustum, 0);
        }
        // The vertex count is recomputed from the current config, which matches the buffers
        // because setConfig rebuilds them.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, (this.mConfig.wrap_mesh_res_x * this.mConfig.wrap_mesh_res_y) * 6);
        // The array buffer bound by bindEye is released only after the draw.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        NVRUtils.checkGLError("draw distort");
    }

    @Override
    public final void setConfig(NVRConfig conf) {
        this.mConfig = conf;
        NVRLog.e("distort set config: " + conf.view_res_x + ", " + conf.view_res_y);
        // init calls GL functions, so setConfig must also run on the GL thread.
        init();
    }
}
