// Stand-in for the AdColony SDK: configure records the app id and zone ids it is given.
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony {

    public static String configuredAppId;
    public static String[] configuredZoneIds;

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        configuredAppId = appId;
        configuredZoneIds = zoneIds;
        return true;
    }
}
