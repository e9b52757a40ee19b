package com.brisato.lib.vr;

/**
 * This class is used to customize the gaze
 */
public class Gaze {

    public static final int NVR_GAZE_SIZE_DEFAULT = 0;
    public static final int NVR_GAZE_SIZE_LARGE = 1;
    public static final int NVR_GAZE_SIZE_MEDIUM = 2;
    public static final int NVR_GAZE_SIZE_SMALL = 3;
    public static final int NVR_GAZE_SIZE_MR = 4;

    private BrisatoVRService service;

    /**
     * 凝视点颜色
     */
    float colorR = 1f; float colorG = 1f; float colorB = 1f;
    /**
     * 凝视点大小
     */
    int size = NVR_GAZE_SIZE_DEFAULT;
    /**
     * 凝视点距离眼睛距离
     */
    private float gazeDistance = -2.0f;
    /**
     * 凝视点缩放比例
     */
    float scale = 1f;

    Gaze() {

    }

    /**
     * Pushes the cached color, distance, size and scale, so values set before binding still take
     * effect. A null service only clears the binding.
     */
    final void bindService(BrisatoVRService service) {
        this.service = service;
        if (service != null) {
            service.setGazeColor(colorR, colorG, colorB);
            service.setGazeDistance(gazeDistance);
            service.setGazeSize(size);
            service.setGazeScale(scale);
        }
    }

    /**
     * 获取凝视颜色
     */
    public float[] getColor() {
        // Returns a fresh array, so callers cannot change the stored color through it.
        return new float[]{colorR, colorG, colorB};
    }

    /**
     * 获取凝视距离
     *
     * @see #setDistance(float distance)
     */
    public float getDistance() {
        return this.gazeDistance;
    }

    /**
     * 获取凝视缩放比例
     * 默认为1
     */
    public float getScale() {
        return scale;
    }

    /**
     * 获取凝视点大小
     */
    public float getSize() {
        return size;
    }

    /**
     * 是否可以设置凝视光标
     */
    public boolean isEnableSetGazePic() {
        // Without a bound service, custom reticle images are reported as unsupported.
        if (service != null) {
            return service.isSupportReticleStyle();
        } else {
            return false;
        }
    }

    public void onDestroy() {
        service = null;
    }

    /**
     * 重置凝视光标为 默认白点样式
     */
    public void resetGazeWhitePoint() {
        if (service != null) {
            service.changeReticleStyle(BrisatoVRService.RETICLE_STYLE_OLD);
        }
    }

    /**
     * 更新凝视光标颜色，为0-1F之间的浮点型
     */
    public void setColor(float r, float g, float b) {
        this.colorR = r;
        this.colorG = g;
        this.colorB = b;
        // The stored color is updated even when unbound, so bindService applies it later.
        if (service != null) {
            service.setGazeColor(r, g, b);
        }
        colorChanged = true;
    }

    public boolean colorChanged;

    /**
     * 设置准星距离眼睛距离，大于0的数字会转为负数保存
     *
     * @param distance 距离
     *
     */
    public void setDistance(float distance) {
        // The stored and sent distance is always zero or negative. For example, 2.5 is kept as -2.5.
        this.gazeDistance = distance > 0 ? -distance : distance;
        if (service != null) {
            service.setGazeDistance(gazeDistance);
        }
    }

    /**
     * 设置凝视光标
     *
     * @param imagePath  图片文件路径
     */
    public void setGazeImagePath(final String imagePath) {
        if (service != null) {
            // 切换到按路径加载的光标样式
            if (BrisatoVRService.RETICLE_STYLE_ANIMATION != service.getReticleStyle()) {
                service.changeReticleStyle(BrisatoVRService.RETICLE_STYLE_ANIMATION);
            }
            service.updateReticleAnimationPath(imagePath);
        }
    }

    /**
     * 设置纹理到中心准星
     *
     * @param textureId 纹理id
     */
    public void setGazeImageTexture(int textureId) {
        if (service != null) {
            // 切换到纹理光标样式
            if (BrisatoVRService.RETICLE_STYLE_TEXTURE != service.getReticleStyle()) {
                service.changeReticleStyle(BrisatoVRService.RETICLE_STYLE_TEXTURE);
            }
            service.updateReticleImageTexture(textureId);
        }
    }

    /**
     * 设置准星放大缩小倍数
     */
    public void setScale(float scale) {
        this.scale = scale;
        if (service != null) {
            service.setGazeScale(scale);
        }
    }

    /**
     * 更改准星尺寸
     */
    public void setSize(int size) {
        this.size = size;
        if (service != null) {
            service.setGazeSize(size);
        }
    }
}
