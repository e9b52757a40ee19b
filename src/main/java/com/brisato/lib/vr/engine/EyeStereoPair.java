package com.brisato.lib.vr.engine;

/**
 * A stereo pair of eye state objects.
 */
public final class EyeStereoPair {

  // States for both eyes.
  EyeState left = new EyeState();
  /**
   * Both states are created with the pair, so neither side starts out null.
   */
  EyeState right = new EyeState();
}
