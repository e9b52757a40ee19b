/*
 * Single-method callback interface through which each touch event is delivered.
 */
package com.brisato.interaction.listener;

import com.brisato.interaction.NVRCTouchEvent;

public interface NVRCTouchListener {

  void onCTouchEvent(NVRCTouchEvent cTouchEvent);

}
