/*
 * Shows an image ad by loading mAdOnline.url into the banner with Picasso, and starts the
 * countdown only after the image has loaded, so a failed image never leads to rating or
 * registration. Before the load ends, the close button still opens the exit alert, and its
 * positive answer then does nothing because no timer exists yet.
 */
package com.nordedex.curio.activities.adsOnline;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nordedex.curio.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class AdImageActivity extends AdCountDownTimerActivity {

    /**
     * 10 * 1000 ms gives ten seconds of display, ticking every COUNT_DOWN of 1000 ms, which makes
     * ten ticks.
     */
    private final int TIME_MILLIS = 10 * 1000;
    private final int COUNT_DOWN = 1000;

    private ImageView mBannerImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_image);
        prepareComponents();
    }

    @Override
    protected void prepareComponents() {
        mBannerImageView = (ImageView) findViewById(R.id.adImageBannerImageView);
        mLoadingProgressBar = (ProgressBar) findViewById(R.id.adImageProgressBar);
        mButtonClose = (AppCompatImageButton) findViewById(R.id.adImageCloseButton);
        mButtonClose.setOnClickListener(this);
        fetchBanner();
    }

    private void fetchBanner() {
        Picasso.with(this)
                .load(mAdOnline.url)
                .into(mBannerImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        mLoadingProgressBar.setVisibility(View.GONE);
                        mBannerImageView.setVisibility(View.VISIBLE);
                        configureAndStartCountDown();
                    }

                    @Override
                    public void onError() {
                        // On failure the spinner is hidden and a toast shown, but no countdown
                        // starts; the user leaves with the close button or back.
                        mLoadingProgressBar.setVisibility(View.GONE);
                        Toast.makeText(AdImageActivity.this, "Não foi possível carregar a imagem.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected long getCountDownInterval() {
        return COUNT_DOWN;
    }

    @Override
    protected long getMillisInFuture() {
        return TIME_MILLIS;
    }

}
