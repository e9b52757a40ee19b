/*
 * A named event that carries an int tag, a thread mode and a string-keyed map of payload objects.
 * It is built through newInstance or the constructor and filled in with setters. The thread mode,
 * POSTING unless changed, tells BrisatoEventManager.dispatchEvent which thread each matching
 * listener runs on.
 */
package com.brisato.event;

import java.util.HashMap;

public class BrisatoEvent{
    private String                  eventType;
    private int                     tag;
    private ThreadMode              mThreadMode    = ThreadMode.POSTING;
    private HashMap<String, Object> objMap         = new HashMap<String, Object>();

    public static BrisatoEvent newInstance(String eventType) {
        // With no tag given, the tag is -1.
        return newInstance(eventType, -1);
    }

    public static BrisatoEvent newInstance(String eventType, int tag) {
        BrisatoEvent event = new BrisatoEvent(eventType);
        event.setTag(tag);
        return event;
    }

    public BrisatoEvent(String eventType) {
        setEventType(eventType);
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * Returns the event's own map rather than a copy, so entries put through it are seen by every
     * holder of the event.
     */
    public HashMap<String, Object> getObjDataMap() {
        return objMap;
    }

    public int getTag() {
        return tag;
    }

    public ThreadMode getThreadMode() {
        return mThreadMode;
    }

    /**
     * Gives false whenever eventType is null, even when targetType is also null.
     */
    public boolean isTargetEvent(String targetType) {
        if (eventType != null && eventType.equals(targetType)) {
            return true;
        }
        return false;
    }

    public BrisatoEvent setEventType(String eventType) {
        this.eventType = eventType;
        return this;
    }

    /**
     * Returns this, so calls chain, as in setObjData("a", 1).setObjData("b", 2); a repeated key
     * replaces the earlier value.
     */
    public BrisatoEvent setObjData(String key, Object obj) {
        objMap.put(key, obj);
        return this;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setThreadMode(ThreadMode mThreadMode) {
        this.mThreadMode = mThreadMode;
    }

    @Override
    public String toString() {
        // The thread mode is printed as its ordinal (POSTING 0, MAIN 1, ASYNC 2), so the mode must
        // be non-null here.
        return String.format("BrisatoEvent { tag : %d; eventtype : %s; threadmode: %d; data : %s}", tag, eventType, mThreadMode.ordinal(), objMap.toString());
    }

    public enum ThreadMode {
        POSTING, MAIN, ASYNC
    }
}
