// Stand-in for Crashlytics Answers' CustomEvent: an event name with its attributes.
package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the name and string attributes unchecked; a repeated key overwrites.
 */
public class CustomEvent {

    private final String eventName;
    private final Map<String, String> customAttributes = new HashMap<>();

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return this;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }
}
