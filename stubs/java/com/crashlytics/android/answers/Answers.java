// Stand-in for Crashlytics Answers: records each custom event logged in loggedEvents, in order.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Answers {

    public static final List<CustomEvent> loggedEvents = Collections.synchronizedList(new ArrayList<CustomEvent>());

    private static final Answers instance = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        loggedEvents.add(event);
    }
}
