/*
 * Shows an incentivized video ad as soon as the screen is created and closes again once the ad
 * ends, always returning RESULT_OK to the caller. The feedback intent is built first, then the
 * result listener is registered, and only then is the ad displayed, because the completion
 * callback reads that intent. A completed ad that was not yet viewed is registered and opens the
 * feedback screen; an already viewed one only shows a toast. The alert handlers either show the ad
 * again or close.
 */
package com.nordedex.curio.activities.adsOnline

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatImageButton
import android.view.View
import android.widget.Toast

import com.heyzap.sdk.ads.HeyzapAds
import com.heyzap.sdk.ads.IncentivizedAd
import com.nordedex.curio.R
import com.nordedex.curio.activities.FeedbackActivity

import org.parceler.Parcels

class AdVideoRewardActivity : AdBaseActivity() {

    lateinit var feedbackIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_video_reward)

        //Feedback
        feedbackIntent = Intent(applicationContext, FeedbackActivity::class.java)
        // Parcels wraps the ad so it can travel as an extra; mAdOnline must already hold the ad
        // when onCreate runs.
        feedbackIntent.putExtra("AD_CONTENT_PARAM", Parcels.wrap(mAdOnline))
        feedbackIntent.putExtra("FEEDBACK_PARAM", FeedbackActivity.EVALUATION_FEEDBACK)

        //Botão para fechar a atividade
        this.mButtonClose = findViewById<View>(R.id.adCloseButton) as AppCompatImageButton
        this.mButtonClose.setOnClickListener(this)

        // Registered before display so the outcome of this showing reaches this listener.
        IncentivizedAd.setOnIncentiveResultListener(object : HeyzapAds.OnIncentiveResultListener {
            override fun onComplete(tag: String) {
                setResult(Activity.RESULT_OK, intent)
                // Only a first viewing is registered and asks for feedback; a repeat viewing gives
                // no second registration.
                if (!mAdOnline.viewed) {
                    registerAdView(0, false)
                    startActivity(feedbackIntent)
                } else {
                    Toast.makeText(applicationContext, R.string.ADS_ONLINE_MESSAGE_VIEWED, Toast.LENGTH_LONG).show()
                }

                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            // Skipped or interrupted videos also close with RESULT_OK, so the caller cannot tell
            // them apart by result code.
            override fun onIncomplete(tag: String) {
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })

        //Mostra o anúncio de vídeo para o usuário
        IncentivizedAd.display(this)
    }

    /**
     * Any result delivered back to this screen ends it the same way as a finished ad.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun prepareComponents() {}

    override fun handlerNegativeButtonInAlert() {
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Retries the same incentivized ad; the listener set in onCreate still handles its result.
     */
    override fun handlerPositiveButtonInAlert() {
        IncentivizedAd.display(this)
    }

}
