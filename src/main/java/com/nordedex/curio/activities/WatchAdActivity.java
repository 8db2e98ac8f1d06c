/*
 * Plays one ad passed in the launching intent and shows the view that matches its type: a web
 * page, an image or a video. onCreate unwraps the ad and starts the matching path. The image and
 * link paths run a countdown once their content has loaded, while the video path prepares a
 * MediaPlayer once its surface exists. When the countdown ends or the video completes,
 * startFeedbackEvaluation either opens the feedback screen or registers the view directly, and
 * onActivityResult records the rating, may route through login, and then registers the view.
 * Leaving early needs a second press for timed ads, or a confirmation dialog for video.
 */
package com.nordedex.curio.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.R;
import com.nordedex.curio.model.AdContent;
import com.nordedex.curio.model.AdType;
import com.nordedex.util.VideoControllerView;

import java.io.IOException;

import org.parceler.Parcels;

public class WatchAdActivity extends BaseActivity implements SurfaceHolder.Callback {
    private static final String LOGTAG = "WatchAdActivity";
    /**
     * Window in milliseconds in which a second close or back press leaves a timed ad without
     * waiting for the countdown.
     */
    private static final int TIME_INTERVAL = 2000;

    /**
     * Request code for both the feedback and the login screens, so both results come back through
     * the same branch of onActivityResult.
     */
    public static final int WATCH_AD_CODE = 0;
    public static final int WATCH_AD_RESULT = 123;

    // CONTENT CUSTOMIZATION
    private ImageView adImage;
    private LinearLayout adARLayout;
    private LinearLayout adImageLayout;
    private LinearLayout adWebLayout;
    private LinearLayout adVideoLayout;
    private AdContent adContent;

    private VideoView mVideoView;
    private VideoControllerView.MediaPlayerControl mediaPlayerControl;

    // WEB VIEW
    private WebView adWeb;

    //TIMERS
    private long mBackPressed;
    /**
     * Countdown for image and link ads, built fresh by whichever start method runs; it stays null
     * for video ads.
     */
    private CountDownTimer timer;
    /**
     * One-element array so the anonymous timer can write into it and showOnCloseBackPressed can
     * read it. It holds the whole seconds left at the latest tick, truncated, so 9500 ms left
     * gives 9. It is 0 before the first tick.
     */
    private long[] remainingSeconds;
    ImageButton closeButton;

