/*
 * Public data holder for one input device that turns the int head and controller codes it is given
 * into NVRAction enums by ordinal.
 */
package com.brisato.interaction;

public class NVRActionDevice {
    public int id;
    public String name;
    public int pos;
    public int state;
    public NVRAction.NACTION_HEAD_TYPE headType;
    public NVRAction.NACTION_CONTROLLER_TYPE controllerType;

    public NVRActionDevice(String name,int id,int state,int pos,int head,int controller){
        this.id = id;
        this.name = name;
        this.pos = pos;
        this.state = state;
        // head must be 0–9 and controller 0–2; any other value makes values()[...] throw
        // ArrayIndexOutOfBoundsException.
        this.headType = NVRAction.NACTION_HEAD_TYPE.values()[head];
        this.controllerType = NVRAction.NACTION_CONTROLLER_TYPE.values()[controller];
    }
}
