/*
 * Robolectric tests of the ads tab in MainActivity, plus public static helpers that the other ad
 * tests reuse. Opening the tab waits until the four seeded campaigns are listed. A tap on a row
 * must start the screen for that ad type, carrying the campaign in a Parceler extra. Viewed marks
 * and video-reward counters are checked to reload on pull-to-refresh and on an OK result from an
 * ad. Firestore adViews documents written by viewed are the state the list reads, and idle and
 * waitClock advance the main looper's virtual clock so that posted and delayed work runs.
 */
package com.nordedex.curio.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.FeedbackActivity;
import com.nordedex.curio.activities.MainActivity;
import com.nordedex.curio.activities.adsOnline.AdImageActivity;
import com.nordedex.curio.activities.adsOnline.AdLinkActivity;
import com.nordedex.curio.activities.adsOnline.AdVideoActivity;
import com.nordedex.curio.activities.adsOnline.AdVideoRewardActivity;
import com.nordedex.curio.model.AdContent;
import com.nordedex.curio.model.AdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The ads list; its helpers serve the other ad tests. Seed campaigns c1-c4 hold one ad of each type, in type order. */
@RunWith(RobolectricTestRunner.class)
public class AdsOnlineTest {

    @Test
    public void listsCampaignsWithImagesAndOpensEachAdByType() throws Exception {
        Fixtures.signedInUser(0, true);
        MainActivity main = openAdsTab();
        // The image loads after a delay, so the wait has to move the clock; once the image shows,
        // the progress bar must be gone.
        waitClock(() -> row(main, 0).findViewById(R.id.adsOnlineImageView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.adsOnlineProgressBar).getVisibility());

        // Indexed by AdType value, which matches row position and seed campaign: type 2 is row 2,
        // AdVideoActivity and campaign "c3".
        Class<?>[] screens = {AdLinkActivity.class, AdImageActivity.class, AdVideoActivity.class, AdVideoRewardActivity.class};
        for (int type = 0; type < 4; type++) {
            row(main, type).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue, so the next
            // iteration reads the intent of its own click.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[type].getName(), started.getComponent().getClassName());
            // The campaign id ties the started screen to the tapped row and not just to its type.
            AdContent ad = Parcels.unwrap(started.getParcelableExtra("EXTRA_AD_ONLINE_CONTENT"));
            assertEquals("c" + (type + 1), ad.campaignId);
        }
    }

