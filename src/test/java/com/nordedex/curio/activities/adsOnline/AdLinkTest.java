/*
 * Robolectric tests for AdLinkActivity, the link ad opened from the ads list. The page is reported
 * as loaded by calling the web view's chrome and view clients directly. After 10 s the rating
 * screen opens, and once the registration answers, an AlertDialog asks whether to keep browsing:
 * positive opens the site in a browser and finishes, negative only finishes with RESULT_OK. A page
 * error stops the countdown. The first test also hands the result back to MainActivity so the list
 * row shows as viewed, and it checks the last logged analytics event.
 */
package com.nordedex.curio.activities.adsOnline;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.MainActivity;
import com.nordedex.curio.model.AdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.google.firebase.analytics.FirebaseAnalytics.loggedEvents;
import static com.nordedex.curio.fragments.AdsOnlineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The link ad. */
@RunWith(RobolectricTestRunner.class)
public class AdLinkTest {
    private static final String SITE = "https://www.example.com/";

    @Test
    public void pageCountdownRatingRegistrationThenBrowser() throws Exception {
        String userId = Fixtures.signedInUser(0, true);
        MainActivity main = openAdsTab();
        // The tap comes from this MainActivity's list, so the ad's result can be delivered back to
        // it later.
        Intent tap = tapAd(main, AdType.LINK);
        AdLinkActivity ad = Robolectric.buildActivity(AdLinkActivity.class, tap).setup().get();
        assertEquals(SITE, shadowOf(web(ad)).getLastLoadedUrl());
        loaded(ad);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.adLinkLinearLayout).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.adLinkProgressBar).getVisibility());

        rateAfterCountdown(ad);
        // Positive keeps browsing: an ACTION_VIEW intent for the site, then the ad finishes.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(SITE), browser.getData());
        assertTrue(ad.isFinishing());
        // The link campaign credits 10 points to a user who started at 0.
        assertEquals(10L, Fixtures.userDoc(userId).get("points"));
        // loggedEvents is a static list of key-bearing entries on FirebaseAnalytics; its last
        // entry must be GENERATE_LEAD.
        assertEquals(FirebaseAnalytics.Event.GENERATE_LEAD, loggedEvents.get(loggedEvents.size() - 1).getKey());

        // The ad's result code and intent are delivered to main by hand, after which the first
        // row's viewed mark must appear.
        shadowOf(main).receiveResult(tap, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
        Fixtures.waitFor(() -> row(main, 0).findViewById(R.id.viewedImageView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pageErrorStopsTheCountdownAndNoEndsOk() throws Exception {
        Fixtures.signedInUser(0, true);
        AdLinkActivity failed = open();
        // A connection failure for the main frame, built from the local MainFrame and Failure
        // classes.
        shadowOf(web(failed)).getWebViewClient().onReceivedError(web(failed), new MainFrame(), new Failure());
        assertEquals(failed.getString(R.string.AD_LINK_NETWORK_ERROR), ShadowToast.getTextOfLatestToast());
        // A later load report doesn't restart the countdown: 30 s start nothing.
        loaded(failed);
        idle(30000);
        assertNull(shadowOf(failed).getNextStartedActivity());

        AdLinkActivity ad = open();
        loaded(ad);
        rateAfterCountdown(ad);
        // Negative ends with RESULT_OK and starts no browser.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        assertNull(shadowOf(ad).getNextStartedActivity());
    }

    private static AdLinkActivity open() throws Exception {
        return Robolectric.buildActivity(AdLinkActivity.class, tapAd(AdType.LINK)).setup().get();
    }

    /** The page loads, as the web view reports it to the clients. */
    private static void loaded(Activity ad) {
        shadowOf(web(ad)).getWebChromeClient().onProgressChanged(web(ad), 100);
        shadowOf(web(ad)).getWebViewClient().onPageFinished(web(ad), SITE);
    }

    private static WebView web(Activity ad) {
        return ad.findViewById(R.id.adLinkWebView);
    }

    /** The 10 s on the page, the rating screen, and the registration's answer: "keep browsing?" */
    private static void rateAfterCountdown(AdLinkActivity ad) throws Exception {
        // 10 s pass before the rating screen opens, and it is answered with 5.
        idle(10000);
        rate(ad, shadowOf(ad).getNextStartedActivity(), 5);
        // The keep-browsing dialog only shows after the registration's network answer, hence the
        // wait.
        Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private static class MainFrame implements WebResourceRequest {
        public Uri getUrl() { return Uri.parse(SITE); }
        /**
         * True marks the failed request as the page itself, not one of its resources.
         */
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return null; }
    }

    private static class Failure extends WebResourceError {
        /**
         * A connection error code with a connection-refused description.
         */
        public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
        public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
    }
}
