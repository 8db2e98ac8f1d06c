/*
 * Exposes two methods to JavaScript in a web view. cancel ends the hosting activity with RESULT_OK
 * and its own intent; success logs a become_premium analytics event, opens MainActivity on the
 * profile screen and finishes.
 */
package com.nordedex.curio.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface

import com.google.firebase.analytics.FirebaseAnalytics

class PremiumWebAppInterface (private val activity: Activity) {

    @JavascriptInterface
    fun cancel() {
        val returnIntent = activity.intent
        activity.setResult(Activity.RESULT_OK, returnIntent)
        activity.finish()
    }

    @JavascriptInterface
    fun success() {
        val main = Intent(activity, MainActivity::class.java)
        main.putExtra(MainActivity.FRAGMENT_PARAM, MainActivity.PROFILE_FRAGMENT_PARAM)
        FirebaseAnalytics.getInstance(activity).logEvent("become_premium", Bundle())
        activity.startActivity(main)
        activity.finish()
    }
}