    @Test
    public void viewedMarkRewardCountersAndReloadsOnPullAndOkResult() throws Exception {
        String userId = Fixtures.signedInUser(0, true);
        // Written before the tab opens, so the first load already sees one view of the
        // video-reward campaign, shown as one F followed by two E marks.
        viewed(userId, "c4", 1);
        MainActivity main = openAdsTab();
        assertEquals(View.GONE, row(main, 1).findViewById(R.id.viewedImageView).getVisibility());
        // Row 1 has no views and shows no reward marks; only row 3 carries the counter.
        assertEquals("", marks(row(main, 1)));
        assertEquals("FEE", marks(row(main, 3)));

        // These writes come after the list has loaded, so they show only once the list reloads.
        viewed(userId, "c2", 1);
        viewed(userId, "c4", 2);
        ((AdsOnlineFragment) main.getSupportFragmentManager().findFragmentByTag("AdsOnlineFragment")).onRefresh();
        Fixtures.waitFor(() -> row(main, 1).findViewById(R.id.viewedImageView).getVisibility() == View.VISIBLE);
        // Frequency 2 fills the second mark: FEE becomes FFE.
        assertEquals("FFE", marks(row(main, 3)));

        row(main, 0).performClick();
        Intent linkAd = shadowOf(main).getNextStartedActivity();
        // The views are recorded while the link ad is open, and only the OK result below makes the
        // list pick them up.
        viewed(userId, "c1", 1);
        viewed(userId, "c4", 3);
        shadowOf(main).receiveResult(linkAd, Activity.RESULT_OK, linkAd);
        Fixtures.waitFor(() -> row(main, 0).findViewById(R.id.viewedImageView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row(main, 3).findViewById(R.id.viewedImageView).getVisibility());
        // At frequency 3 the reward row shows the viewed mark and hides its counter.
        assertEquals(View.GONE, row(main, 3).findViewById(R.id.mediationCountContainer).getVisibility());
    }

    /** A new MainActivity whose ads tab the user opened, once the campaigns are listed. */
    public static MainActivity openAdsTab() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tab is selected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_ads_online);
        // The list is null until the ads fragment's view is attached, hence the null check before
        // the count of four rows.
        Fixtures.waitFor(() -> list(main) != null && list(main).getAdapter().getItemCount() == 4);
        return main;
    }

    /** The intent that the user's tap on the campaign of this ad type starts. */
    public static Intent tapAd(AdType type) throws Exception {
        return tapAd(openAdsTab(), type);
    }

    /**
     * Taps the row at the type's value and takes the intent it started, then empties the started
     * queue so that later reads see only what follows.
     */
    public static Intent tapAd(MainActivity main, AdType type) {
        row(main, type.getValue()).performClick();
        Intent tap = shadowOf(main).getNextStartedActivity();
        shadowOf(main).clearNextStartedActivities(); // MainActivity's welcome screen
        return tap;
    }

    /** The user has seen the campaign's ad this many times, as registerAdView records it. */
    public static void viewed(String userId, String campaignId, int frequency) {
        // The document id joins user and campaign, e.g. "u1_c4". set() replaces the whole
        // document, so a later call with a higher frequency overwrites the count.
        FirebaseFirestore.getInstance().collection("adViews").document(userId + "_" + campaignId)
                .set(Map.of("userId", userId, "campaignId", campaignId, "frequency", frequency));
    }

    /** The user gives the stars on the rating screen that the ad started and goes on; the result returns to the ad. */
    public static void rate(Activity ad, Intent rating, float stars) {
        // The feedback screen is built from the rating intent that the ad started, so it gets the
        // same extras.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, rating).setup().get();
        ((RatingBar) feedback.findViewById(R.id.rating_bar)).setRating(stars);
        // The first button submits the rating and sets the result that is forwarded below.
        feedback.findViewById(R.id.first_button).performClick();
        // The feedback's result code and intent go back to the ad as the answer to its rating
        // request.
        shadowOf(ad).receiveResult(rating, shadowOf(feedback).getResultCode(), shadowOf(feedback).getResultIntent());
    }

    /** The user presses a button of the support alert on screen. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work posted by the click without moving the clock.
        idle(0);
    }

    /** The host makes the surface that a video player waits for. */
    public static void surfaceCreated(SurfaceView surface) {
        // No real surface is ever created here, so each callback registered on the fake holder is
        // told directly.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(shadowOf(surface).getFakeSurfaceHolder());
        }
    }

    /**
     * Advances the virtual clock by millis and runs every task that falls due; 0 runs only tasks
     * already due.
     */
    public static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Fixtures.waitFor with the clock going on 100 ms a step: image loaders deliver after a delay. */
    public static void waitClock(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of real time bound the wait. Each step sleeps 20 ms of real time and moves
        // the clock 100 ms, so a load posted 300 ms ahead is due after three steps.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle(100);
        }
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.adsOnlineRecyclerView);
    }

    public static View row(MainActivity main, int position) {
        // A RecyclerView binds only the rows it lays out, so it scrolls to the position and lets
        // layout run before the holder is looked up.
        list(main).scrollToPosition(position);
        idle(0);
        // findViewHolderForAdapterPosition returns null for an unbound position, which would throw
        // here.
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    /** A row's video-reward marks: F for a view made, E for one left. */
    private static String marks(View row) {
        ViewGroup container = row.findViewById(R.id.mediationCountContainer);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Robolectric records the resource id each background drawable was made from, which
            // tells a filled mark from an empty one.
            int drawable = shadowOf(container.getChildAt(i).getBackground()).getCreatedFromResId();
            marks.append(drawable == R.drawable.shape_mediation_count_viewed ? 'F' : 'E');
        }
        return marks.toString();
    }
}
