/*
 * Static helpers that each build one Answers CustomEvent carrying a single string attribute and
 * log it through the Answers singleton. The event name is fixed, supplied by the caller, or picked
 * from a flag. Answers has to be initialised before any of these are called.
 */
package com.nordedex.curio.answers;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class CurioEventsFabric {

    public CurioEventsFabric() {
    }

    public static void sendCurrentUserNullToFabric(String method) {

        CustomEvent customEvent = new CustomEvent("currentUserNull");
        customEvent.putCustomAttribute("method", method);
        Answers.getInstance().logCustom(customEvent);
    }

    public static void sendBottomNavException(Exception e) {

        CustomEvent customEvent = new CustomEvent("BottomNav");
        customEvent.putCustomAttribute("exception", e.getMessage());
        Answers.getInstance().logCustom(customEvent);
    }

    /**
     * Both the event name and the message come from the caller, so each distinct name is reported
     * as its own event.
     */
    public static void handlerStatesGeofences(String nameEvent, String message) {
        CustomEvent customEvent = new CustomEvent(nameEvent);
        customEvent.putCustomAttribute("message", message);
        Answers.getInstance().logCustom(customEvent);
    }

    public static void sendResultListenerForGeofences(boolean sucesso, String message){

        CustomEvent customEvent;
        // The flag only picks the event name: true logs "Sucesso" and false logs "Failed". Either
        // way the message goes in the same attribute.
        if(sucesso){
            customEvent = new CustomEvent("Sucesso");
        } else {
            customEvent = new CustomEvent("Failed");
        }
        customEvent.putCustomAttribute("message", message);
        Answers.getInstance().logCustom(customEvent);
    }
}
