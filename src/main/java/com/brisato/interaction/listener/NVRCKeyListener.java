/*
 * Callback interface for key down and key up, each with a key code and event.
 */
package com.brisato.interaction.listener;

import com.brisato.interaction.NVRCKeyEvent;

public interface NVRCKeyListener {

  void onCKeyDown(int keyCode, NVRCKeyEvent nCEvent);

  void onCKeyUp(int keyCode, NVRCKeyEvent nCEvent);

}
