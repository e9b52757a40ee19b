/*
 * Callback interface reporting a device connection state change with its hand type and mac string.
 */
package com.brisato.interaction.listener;

import com.brisato.interaction.NVRAction;

public interface NVRCDeviceListener {

  void onDeviceConnectState(NVRAction.NACTION_CONNECT_STATE connectState,
      NVRAction.NACTION_HAND_TYPE type, String mac);

}
