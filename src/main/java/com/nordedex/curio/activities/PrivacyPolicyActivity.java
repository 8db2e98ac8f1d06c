package com.nordedex.curio.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordedex.curio.R;

/**
 * Shows the privacy policy page in a WebView under a toolbar whose back button finishes the
 * activity. It shares PrizePolicyActivity's layout.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_policy);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Política de Privacidade");
        toolbarTitle.setTypeface(getTypeface());

        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.policy_web);
        // The same page that Settings' terms row opens.
        webView.loadUrl("https://www.shop-app.example/PrivacyPolicy.html");
    }
}
