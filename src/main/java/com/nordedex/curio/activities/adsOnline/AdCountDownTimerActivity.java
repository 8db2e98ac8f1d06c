/*
 * Adds a countdown to the ad screen: subclasses give its length and tick interval and call
 * configureAndStartCountDown once their content is shown, and the timer's end reaches onFinishTime
 * in the base class. Opening the exit alert pauses the timer; the positive answer resumes it and
 * the negative one closes with RESULT_CANCELED.
 */
package com.nordedex.curio.activities.adsOnline;

import com.nordedex.curio.custom.CurioCountDownTimer;

public abstract class AdCountDownTimerActivity extends AdBaseActivity {

    private CurioCountDownTimer mCountDownTimer;

    protected abstract long getMillisInFuture();

    protected abstract long getCountDownInterval();

    protected void configureAndStartCountDown() {
        mCountDownTimer = new CurioCountDownTimer(getMillisInFuture(), getCountDownInterval());
        mCountDownTimer.setCurioCountDownTimerOnFinishListener(AdCountDownTimerActivity.this);
        mCountDownTimer.start();
    }

    @Override
    protected void presentAlertWhenCloseOrBackPressed() {
        if (mCountDownTimer != null) {
            mCountDownTimer.pause();
        }
        super.presentAlertWhenCloseOrBackPressed();
    }

    @Override
    protected void handlerPositiveButtonInAlert() {
        if (mCountDownTimer != null) {
            // resume() returns the timer to use from then on, so the field is replaced with it.
            mCountDownTimer = mCountDownTimer.resume();
        }
    }

    @Override
    protected void handlerNegativeButtonInAlert() {
        setResultCanceledAndFinish();
    }

}
