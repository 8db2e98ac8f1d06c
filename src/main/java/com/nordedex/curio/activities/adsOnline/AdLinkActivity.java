/*
 * Shows a link ad in a WebView and starts the countdown once the page reports full progress with
 * no error seen. The chrome client watches progress, and the web view client records errors and
 * hides the spinner; the two share the mErrorInRequest and mCountDownConfigured flags. After the
 * countdown the base flow asks for a rating and registers the view, and a successful registration
 * of a link ad then asks whether to keep browsing.
 */
package com.nordedex.curio.activities.adsOnline;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nordedex.curio.R;

public class AdLinkActivity extends AdCountDownTimerActivity {

    /**
     * The progress value WebChromeClient reports when the page has fully loaded.
     */
    private final int PROGRESS_DONE = 100;
    /**
     * Ten seconds of viewing, ticking once every 1000 ms.
     */
    private int AD_TIME_MILLIS = 10 * 1000;
    private int COUNT_DOWN_INTERVAL = 1000;

    /**
     * The WebResourceRequest versions of the error callbacks fire for any resource the page loads,
     * such as an image or frame, not only the main page, and nothing clears this flag, so one
     * failure blocks the countdown for good.
     */
    private boolean mErrorInRequest = false;
    /**
     * Stops a second timer from being created if progress reaches 100 again, for example after a
     * redirect or a link tap inside the page.
     */
    private boolean mCountDownConfigured = false;

    private LinearLayout mAdLinkLinearLayout;
    private WebView mAdLinkWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_link);
        prepareComponents();
    }


    @Override
    protected void prepareComponents() {
        mAdLinkLinearLayout = (LinearLayout) findViewById(R.id.adLinkLinearLayout);
        mAdLinkWebView = (WebView) findViewById(R.id.adLinkWebView);
        mLoadingProgressBar = (ProgressBar) findViewById(R.id.adLinkProgressBar);
        mButtonClose = (AppCompatImageButton) findViewById(R.id.adLinkCloseButton);
        mButtonClose.setOnClickListener(this);
        mAdLinkWebView.loadUrl(mAdOnline.url);
        mAdLinkWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The layout becomes visible only here, so after an error it stays hidden.
                if (newProgress == PROGRESS_DONE && !mErrorInRequest && !mCountDownConfigured) {
                    mAdLinkLinearLayout.setVisibility(View.VISIBLE);
                    configureAndStartCountDown();
                }
            }
        });
        mAdLinkWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                mErrorInRequest = true;
                Toast.makeText(view.getContext(), R.string.AD_LINK_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                mErrorInRequest = true;
                Toast.makeText(view.getContext(), R.string.AD_LINK_INVALID, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner hides when the page finishes, whether or not an error was recorded.
                mLoadingProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected long getMillisInFuture() {
        return AD_TIME_MILLIS;
    }

    @Override
    protected long getCountDownInterval() {
        return COUNT_DOWN_INTERVAL;
    }

    @Override
    protected void configureAndStartCountDown() {
        super.configureAndStartCountDown();
        // Set after super has started the timer; onProgressChanged reads it to avoid a restart.
        mCountDownConfigured = true;
    }

}
