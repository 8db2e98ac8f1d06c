/*
 * Shows the help and feedback screen: after inflating the layout and titling the toolbar, it loads
 * a fixed FAQ web page into the layout's WebView.
 */
package com.nordedex.curio.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.nordedex.curio.R;

public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        prepareToolbar("Ajuda e Feedback");

        WebView faqWebView = (WebView) findViewById(R.id.faq_webview);
        faqWebView.loadUrl("https://www.rewards-app.example/f-a-q/");

    }

}
