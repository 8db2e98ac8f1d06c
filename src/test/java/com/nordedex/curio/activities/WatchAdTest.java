/*
 * Robolectric tests for WatchAdActivity, which takes one AdContent through the Parceler-wrapped
 * AD_CONTENT_PARAM extra and shows it as a web page, an image or a video according to its type.
 * Each test builds that content with ad() and opens the screen. It then drives time and input with
 * the idle, waitClock, press, surfaceCreated and rate helpers imported from AdsOnlineTest. The
 * checks cover a 10 s countdown that ends in the rating screen (FEEDBACK_PARAM 7) or back in
 * MainActivity, and points landing in the signed-in user's document. For video ads the
 * ShadowMediaPlayer media-info provider must be set before the screen opens.
 */
package com.nordedex.curio.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;
import com.nordedex.curio.model.AdContent;
import com.nordedex.curio.model.AdType;
import com.nordedex.functions.FunctionsServer;
import com.nordedex.util.VideoControllerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.nordedex.curio.fragments.AdsOnlineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** WatchAdActivity, opened with AD_CONTENT_PARAM. */
@RunWith(RobolectricTestRunner.class)
public class WatchAdTest {
    /**
     * Only recorded and compared by the shadows; nothing is fetched from it.
     */
    private static final String SITE = "https://www.example.com/";

    @Test
    public void linkAdTimerEndsInTheRatingScreen() {
        WatchAdActivity watch = open(ad(AdType.LINK, SITE, true));
        assertEquals(View.VISIBLE, watch.findViewById(R.id.ad_web_container).getVisibility());
        WebView web = watch.findViewById(R.id.ad_web);
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        // Reporting the page as finished starts the timer; the 9000 + 1000 ms split shows the
        // rating opens at 10 s and not earlier.
        shadowOf(web).getWebViewClient().onPageFinished(web, SITE);
        idle(9000);
        assertNull(shadowOf(watch).getNextStartedActivity());
        idle(1000);
        Intent rating = shadowOf(watch).getNextStartedActivity();
        assertEquals(7, rating.getIntExtra("FEEDBACK_PARAM", -1));
        // The same content is passed on to the rating; its campaign id c1 comes from ad(), LINK's
        // value 0 plus one.
        assertEquals("c1", ((AdContent) Parcels.unwrap(rating.getParcelableExtra("AD_CONTENT_PARAM"))).campaignId);
    }

    @Test
    public void imageAdLeavesOnDoublePressAndRegistersWithoutValidTime() throws Exception {
        // Points start at 0, so the 15 checked at the end can only come from the untimed ad.
        String userId = Fixtures.signedInUser(0, true);
        // The banner is served by the local FunctionsServer, whose start() returns its base URL.
        String banner = FunctionsServer.start() + "/images/ad_image.png";
        WatchAdActivity timed = openImage(ad(AdType.IMAGE, banner, true));
        timed.findViewById(R.id.close_button).performClick();
        // The first press only warns with the seconds left and the 15-point reward, and the screen
        // stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Espere \\d+ segundos para ganhar 15 Cúrios\\. Pressione novamente.*"));
        assertFalse(timed.isFinishing());
        timed.findViewById(R.id.close_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(timed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(timed.isFinishing());
        // The second press cancelled the timer, so 10 more seconds start nothing.
        idle(10000);
        assertNull(shadowOf(timed).getNextStartedActivity());

        WatchAdActivity lastSecond = openImage(ad(AdType.IMAGE, banner, true));
        // The clock jumps 9.5 s without running the timer's posted ticks.
        ShadowSystemClock.advanceBy(Duration.ofMillis(9500));
        idle(0); // the first tick comes late: under a second left, shown as 0
        // With 0 shown, a single press closes the ad without the second-press warning.
        lastSecond.findViewById(R.id.close_button).performClick();
        assertTrue(lastSecond.isFinishing());
        idle(1000);
        // Leaving with under a second left still cancels the timer, so no rating follows.
        assertNull(shadowOf(lastSecond).getNextStartedActivity());

        WatchAdActivity untimed = openImage(ad(AdType.IMAGE, banner, false));
        // With ValidTime false the countdown ends in MainActivity instead of the rating and
        // registers the view; the earlier two ads left before any registration, so the 15 points
        // are this one's.
        idle(10000);
        assertEquals(MainActivity.class.getName(), shadowOf(untimed).getNextStartedActivity().getComponent().getClassName());
        Fixtures.waitFor(() -> Long.valueOf(15).equals(Fixtures.userDoc(userId).get("points")));
    }

    @Test
    public void videoAdAsksBeforeLeavingPlaysToTheRatingAndRegistersTheView() throws Exception {
        String userId = Fixtures.signedInUser(0, true);
        // Every media source reports a 3000 ms duration and 100 ms preparation, so idle(100) ends
        // preparation and idle(3500) passes the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        ActivityController<WatchAdActivity> screen = screen(ad(AdType.VIDEO, SITE + "lancamento.mp4", true));
        WatchAdActivity watch = screen.get();
        // The surface is reported as created by hand before idling into preparation.
        surfaceCreated(watch.findViewById(R.id.videoSurface));
        idle(100);
        assertTrue(watch.player.isPlaying());
        ViewGroup container = watch.findViewById(R.id.videoSurfaceContainer);
        // The media controller is checked as the container's last child once playback runs.
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof VideoControllerView);

        // Back pauses the video behind a confirmation, and the positive button resumes it.
        watch.onBackPressed();
        assertFalse(watch.player.isPlaying());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(watch.player.isPlaying());
        idle(3500);
        Intent rating = shadowOf(watch).getNextStartedActivity();
        assertEquals(7, rating.getIntExtra("FEEDBACK_PARAM", -1));
        rate(watch, rating, 4); // signed in: no login, the view is registered
        assertEquals(MainActivity.class.getName(), shadowOf(watch).getNextStartedActivity().getComponent().getClassName());
        // The user document is written asynchronously after the rating, hence the wait for 20
        // points.
        Fixtures.waitFor(() -> Long.valueOf(20).equals(Fixtures.userDoc(userId).get("points")));
        screen.destroy();
        // Destroying the screen must release the player, leaving its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(watch.player).getState());
    }

    /** The ad of the seed campaign of this type, worth 15 points. */
    private static AdContent ad(AdType type, String url, boolean validTime) {
        AdContent ad = new AdContent();
        ad.type = type.getValue();
        // Builds the seed campaign id: "c" plus the type's value plus one, so LINK (0) gives c1.
        ad.campaignId = "c" + (type.getValue() + 1);
        ad.url = url;
        ad.points = 15;
        ad.ValidTime = validTime;
        return ad;
    }

    private static ActivityController<WatchAdActivity> screen(AdContent ad) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchAdActivity.class)
                .putExtra("AD_CONTENT_PARAM", Parcels.wrap(ad));
        // Returns the controller so the video test can destroy the screen later.
        return Robolectric.buildActivity(WatchAdActivity.class, intent).setup();
    }

    private static WatchAdActivity open(AdContent ad) {
        return screen(ad).get();
    }

    /** An image ad, once its image shows (and its timer starts). */
    private static WatchAdActivity openImage(AdContent ad) throws Exception {
        WatchAdActivity watch = open(ad);
        // waitClock polls until the image view holds a drawable, the point at which the timer
        // starts.
        waitClock(() -> ((ImageView) watch.findViewById(R.id.ad_image)).getDrawable() != null);
        return watch;
    }
}
