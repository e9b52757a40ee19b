/*
 * Holds the overlay layer's settings (enabled flag, texture, position, size and FBO mode) and
 * forwards each change to BrisatoVRService as it is made, so the service sees the same values the
 * getters return. Setters raise propertyChanged, which stays set until a caller clears it through
 * setPropertyChanged(false); setUseFBOMode raises it only when it resends the FBO texture. In FBO
 * mode the overlay texture is the colour texture of a frame buffer that getFrameBufferId builds
 * lazily from a texture and a render buffer.
 */
package com.brisato.lib.vr;

public class OverlayUI {
  private int fboWidth = 200;
  private int fboHeight = 200;
  private boolean isEnabledFBO;
  private BrisatoVRService brisatoVRService;
  private boolean isEnabled;
  private int textureId = -1;
  private float positionX = 0f;
  private float positionY = 0f;
  private float sizeWidth = 1f;
  private float sizeHeight = 1f;
  private boolean propertyChanged = false;
  private int frameBufferId;
  private int frameTextureId;

  /**
   * brisatoVRService is dereferenced here without a check, so it must be non-null. The defaults
   * sent are: disabled, position 0,0, size 1x1, texture -1.
   */
  public OverlayUI(BrisatoVRService brisatoVRService) {
    // -1 marks the buffer and its texture as not yet created; getFrameBufferId builds them only
    // while frameBufferId is still -1.
    frameBufferId = -1;
    frameTextureId = -1;
    this.brisatoVRService = brisatoVRService;
    // sync data to engine
    brisatoVRService.setIntKeyValue(BrisatoVRService.NVR_OVERLAY_UI_ENABLED, isEnabled ? 1 : 0);
    brisatoVRService.setOverlayUIPosition(positionX, positionY);
    brisatoVRService.setOverlayUISize(sizeWidth, sizeHeight);
    // textureId starts at -1, so the service receives -1 until setTextureId or the frame buffer
    // supplies a real id.
    brisatoVRService.setIntKeyValue(BrisatoVRService.NVR_OVERLAY_UI_TEXTURE_ID, textureId);
  }

  public int getFrameBufferId() {
    if (frameBufferId == -1) {
      createFrameBuffer();
    }
    return frameBufferId;
  }

  /**
   * The size comes from fboWidth and fboHeight at the first call, 200x200 unless setUseFBOMode
   * changed them, and it isn't rebuilt later. The render buffer and texture are made first because
   * createFrameBuffer takes both; the texture is then sent as the overlay texture even if FBO mode
   * is off.
   */
  private void createFrameBuffer() {
    int w = fboWidth;
    int h = fboHeight;
    int frameDepthBuffer = NVRUtils.createRenderBuffer(w, h);
    frameTextureId = NVRUtils.createTextureID(w, h);
    frameBufferId = NVRUtils.createFrameBuffer(frameTextureId, frameDepthBuffer);
    setTextureIdCore(frameTextureId);
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public void setEnabled(boolean isEnabled) {
    this.isEnabled = isEnabled;
    if (brisatoVRService != null) {
      brisatoVRService.setIntKeyValue(BrisatoVRService.NVR_OVERLAY_UI_ENABLED, isEnabled ? 1 : 0);
    }
    propertyChanged = true;
  }

  public int getTextureId() {
    return textureId;
  }

  /**
   * A caller-supplied texture replaces the FBO texture, so FBO mode is cleared locally before the
   * id is sent.
   */
  public void setTextureId(int textureId) {
    isEnabledFBO = false;
    setTextureIdCore(textureId);
  }

  private void setTextureIdCore(int textureId) {
    this.textureId = textureId;
    if (brisatoVRService != null) {
      brisatoVRService.setIntKeyValue(BrisatoVRService.NVR_OVERLAY_UI_TEXTURE_ID, textureId);
    }
    propertyChanged = true;
  }

  public boolean isPropertyChanged() {
    return propertyChanged;
  }

  /**
   * Nothing in this class clears the flag; whoever reads isPropertyChanged must reset it.
   */
  public void setPropertyChanged(boolean propertyChanged) {
    this.propertyChanged = propertyChanged;
  }

  public float getPositionX() {
    return positionX;
  }

  public float getPositionY() {
    return positionY;
  }

  public float getWidth() {
    return sizeWidth;
  }

  public float getHeight() {
    return sizeHeight;
  }

  public void setPosition(float posX, float posY) {
    this.positionX = posX;
    this.positionY = posY;
    if (brisatoVRService != null) {
      brisatoVRService.setOverlayUIPosition(posX, posY);
    }
    propertyChanged = true;
  }

  public void setSize(float ratioWidth, float ratioHeight) {
    this.sizeWidth = ratioWidth;
    this.sizeHeight = ratioHeight;

    if (brisatoVRService != null) {
      brisatoVRService.setOverlayUISize(sizeWidth, sizeHeight);
    }
    propertyChanged = true;

  }

  public boolean isUseFBOMode() {
    return isEnabledFBO;
  }

  /**
   * The new width and height only matter if the buffer hasn't been built yet. The texture is
   * resent only when frameTextureId > 0: setUseFBOMode(true, 512, 512) before any getFrameBufferId
   * sends nothing here, and the first getFrameBufferId then builds a 512x512 buffer and sends its
   * texture.
   */
  public void setUseFBOMode(boolean useFBO, int fboWidth, int fboHeight) {
    this.isEnabledFBO = useFBO;
    this.fboWidth = fboWidth;
    this.fboHeight = fboHeight;
    if (isEnabledFBO) {
      if (frameTextureId > 0) {
        setTextureIdCore(frameTextureId);
      }
    }
    if (brisatoVRService != null) {
      brisatoVRService.setIntKeyValue(BrisatoVRService.NVR_OVERLAY_UI_FBO_MODE, isEnabledFBO ? 1 : 0);
    }
  }

  public int getFBOWidth() {
    return fboWidth;
  }

  public int getFBOHeight() {
    return fboHeight;
  }
}
