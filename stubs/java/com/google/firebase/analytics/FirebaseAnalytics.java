// Stand-in for Firebase Analytics: records each logged event (name and a copy of its parameters)
// in loggedEvents, in the order they were logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * getInstance ignores its context, and logEvent records each event unchecked, copying the Bundle
 * so later changes by the caller don't show in loggedEvents.
 */
public final class FirebaseAnalytics {

    /** Each entry: the event name and its parameters. */
    public static final List<Map.Entry<String, Bundle>> loggedEvents =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Bundle>>());

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(new AbstractMap.SimpleImmutableEntry<>(name, params == null ? null : new Bundle(params)));
    }

    public static class Param {
        public static final String CONTENT = "content";
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String METHOD = "method";
        public static final String VALUE = "value";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
    }

    public static class Event {
        public static final String EARN_VIRTUAL_CURRENCY = "earn_virtual_currency";
        public static final String GENERATE_LEAD = "generate_lead";
        public static final String SIGN_UP = "sign_up";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
    }
}
