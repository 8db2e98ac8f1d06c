// Stand-in for Firebase Remote Config: setDefaults reads the defaults map of an XML resource
// (<defaultsMap><entry><key/><value/></entry>...); with no server, fetch records its cache
// expiration (fetchCacheExpirations) and brings no values, activateFetched activates that fetch,
// and getString answers from the defaults.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseRemoteConfig {

    public static final List<Long> fetchCacheExpirations = Collections.synchronizedList(new ArrayList<Long>());

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private boolean fetchedNotActivated;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        FirebaseApp.getInstance(); // throws, as the SDK does, before FirebaseApp.initializeApp
        return instance;
    }

    public synchronized void setDefaults(int resourceId) {
        Map<String, String> read = new HashMap<>();
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlResourceParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlResourceParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) {
                        read.put(key, value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file", e);
        } finally {
            parser.close();
        }
        defaults.clear();
        defaults.putAll(read);
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        fetchCacheExpirations.add(cacheExpirationSeconds);
        fetchedNotActivated = true;
        return Tasks.forResult(null);
    }

    /** True when a fetch was waiting and is now active; false when there was none. */
    public synchronized boolean activateFetched() {
        boolean activated = fetchedNotActivated;
        fetchedNotActivated = false;
        return activated;
    }

    /** The value for the key (fetches bring none here, so the default); "" when there is none. */
    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }
}
