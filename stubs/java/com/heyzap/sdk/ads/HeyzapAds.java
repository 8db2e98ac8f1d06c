// Stand-in for the Heyzap SDK's HeyzapAds: start records the publisher id; the listener interface
// through which IncentivizedAd reports how an ad ended.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class HeyzapAds {

    public static String startedPublisherId;

    public static void start(String publisherId, Activity activity) {
        startedPublisherId = publisherId;
    }

    public interface OnIncentiveResultListener {

        void onComplete(String tag);

        void onIncomplete(String tag);
    }
}
