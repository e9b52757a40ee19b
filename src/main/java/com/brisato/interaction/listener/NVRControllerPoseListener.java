/*
 * Callback reporting a changed controller pose as arm and quat float arrays.
 */
package com.brisato.interaction.listener;

public interface NVRControllerPoseListener {

  void onControllerPoseChanged(float[] arm, float[] quat);

}
