/*
 * Adds pause and resume to CountDownTimer. onTick records the time left, pause cancels the timer,
 * and resume cancels it and starts a new timer for the time left, with the same interval and
 * listener. Callers must keep the timer that resume returns, because the old one stays cancelled.
 */
package com.nordedex.curio.custom;

import android.os.CountDownTimer;

public class CurioCountDownTimer extends CountDownTimer {

    // region Members

    private CurioCountDownTimerOnFinishListener mListener;
    /**
     * Starts at the full duration, so a resume before the first tick restarts the whole countdown.
     * Because it only changes on ticks, pausing 10000 ms at 1000 ms intervals after 6.5 s resumes
     * from the last tick, about 4000 ms.
     */
    private long mRemainingTime;
    private long mInterval;

    // endregion

    // region Constructor

    public CurioCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);

        mRemainingTime = millisInFuture;
        mInterval = countDownInterval;
    }

    // endregion

    // region Public Methods

    public void pause() {
        cancel();
    }

    public CurioCountDownTimer resume() {
        pause();
        CurioCountDownTimer timer = new CurioCountDownTimer(mRemainingTime, mInterval);
        timer.setCurioCountDownTimerOnFinishListener(mListener);
        timer.start();
        return timer;
    }

    public void setCurioCountDownTimerOnFinishListener(CurioCountDownTimerOnFinishListener listener) {
        mListener = listener;
    }

    // endregion

    // region CountDown Timer Methods

    @Override
    public void onTick(long millisUntilFinished) {
        mRemainingTime = millisUntilFinished;
    }

    @Override
    public void onFinish() {
        // The listener is optional. Without one, the countdown simply ends.
        if(mListener != null) {
            mListener.onFinishTime();
        }
    }

    // endregion

    // region CountDown Timer Listener Interface

    public interface CurioCountDownTimerOnFinishListener {
        void onFinishTime();
    }

    // endregion

}