    /**
     * Rating returned by the feedback screen and passed to registerAdView; it stays 0 when no
     * rating comes back.
     */
    private int rate = 0;


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_watch_video_ad);

        closeButton = (ImageButton) findViewById(R.id.close_button);

        // accessing AD_VIDEO
        adVideoLayout = (LinearLayout) findViewById(R.id.ad_video_container);
        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);

        // accessing AD_IMAGE
        adImageLayout = (LinearLayout) findViewById(R.id.ad_image_container);
        adImage = (ImageView) findViewById(R.id.ad_image);

        // accessing AD_WEB
        adWebLayout = (LinearLayout) findViewById(R.id.ad_web_container);
        adWeb = (WebView) findViewById(R.id.ad_web);

        // accessing AD_AR
        adARLayout = (LinearLayout) findViewById(R.id.ad_ar_container);

        // VERIFY OPTION OF INTENT
        if (this.getIntent().hasExtra("AD_CONTENT_PARAM")) {
            // The extra must hold an AdContent wrapped with Parcels; without it adContent stays
            // null and no ad view is set up.
            adContent = Parcels.unwrap(this.getIntent().getParcelableExtra("AD_CONTENT_PARAM"));

            // A type value with no matching enum gives null, and then every container keeps its
            // layout default.
            AdType adTypeEnum = AdType.fromValue(adContent.type);
            if (adTypeEnum != null) {
                switch (adTypeEnum) {
                    case LINK:

                        // Each case makes only its own container visible and hides the other three
                        // before starting that ad.
                        adWebLayout.setVisibility(View.VISIBLE);
                        adImageLayout.setVisibility(View.GONE);
                        adVideoLayout.setVisibility(View.GONE);
                        adARLayout.setVisibility(View.GONE);

                        startLinkAd();

                        break;
                    case IMAGE:

                        adWebLayout.setVisibility(View.GONE);
                        adImageLayout.setVisibility(View.VISIBLE);
                        adVideoLayout.setVisibility(View.GONE);
                        adARLayout.setVisibility(View.GONE);

                        startImageAd();
                        break;
                    case VIDEO:

                        adWebLayout.setVisibility(View.GONE);
                        adImageLayout.setVisibility(View.GONE);
                        adVideoLayout.setVisibility(View.VISIBLE);
                        adARLayout.setVisibility(View.GONE);

                        // The video path receives the URL as an argument, while the image and link
                        // paths read adContent.url themselves.
                        startVideoAd(adContent.url);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Placeholder for AR content: currently just returns to the main activity.
     */
    private void startARAd() {
        startMainActivity(WatchAdActivity.this);
    }

    /**
     * Start an IMAGE content case adContent is a Type.IMAGE. In case of image we need to prepare
     * a CountDownTimer with content duration and an image listener to load the ad content.
     */
    private void startImageAd() {
        showLoadingDialog();

        // Reset to 0 so a close press while the image is still loading finds no running countdown
        // and leaves at once.
        remainingSeconds = new long[]{0};

        // Runs AD_TIME_MILLIS in 1000 ms steps, so 10 seconds by default. It is started only after
        // the bitmap arrives, so loading time is not counted against the ad.
        timer = new CountDownTimer(AD_TIME_MILLIS, 1000L) {
            @Override
            public void onTick(long leftTimeInMilliseconds) {
                remainingSeconds[0] = leftTimeInMilliseconds / 1000;
            }

            @Override
            public void onFinish() {
                startFeedbackEvaluation();
            }
        };

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnCloseBackPressed();
            }
        });

        ImageLoader imageLoader = CurioApplication.getInstance().getImageLoader();
        imageLoader.get(adContent.url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                // Volley's ImageLoader first calls back immediately with a null bitmap when the
                // image is not cached. That call is skipped, so the dialog is hidden and the timer
                // started only once a real bitmap arrives.
                if (isImmediate && imageContainer.getBitmap() == null) {
                    return;
                }

                adImage.setImageBitmap(imageContainer.getBitmap());
                hideLoadingDialog();

                // start timer
                timer.start();
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the timer is never started, so remainingSeconds stays 0 and the next
                // close press leaves directly.
                hideLoadingDialog();

                Toast.makeText(getApplicationContext(), "Não foi possível carregar o anúncio", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Start a LINK content case adContent is a Type.LINK. In case of link we need to prepare
     * a CountDownTimer with content duration and a webview configurated to load the ad link.
     */
    private void startLinkAd() {
        showLoadingDialog();

        remainingSeconds = new long[]{0};

        timer = new CountDownTimer(AD_TIME_MILLIS, 1000L) {
            @Override
            public void onTick(long leftTimeInMilliseconds) {
                remainingSeconds[0] = leftTimeInMilliseconds / 1000;
            }

            @Override
            public void onFinish() {
                startFeedbackEvaluation();
            }
        };

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnCloseBackPressed();
            }
        });

        // The countdown starts only after the page has finished loading, not when the load is
        // requested.
        adWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                timer.start();
            }
        });

        adWeb.loadUrl(adContent.url);
        // The dialog is hidden as soon as loading is requested, so the page's own progress is
        // shown in the WebView instead.
        hideLoadingDialog();
    }


    /**
     * Countdown length for image and link ads. It is an instance initializer, so it is set at
     * construction, before onCreate uses it.
     */
    private int AD_TIME_MILLIS = 10000;
    SurfaceView videoSurface;
    MediaPlayer player;
    VideoControllerView.MediaPlayerControl playerControl;
    VideoControllerView controller;

    /**
     * Start a VIDEO content case adContent is a Type.VIDEO. In case of video we need to
     * set an video interface, configurate MediaPlayer and MediaController to hold
     * the Holder, prepare and start video content.
     *
     * @param url URL of the video content to render to the user
     */
    public void startVideoAd(String url) {
        showLoadingDialog();

        // After this registration, surfaceCreated binds the player to the surface and calls
        // prepareAsync, and onPrepared then starts playback. This is why the data source is set
        // here, ahead of that callback.
        videoSurface.getHolder().addCallback(this);

        player = new MediaPlayer();

        controller = new VideoControllerView(this);

        playerControl = generateMediaPlayerControl();

        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(url);

            // Once prepared, the video dimensions are known, so the controller is attached to the
            // container and the surface is sized to the video's ratio before playback starts.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    controller.setMediaPlayer(playerControl);
                    controller.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));

                    setVideoSize();
                    player.start();
                }
            });

            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // _isPlaying latches on the first buffering update seen while actually
                    // playing, so the loading dialog is hidden once and only after frames are
                    // flowing.
                    if (!_isPlaying && player.isPlaying()) {
                        _isPlaying = true;
                        hideLoadingDialog();
                    }
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    startFeedbackEvaluation();
                }
            });

            // The video is paused before the dialog appears; the dialog's return button resumes
            // it.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.pause();
                    showCloseAdAlert();
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();

        } catch (SecurityException e) {
            e.printStackTrace();

        } catch (IllegalStateException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * Shows an alert warning the user that points will be lost when closing the video.
     * Returning resumes the video, leaving goes back to the main activity.
     * <p/>
     * If adContent is null or its time is not valid, goes straight to the main activity.
     */
    private void showCloseAdAlert() {
        // An ad without valid time has no points at stake, so it leaves without asking. The dialog
        // cannot be dismissed by tapping outside, so the user must pick resume or leave and the
        // paused video is never left stranded.
        if (adContent != null && adContent.ValidTime) {
            new AlertDialog.Builder(this)
                    .setTitle("Tem certeza?")
                    .setMessage("Ao sair do anúncio, você deixará de ganhar " + adContent.points + " pontos.")
                    .setPositiveButton("VOLTAR AO ANÚNCIO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            player.start();
                        }
                    })
                    .setNegativeButton("SAIR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startMainActivity(WatchAdActivity.this);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // direct to main activity
            startMainActivity(WatchAdActivity.this);
        }
    }

    private void showOnCloseBackPressed() {
        // A nonzero count means the countdown is running. For example, a first press stores the
        // time and shows a toast with the seconds left; a second press within 2000 ms cancels the
        // timer and leaves, while a press after that counts as a new first press. An ad without
        // valid time leaves on the first press. A zero count cancels any timer and falls to the
        // inherited back handling, not this class's override, so there is no recursion.
        if (remainingSeconds[0] != 0) {
            // a second press within the interval, or an ad without valid time, leaves the ad
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis() || !adContent.ValidTime) {
                if (timer != null) {
                    timer.cancel();
                }
                startMainActivity(WatchAdActivity.this);
            } else {
                mBackPressed = System.currentTimeMillis();
                Toast.makeText(this, "Espere " + remainingSeconds[0] + " segundos para ganhar " + adContent.points + " Cúrios. " +
                        "Pressione novamente para sair do anúncio.", Toast.LENGTH_LONG).show();
            }
        } else {
            if (timer != null) {
                timer.cancel();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Link and image ads use the double-press rule, while video pauses and asks for
        // confirmation, matching each type's close button.
        final AdType adTypeEnum = AdType.fromValue(adContent.type);
        if (adTypeEnum != null) {
            switch (adTypeEnum) {
                case LINK:
                    showOnCloseBackPressed();
                    break;
                case IMAGE:
                    showOnCloseBackPressed();
                    break;
                case VIDEO:
                    player.pause();
                    showCloseAdAlert();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the video surface depends on screen proportions, so only video ads are resized when
        // the configuration changes.
        if (adContent.type == AdType.VIDEO.getValue()) {
            setVideoSize();
        }
    }

    /**
     * Fits the video inside the screen while keeping its aspect ratio. A 1920x1080 video (1.78) on
     * a 1080x1920 portrait screen (0.56) is wider, so it gets width 1080 and height 1080/1.78,
     * about 607. A 640x480 video (1.33) on a 1920x1080 screen (1.78) is narrower, so it gets
     * height 1080 and width 1.33*1080, 1440.
     */
    private void setVideoSize() {
        int vwidth = player.getVideoWidth();
        int vheight = player.getVideoHeight();
        float videoProportion = (float) vwidth / (float) vheight;

        // Get the width of the screen
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        float screenProportion = (float) screenWidth / (float) screenHeight;

        // Get the SurfaceView layout parameters
        ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();
        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }

        videoSurface.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch calls the controller's show for video ads. Returning false leaves the event
        // unconsumed.
        if (adContent.type == AdType.VIDEO.getValue()) {
            controller.show();
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Runs once the surface exists, which is what allows the display to be set. prepareAsync
        // leads to onPrepared in startVideoAd, and any failure here is only logged.
        try {
            player.setDisplay(holder);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(LOGTAG, "surfaceCreated Error");
        }
    }

    /**
     * Resizing is handled by setVideoSize instead, so surface size changes need no action.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    /**
     * The player is released in onDestroy, not when the surface goes away.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * Adapter that lets VideoControllerView drive the player. Pause and seeking are reported as
     * unavailable and the buffer percentage as 0. Mute sets both channels to 0 or back to full
     * volume 1.
     */
    public VideoControllerView.MediaPlayerControl generateMediaPlayerControl() {
        return new VideoControllerView.MediaPlayerControl() {
            @Override
            public void start() {
                player.start();
            }

            @Override
            public void pause() {
                player.pause();
            }

            @Override
            public int getDuration() {
                return player.getDuration();
            }

            @Override
            public int getCurrentPosition() {
                return player.getCurrentPosition();
            }

            @Override
            public void seekTo(int pos) {
                player.seekTo(pos);
            }

            @Override
            public boolean isPlaying() {
                return player.isPlaying();
            }

            @Override
            public int getBufferPercentage() {
                return 0;
            }

            @Override
            public boolean canPause() {
                return false;
            }

            @Override
            public boolean canSeekBackward() {
                return false;
            }

            @Override
            public boolean canSeekForward() {
                return false;
            }

            @Override
            public boolean isFullScreen() {
                return false;
            }

            @Override
            public void toggleFullScreen() {
                // not in use
            }

            @Override
            public void setMute(boolean mute) {
                if (mute) {
                    player.setVolume(0f, 0f);
                } else {
                    player.setVolume(1f, 1f);
                }
            }
        };
    }

    /**
     * Latch set once by the buffering listener so the loading dialog is hidden a single time.
     */
    private boolean _isPlaying = false;

    @Override
    protected void onDestroy() {
        // The player exists only when the video path ran, hence the null check before releasing
        // it.
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    /**
     * Opens the feedback screen for ads with valid time, otherwise registers the view
     * and continues navigation.
     */
    private void startFeedbackEvaluation() {
        // With valid time, the ad goes to the feedback screen and its result continues in
        // onActivityResult. Otherwise the view is registered right away with the current rate, 0
        // unless set earlier, and navigation continues.
        if (adContent != null) {
            if (adContent.ValidTime) {
                Intent feedbackIntent = new Intent(WatchAdActivity.this, FeedbackActivity.class);
                feedbackIntent.putExtra("FEEDBACK_PARAM", FeedbackActivity.EVALUATION_FEEDBACK);
                feedbackIntent.putExtra("AD_CONTENT_PARAM", Parcels.wrap(adContent));

                startActivityForResult(feedbackIntent, WATCH_AD_CODE);
            } else {
                registerAdView(WatchAdActivity.this, adContent, rate, false);
                checkNavigationIntention(WatchAdActivity.this, adContent);
            }
        } else {
            startMainActivity(WatchAdActivity.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the rating extra is missing, rate keeps its previous value. A null result, such as
        // leaving the feedback screen without data, skips login and registers the view directly.
        // Results for any other request code only continue navigation.
        if (requestCode == WATCH_AD_CODE) {
            if (data != null && data.hasExtra("RATING_PARAM")) {
                // get feedback code to evaluate ad
                rate = data.getIntExtra("RATING_PARAM", 0);
            }
            if (data != null && getMAuth().getCurrentUser() == null) {
                // Without a signed-in user the returned data is forwarded to the login screen
                data.setClass(WatchAdActivity.this, LoginActivity.class);
                // The same request code is reused, so LoginActivity's result comes back to this
                // method and, once signed in, registers the view.
                startActivityForResult(data, WATCH_AD_CODE);
            } else {
                registerAdView(WatchAdActivity.this, adContent, rate, false);
                checkNavigationIntention(WatchAdActivity.this, adContent);
            }
        } else {
            checkNavigationIntention(WatchAdActivity.this, adContent);
        }
    }
}
