// Stand-in for the Heyzap SDK's IncentivizedAd: fetch and display are counted; display plays the
// ad at once and reports its end to the listener that was set, on the main looper, as the ad
// service would: onComplete("default") when the viewer watches to the end (viewerWatchesToEnd,
// true unless the host sets it false), else onIncomplete("default").
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IncentivizedAd {

    public static int fetchCount;
    public static int displayCount;
    public static boolean viewerWatchesToEnd = true;

    private static HeyzapAds.OnIncentiveResultListener listener;

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener resultListener) {
        listener = resultListener;
    }

    public static void fetch() {
        fetchCount++;
    }

    public static void display(Activity activity) {
        displayCount++;
        final HeyzapAds.OnIncentiveResultListener resultListener = listener;
        final boolean complete = viewerWatchesToEnd;
        if (resultListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (complete) {
                    resultListener.onComplete("default");
                } else {
                    resultListener.onIncomplete("default");
                }
            }
        });
    }
}
