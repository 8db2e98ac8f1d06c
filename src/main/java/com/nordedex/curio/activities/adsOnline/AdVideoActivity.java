/*
 * Plays a video ad with MediaPlayer on a SurfaceView, where the end of playback takes the place of
 * a timer and leads into the rating and registration flow. Each onResume builds a new loading
 * dialog, player and controller; the player is prepared once the surface exists, started in
 * onPrepared, and released in onStop. mHasErrorStartVideo, set in onError, keeps the following
 * completion from counting and makes closing skip the confirmation.
 */
package com.nordedex.curio.activities.adsOnline;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.nordedex.curio.R;
import com.nordedex.curio.custom.CurioMediaPlayerControl;
import com.nordedex.util.CustomLoadingDialog;
import com.nordedex.util.VideoControllerView;

import java.util.HashMap;
import java.util.Map;

public class AdVideoActivity extends AdBaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private FrameLayout mAdVideoContainer;
    private SurfaceView mAdVideoSurfaceView;

    private VideoControllerView mVideoControllerView;
    private MediaPlayer mMediaPlayer;
    /**
     * Shown from onResume until onPrepared or onError dismisses it; onStop dismisses it if loading
     * is still under way.
     */
    CustomLoadingDialog mProgressDialog;
    private boolean mHasErrorStartVideo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_video);
        prepareComponents();
    }

    @Override
    protected void prepareComponents() {
        mAdVideoContainer = (FrameLayout) findViewById(R.id.adVideoContainer);
        mAdVideoSurfaceView = (SurfaceView) findViewById(R.id.adVideoSurfaceView);
        mButtonClose = (AppCompatImageButton) findViewById(R.id.adVideoCloseButton);
        mButtonClose.setOnClickListener(this);
    }

    private void initializeLifeCycleVideo() {
        // Runs on each onResume, so every return to the screen starts loading the video again from
        // the start with a fresh player.
        mProgressDialog = new CustomLoadingDialog(this, "carregando...");
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        mAdVideoSurfaceView.getHolder().addCallback(this);
        mMediaPlayer = new MediaPlayer();
        mVideoControllerView = new VideoControllerView(this);
        configureOnPreparedListener();
        configureOnCompletionListener();
        configureOnErrorListener();
    }

    private void configureOnErrorListener() {
        mMediaPlayer.setOnErrorListener(this);
    }

    private void configureOnCompletionListener() {
        mMediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Also sets the data source: the ad URL with a no-cache header on the music stream. If that
     * throws, only a toast is shown and no prepared listener is set.
     */
    private void configureOnPreparedListener() {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-control", "no-cache");
            Uri uri = Uri.parse(mAdOnline.url);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(this, uri, headers);
            mMediaPlayer.setOnPreparedListener(this);
        } catch (Exception e) {
            Toast.makeText(this, R.string.AD_VIDEO_INVALID, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fits the surface inside the screen while keeping the video's aspect ratio. For example, a
     * 1920x1080 video (1.78) on a 1080x1920 screen (0.5625) is the wider of the two, so it gets
     * width 1080 and height (int)(1080 / 1.78), which is 607.
     */
    private void setVideoSize() {
        if (mMediaPlayer != null) {
            synchronized (mMediaPlayer) {
                try {
                    float videoProportion = (float) mMediaPlayer.getVideoWidth() / (float) mMediaPlayer.getVideoHeight();
                    int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                    int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                    float screenProportion = (float) screenWidth / (float) screenHeight;
                    ViewGroup.LayoutParams layoutParams = mAdVideoSurfaceView.getLayoutParams();
                    if (videoProportion > screenProportion) {
                        layoutParams.width = screenWidth;
                        layoutParams.height = (int) ((float) screenWidth / videoProportion);
                    } else {
                        layoutParams.width = (int) (videoProportion * (float) screenHeight);
                        layoutParams.height = screenHeight;
                    }
                    mAdVideoSurfaceView.setLayoutParams(layoutParams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-fits the surface to the new screen width and height after a rotation.
        setVideoSize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity shows the playback controls; returning false leaves
        // the event unconsumed.
        mVideoControllerView.show();
        return false;
    }

    // SurfaceHolder callback
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mMediaPlayer != null) {
            synchronized (mMediaPlayer) {
                try {
                    // The display can only be set once the surface exists, so preparation starts
                    // here, and onPrepared picks up when it is done.
                    mMediaPlayer.setDisplay(holder);
                    mMediaPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mMediaPlayer != null) {
            synchronized (mMediaPlayer) {
                try {
                    // reset returns the player to its idle state and drops its source; if it
                    // throws, the field is cleared so later null checks skip the player.
                    mMediaPlayer.reset();
                } catch (IllegalStateException e) {
                    mMediaPlayer = null;
                }
            }
        }
    }

    // End SurfaceHolder callback
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            // The video's width and height are known only once it is prepared, so the size is
            // fitted here just before playback starts.
            mVideoControllerView.setMediaPlayer(new CurioMediaPlayerControl(mediaPlayer));
            mVideoControllerView.setAnchorView(mAdVideoContainer);
            mProgressDialog.dismiss();
            setVideoSize();
            mediaPlayer.start();
        }

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A completion after an error is ignored; otherwise the player is released and the base
        // onFinishTime sends an ad not yet viewed to rating.
        if (!mHasErrorStartVideo) {
            if (mMediaPlayer != null) {
                mediaPlayer.release();
            }
            super.onFinishTime();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        mProgressDialog.dismiss();
        mHasErrorStartVideo = true;
        Toast.makeText(this, R.string.AD_VIDEO_ERROR_UNKNOWN, Toast.LENGTH_SHORT).show();
        // Returning false makes MediaPlayer go on to call onCompletion, which mHasErrorStartVideo
        // then ignores.
        return false;
    }


    @Override
    protected void handlerPositiveButtonInAlert() {
        // Resumes the playback that was paused when the alert opened.
        mMediaPlayer.start();
    }

    @Override
    protected void handlerNegativeButtonInAlert() {
        // Stops playback and detaches the controller from the player before closing cancelled.
        mMediaPlayer.stop();
        mVideoControllerView.setMediaPlayer(null);
        setResultCanceledAndFinish();
    }

    @Override
    protected void presentAlertWhenCloseOrBackPressed() {
        // For an ad not yet viewed, playback pauses, then the user is asked to confirm unless the
        // video failed, in which case the screen closes at once. An ad already viewed stops and
        // closes without asking. An IllegalStateException from the player is only printed, and the
        // screen stays open.
        synchronized (mMediaPlayer) {
            try {
                if (!mAdOnline.viewed) {
                    mMediaPlayer.pause();
                    if (!mHasErrorStartVideo) {
                        super.presentAlertWhenCloseOrBackPressed();
                    } else {
                        setResultCanceledAndFinish();
                    }
                } else {
                    mMediaPlayer.stop();
                    mVideoControllerView.setMediaPlayer(null);
                    setResultCanceledAndFinish();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the loading dialog if the screen leaves while the video is still loading.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // onResume builds a new player, so this one is released here.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initializeLifeCycleVideo();
    }

}
