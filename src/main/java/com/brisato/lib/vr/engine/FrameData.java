package com.brisato.lib.vr.engine;

/**
 * A set of frame data for a single eye.
 */
public final class FrameData {

  float[] transform;

  // Id of the texture.
  int textureId;

  // Id of the frame on which this object belongs.
  long frameId;

  /**
   * Both flags default to false until they are set.
   */
  boolean enabled;

  boolean ready;
}
