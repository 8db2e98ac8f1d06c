/*
 * Bridges page JavaScript in a WebView to the hosting activity for a product purchase. cancel
 * returns RESULT_OK with the activity's own intent, and success logs a virtual-currency spend
 * event, then opens the feedback screen with the wrapped product. Both calls finish the activity.
 */
package com.nordedex.curio.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface

import com.google.firebase.analytics.FirebaseAnalytics
import com.nordedex.curio.model.Product

import org.parceler.Parcels

/** Instantiate the interface and set the context  */
class WebAppInterface(
        private val activity: Activity,
        private val product: Product) {

    /**
     * Only methods marked with this annotation can be called by page scripts, and those calls run
     * on a WebView thread, not the UI thread.
     */
    @JavascriptInterface
    fun cancel() {
        activity.setResult(Activity.RESULT_OK, activity.getIntent())
        activity.finish()
    }

    @JavascriptInterface
    fun success() {
        val intent = Intent(activity, FeedbackActivity::class.java)
        intent.putExtra("FEEDBACK_PARAM", FeedbackActivity.PURCHASE_FEEDBACK)
        // Parcels.wrap makes the product Parcelable so it can travel as an extra; the receiver
        // unwraps it with Parcels.unwrap.
        val wrappedPrize = Parcels.wrap(product)
        intent.putExtra(FeedbackActivity.PURCHASE_PRIZE_EXTRA, wrappedPrize)

        //Analytics
        val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, product.id.toString())
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, product.name)
        params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "curi\u00f3")
        // The product's points are logged as the spent value, converted to text.
        params.putString(FirebaseAnalytics.Param.VALUE, product.points.toString())
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, params)

        activity.startActivity(intent)
        // Finishing after the start means back from the feedback screen skips the purchase page.
        activity.finish()
    }
}
