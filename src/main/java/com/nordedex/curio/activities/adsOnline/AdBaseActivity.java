/*
 * Runs a paid ad screen: it reads the AdContent from the launching intent, sends the close button
 * and back press to an exit confirmation, and hands control to subclasses for the layout and the
 * alert's answers. When the ad's time runs out on an ad not yet viewed, the user is sent to the
 * feedback screen; its rating comes back through onActivityResult and is posted with
 * registerAdView. The API reply then arrives in onResponse or onErrorResponse, which close the
 * screen with RESULT_OK or RESULT_CANCELED or, for link ads, first ask whether to open the site.
 * Every method reads mAdOnline, which is set in onCreate, so none of them may run before it.
 */
package com.nordedex.curio.activities.adsOnline;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.BaseActivity;
import com.nordedex.curio.activities.FeedbackActivity;
import com.nordedex.curio.custom.CurioCountDownTimer;
import com.nordedex.curio.model.AdContent;
import com.nordedex.curio.model.AdType;
import com.nordedex.util.HandlerVolleyError;

import org.json.JSONObject;
import org.parceler.Parcels;

public abstract class AdBaseActivity extends BaseActivity implements
        View.OnClickListener, CurioCountDownTimer.CurioCountDownTimerOnFinishListener,
        Response.Listener<JSONObject>,
        Response.ErrorListener {

    /**
     * Intent key under which the launcher must put a Parcels-wrapped AdContent; onCreate unwraps
     * it, and later code uses mAdOnline with no null check.
     */
    public static final String EXTRA_AD_ONLINE_CONTENT = "EXTRA_AD_ONLINE_CONTENT";
    /**
     * Ties the result in onActivityResult to the feedback screen started in
     * startFeedbackEvaluation; results for other request codes are only passed to super.
     */
    private static final int REQUEST_CODE_FEEDBACK_EVALUATION = 2;

    protected AppCompatImageButton mButtonClose;
    protected ProgressBar mLoadingProgressBar;
    protected AdContent mAdOnline;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdOnline = Parcels.unwrap(getIntent().getParcelableExtra(EXTRA_AD_ONLINE_CONTENT));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Subclasses find their views here and set this activity as the close button's click listener,
     * because onClick leads to the exit alert.
     */
    protected abstract void prepareComponents();

    /**
     * Runs when the exit alert's positive button is pressed; the countdown subclass resumes its
     * timer here and the video subclass resumes playback.
     */
    protected abstract void handlerPositiveButtonInAlert();

    protected abstract void handlerNegativeButtonInAlert();

    /**
     * Every click this listener receives goes to the exit confirmation, whatever view sent it, so
     * it should only be attached to the close button.
     */
    @Override
    public void onClick(View v) {
        presentAlertWhenCloseOrBackPressed();
    }

    @Override
    public void onBackPressed() {
        presentAlertWhenCloseOrBackPressed();
    }

    /**
     * Gives the exit alert's title and message, with mAdOnline.points formatted into the text, on
     * a builder that cannot be cancelled and has no buttons, for a caller to add its own.
     */
    protected AlertDialog.Builder builderCommonAlert() {
        String message = String.format(getString(R.string.MODAL_EXIT_MESSAGE), mAdOnline.points);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.MODAL_EXIT_AD_TITLE)
                .setMessage(message)
                .setCancelable(false);
    }

    /**
     * The rating chosen on the feedback screen comes back in onActivityResult under
     * REQUEST_CODE_FEEDBACK_EVALUATION.
     */
    protected void startFeedbackEvaluation() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("FEEDBACK_PARAM", FeedbackActivity.EVALUATION_FEEDBACK);
        intent.putExtra("AD_CONTENT_PARAM", Parcels.wrap(mAdOnline));
        startActivityForResult(intent, REQUEST_CODE_FEEDBACK_EVALUATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FEEDBACK_EVALUATION) {
            // The rating stays 0 when the feedback screen returns no data or no RATING_PARAM, for
            // example when the user backs out, and the view is still registered.
            int rating = 0;
            if (data != null && data.hasExtra("RATING_PARAM")) {
                rating = data.getIntExtra("RATING_PARAM", 0);
            }
            registerAdView(rating, false);
        }
    }

    /**
     * When getCurioApi() returns null nothing happens: no loading dialog and no finish. Otherwise
     * this activity is passed as both listeners, so the reply lands in onResponse or
     * onErrorResponse.
     */
    protected void registerAdView(int rating, boolean viewed) {
        if (getCurioApi() != null) {
            showLoadingDialog();
            updateLocation();
            getCurioApi().registerAdView(viewed, mAdOnline, getLatitude(), getLongitude(), rating, null, this, this);
        }
    }

    /**
     * Both finish helpers hand back the launching intent as result data, so the caller gets its
     * own extras back.
     */
    protected void setResultCanceledAndFinish() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    protected void setResultOkAndFinish() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Only an ad not yet viewed gets the confirmation, and the alert cannot be dismissed without
     * choosing a button; an ad already viewed closes at once with RESULT_CANCELED.
     */
    protected void presentAlertWhenCloseOrBackPressed() {
        if (!mAdOnline.viewed) {
            String message = String.format(getString(R.string.MODAL_EXIT_MESSAGE), mAdOnline.points);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.MODAL_EXIT_AD_TITLE)
                    .setMessage(message)
                    .setPositiveButton(R.string.MODAL_EXIT_POSITIVE_BUTTON, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handlerPositiveButtonInAlert();
                        }
                    })
                    .setNegativeButton(R.string.MODAL_EXIT_NEGATIVE_BUTTON, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handlerNegativeButtonInAlert();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            setResultCanceledAndFinish();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error is shown by HandlerVolleyError, while the screen stays open with no result
        // set.
        hideLoadingDialog();
        new HandlerVolleyError(this)
                .handler(error);
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A reply the API flags as an error closes with RESULT_CANCELED; on success the user
            // session is refreshed first, then a link ad asks about opening the site and any other
            // type closes with RESULT_OK.
            if (!isErrorResponse(getApplicationContext(), response)) {
                hideLoadingDialog();
                updateUserAndLoginSession(null);
                if (mAdOnline.type == AdType.LINK.getValue()) {
                    confirmNavigationIntention();
                } else {
                    setResultOkAndFinish();
                }
            } else {
                hideLoadingDialog();
                setResultCanceledAndFinish();
            }
        } catch (Exception e) {
            // An exception while handling the reply is only printed, so the loading dialog may
            // stay up and the screen stays open.
            e.printStackTrace();
        }
    }

    @Override
    public void onFinishTime() {
        // Called when the countdown or the video ends: an ad not yet viewed goes to rating, and
        // one already viewed closes cancelled with a toast.
        if (!mAdOnline.viewed) {
            startFeedbackEvaluation();
        } else {
            setResultCanceledAndFinish();
            Toast.makeText(this, R.string.ADS_ONLINE_MESSAGE_VIEWED, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Reached only after a successful registration of a link ad. Both answers finish with
     * RESULT_OK; "Yes" also opens the URL in the browser and logs a lead event.
     */
    private void confirmNavigationIntention() {
        new AlertDialog.Builder(this)
                .setMessage("Deseja continuar navegando nesse site?")
                .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The result is set before the browser call, so RESULT_OK is in place
                        // however the screen then ends.
                        setResult(RESULT_OK, getIntent());
                        openBrowserAndFinish(mAdOnline.url);
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT, mAdOnline.name);
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad_link");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.GENERATE_LEAD, bundle);
                    }
                })
                .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResultOkAndFinish();
                    }
                })
                .setCancelable(false)
                .show();
    }

}
