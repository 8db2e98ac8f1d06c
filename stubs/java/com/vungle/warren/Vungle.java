// Stand-in for the Vungle SDK: init records the app id and reports onSuccess on the main looper.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Vungle {

    public static String initializedAppId;

    public static void init(String appId, Context context, final InitCallback callback) {
        initializedAppId = appId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }
}
