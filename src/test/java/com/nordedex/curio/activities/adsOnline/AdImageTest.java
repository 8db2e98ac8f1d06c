/*
 * Robolectric tests for AdImageActivity opened from the ads list with tapAd(AdType.IMAGE), which
 * targets campaign c2. They cover the 10 s countdown to the rating screen, the pause while the
 * exit alert is open, leaving with a canceled result, and an already viewed ad that only toasts.
 * Ratings go through the shared rate helper, and the outcome is read back from the user's
 * document, the adViews collection and the in-memory current user.
 */
package com.nordedex.curio.activities.adsOnline;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.FeedbackActivity;
import com.nordedex.curio.model.AdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.nordedex.curio.fragments.AdsOnlineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The image ad. */
@RunWith(RobolectricTestRunner.class)
public class AdImageTest {

    @Test
    public void bannerCountdownRatingRegistersThePoints() throws Exception {
        String userId = Fixtures.signedInUser(0, true);
        AdImageActivity ad = open();
        // The 9000 + 1000 ms split shows the rating opens at exactly 10 s.
        idle(9000);
        assertNull(shadowOf(ad).getNextStartedActivity());
        idle(1000);
        Intent rating = shadowOf(ad).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(7, rating.getIntExtra("FEEDBACK_PARAM", -1));

        // A rating of 4 finishes the ad with RESULT_OK, credits 15 points and stores the rating.
        rate(ad, rating, 4);
        Fixtures.waitFor(ad::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        assertEquals(15L, Fixtures.userDoc(userId).get("points"));
        // adViews documents are keyed by user id and campaign id joined with an underscore.
        assertEquals(4L, FirebaseFirestore.getInstance().collection("adViews").document(userId + "_c2")
                .get().getResult().getData().get("rating"));
        // The in-memory current user is updated after the document, hence the wait.
        Fixtures.waitFor(() -> CurioApplication.getInstance().getCurrentUser() != null
                && CurioApplication.getInstance().getCurrentUser().getPoints() == 15);
    }

    @Test
    public void exitAlertPausesAndResumesTheCountdownOrLeavesAndAViewedAdOnlyToasts() throws Exception {
        String userId = Fixtures.signedInUser(0, true);
        AdImageActivity ad = open();
        // After 4 s, 6 s are left when the close button opens the exit alert.
        idle(4000);
        ad.findViewById(R.id.adImageCloseButton).performClick();
        // While the alert is open the countdown stands still: 30 s start nothing.
        idle(30000);
        assertNull(shadowOf(ad).getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        // After resuming, 5 s are not enough and the sixth opens the rating, so the 4 s already
        // counted were kept.
        idle(5000);
        assertNull(shadowOf(ad).getNextStartedActivity());
        idle(1000);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());

        AdImageActivity other = open();
        other.findViewById(R.id.adImageCloseButton).performClick();
        // Negative leaves at once with RESULT_CANCELED, and the stopped timer starts nothing
        // later.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        idle(10000);
        assertNull(shadowOf(other).getNextStartedActivity());

        // Records an earlier view of c2 by this user, so the next ad counts as already viewed.
        viewed(userId, "c2", 1);
        AdImageActivity seen = open();
        // A viewed ad finishes without a rating, canceled, with the viewed toast.
        idle(10000);
        assertTrue(seen.isFinishing());
        assertNull(shadowOf(seen).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(seen).getResultCode());
        assertEquals(seen.getString(R.string.ADS_ONLINE_MESSAGE_VIEWED), ShadowToast.getTextOfLatestToast());
    }

    /** The image ad opened from the list, once its banner shows. */
    private static AdImageActivity open() throws Exception {
        AdImageActivity ad = Robolectric.buildActivity(AdImageActivity.class, tapAd(AdType.IMAGE)).setup().get();
        // Waits on the Robolectric clock until the banner is visible; the progress bar must be
        // gone by then.
        waitClock(() -> ad.findViewById(R.id.adImageBannerImageView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ad.findViewById(R.id.adImageProgressBar).getVisibility());
        return ad;
    }
}
