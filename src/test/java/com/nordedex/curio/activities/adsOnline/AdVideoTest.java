/*
 * Robolectric tests for AdVideoActivity on a VIDEO campaign opened from the ads list. The
 * media-info provider must be set before the screen opens, and surfaceCreated must be signalled
 * before idling, so preparation and playback run on the Robolectric clock. The first test plays to
 * the end, rates while the screen is paused and stopped, and expects RESULT_OK with 20 points. The
 * second schedules a player error and expects a toast, no rating, a close without the exit alert,
 * and a released player.
 */
package com.nordedex.curio.activities.adsOnline;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.FeedbackActivity;
import com.nordedex.curio.model.AdType;
import com.nordedex.util.VideoControllerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.nordedex.curio.fragments.AdsOnlineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The video ad: Robolectric's media player plays a 3 s video that takes 100 ms to prepare. */
@RunWith(RobolectricTestRunner.class)
public class AdVideoTest {

    @Test
    public void playsOnTheSurfaceToTheEndThenRatingAndRegistration() throws Exception {
        String userId = Fixtures.signedInUser(0, true);
        // Every source lasts 3000 ms and takes 100 ms to prepare, so idle(100) ends preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        ActivityController<AdVideoActivity> screen = Robolectric.buildActivity(AdVideoActivity.class, tapAd(AdType.VIDEO)).setup();
        AdVideoActivity ad = screen.get();
        surfaceCreated(ad.findViewById(R.id.adVideoSurfaceView));
        idle(100);
        ViewGroup container = ad.findViewById(R.id.adVideoContainer);
        // The media controller is checked as the container's last child once playing.
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof VideoControllerView);

        // 3500 ms passes the 3000 ms end, so the completion opens the rating.
        idle(3500);
        Intent rating = shadowOf(ad).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), rating.getComponent().getClassName());
        // The screen is stopped while the rating is open and resumed afterward, and it must still
        // finish with RESULT_OK and the points.
        screen.pause().stop();
        rate(ad, rating, 5);
        screen.resume();
        Fixtures.waitFor(ad::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        assertEquals(20L, Fixtures.userDoc(userId).get("points"));
    }

    @Test
    public void playerErrorToastsAndClosesWithoutTheAlertAndReleasesThePlayer() throws Exception {
        Fixtures.signedInUser(0, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 100);
            // The error fires 500 ms into playback, after the 100 ms preparation, so idle(1000)
            // reaches it.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        ActivityController<AdVideoActivity> screen = Robolectric.buildActivity(AdVideoActivity.class, tapAd(AdType.VIDEO)).setup();
        AdVideoActivity ad = screen.get();
        surfaceCreated(ad.findViewById(R.id.adVideoSurfaceView));
        idle(1000);
        assertEquals(ad.getString(R.string.AD_VIDEO_ERROR_UNKNOWN), ShadowToast.getTextOfLatestToast());
        // After the error, no rating ever opens.
        idle(5000);
        assertNull(shadowOf(ad).getNextStartedActivity());

        ad.findViewById(R.id.adVideoCloseButton).performClick();
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ad).getResultCode());
        // Closing after an error skips the exit AlertDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The player is read by reflection before the screen stops, and its state is checked
        // afterward.
        Field player = AdVideoActivity.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        MediaPlayer last = (MediaPlayer) player.get(ad);
        screen.pause().stop();
        // Stopping the screen must release this player, leaving its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }
}
