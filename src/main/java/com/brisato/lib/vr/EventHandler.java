/*
 * Turns three event types into tasks posted to the owning activity's UI thread: e_vp raises the
 * media volume, e_vd lowers it, and e_rps requests the permissions listed in the event. Any other
 * type passes through the switch and is ignored.
 */
package com.brisato.lib.vr;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;

/**
 * 处理音量调节与权限申请事件
 */
final class EventHandler implements BrisatoEventListener {

    /**
     * Returned as-is from receivedEventTypes, so callers get this same array object.
     */
    private String eventTypes[];
    /**
     * Package-private because PermissionRequestTask reaches the activity through its host.
     */
    final BrisatoVRActivity activity;

    EventHandler(BrisatoVRActivity activity) {
        this.activity = activity;
        this.eventTypes = new String[]{"e_vd", "e_vp", "e_rps"};
    }

    @Override
    public final void handleEvent(BrisatoEvent event) {
        BrisatoVR.logDebug("handleEvent_" + event.getEventType());
        switch (event.getEventType()){
            case "e_vp":
                activity.runOnUiThread(new VolumeUpTask(activity));
                break;
            case "e_vd":
                activity.runOnUiThread(new VolumeDownTask(activity));
                break;
            case "e_rps": {
                // The "names" entry must be a String[]; any other type throws ClassCastException
                // here, on the event's thread.
                String[] permissions = (String[]) event.getObjDataMap().get("names");
                activity.runOnUiThread(new PermissionRequestTask(this, permissions));
                break;
            }
        }
    }

    @Override
    public final String[] receivedEventTypes() {
        return eventTypes;
    }
}
