/*
 * Shows a single web page in a WebView, with a toolbar titled from the intent; the caller supplies
 * the URL under KEY_EXTRA_URL and the title under KEY_EXTRA_TITLE_TOOLBAR.
 */
package com.nordedex.curio.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.nordedex.curio.R;

public class WebViewActivity extends BaseActivity {
    public static final String KEY_EXTRA_URL = "KEY_EXTRA_URL";
    public static final String KEY_EXTRA_TITLE_TOOLBAR = "KEY_EXTRA_TITLE_TOOLBAR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String url = this.getIntent().getStringExtra(KEY_EXTRA_URL);
        String title = this.getIntent().getStringExtra(KEY_EXTRA_TITLE_TOOLBAR);

        prepareToolbar(title);

        WebView webView = (WebView) findViewById(R.id.showInWebView);

        // The page loads once, directly into the layout's WebView.
        webView.loadUrl(url);
    }


}
