package com.nordedex.curio.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.nordedex.curio.R;

/**
 * Shows the privacy policy, the page that Settings' terms row opens, under the toolbar. It shares
 * PrizePolicyActivity's layout.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_policy);

        prepareToolbar("Política de Privacidade");

        WebView webView = (WebView) findViewById(R.id.policy_web);
        webView.loadUrl("https://www.shop-app.example/PrivacyPolicy.html");
    }
}
