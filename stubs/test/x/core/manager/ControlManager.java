/*
 * Stand-in for the headset engine's control manager (x.core.manager.ControlManager), the listener
 * the gesture and voice services recognise by its class name and let see each event first: it
 * records what it hears and reports events as handled when told to.
 */
package x.core.manager;

import com.brisato.service.BrisatoGestureService.IBrisatoGestureListener;
import com.brisato.service.BrisatoVoiceService.IBrisatoVoiceListener;

import java.util.ArrayList;
import java.util.List;

import ralvaren.gesture.sdk.GestureEvent2;
import ralvaren.gesture.sdk.HoverEvent;

public class ControlManager implements IBrisatoGestureListener, IBrisatoVoiceListener {
    public final List<Object> heard = new ArrayList<>();
    /** Whether it reports events as handled. */
    public boolean consume;

    @Override public boolean onGestureEvent(GestureEvent2 event) { heard.add(event); return consume; }
    @Override public boolean onHoverEvent(HoverEvent event) { heard.add(event); return consume; }
    @Override public void onVoiceBegin() { heard.add("begin"); }
    @Override public void onVoiceCancel() { heard.add("cancel"); }
    @Override public void onVoiceEnd() { heard.add("end"); }
    @Override public void onVoiceFinishError(int errcode, String textcode) { heard.add("error " + errcode); }
    @Override public boolean onVoiceFinishResult(String text) { heard.add(text); return consume; }
    @Override public void onVoiceVolume(int volume) { heard.add("volume " + volume); }
}
