/*
 * Robolectric tests for AdVideoRewardActivity on campaign c4, which plays an incentivized ad
 * through the IncentivizedAd class and acts on how it ended. An ad watched to the end registers 5
 * points and opens the rating with the same content. An incomplete one just finishes with
 * RESULT_OK, and an already viewed campaign toasts without starting anything. The static
 * IncentivizedAd.viewerWatchesToEnd flag picks between the first two outcomes.
 */
package com.nordedex.curio.activities.adsOnline;

import android.app.Activity;
import android.content.Intent;

import com.heyzap.sdk.ads.IncentivizedAd;
import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;
import com.nordedex.curio.model.AdContent;
import com.nordedex.curio.model.AdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.nordedex.curio.fragments.AdsOnlineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The video reward: the Heyzap stand-in plays the incentivized ad. */
@RunWith(RobolectricTestRunner.class)
public class AdVideoRewardTest {

    @Test
    public void watchedToTheEndRegistersTheViewAndOpensTheRating() throws Exception {
        String userId = Fixtures.signedInUser(0, true);
        AdVideoRewardActivity ad = open();
        Intent rating = shadowOf(ad).getNextStartedActivity();
        assertEquals(7, rating.getIntExtra("FEEDBACK_PARAM", -1));
        // The rating gets the same content back, tied to campaign c4.
        assertEquals("c4", ((AdContent) Parcels.unwrap(rating.getParcelableExtra("AD_CONTENT_PARAM"))).campaignId);
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        // The points are written asynchronously, hence the wait.
        Fixtures.waitFor(() -> Long.valueOf(5).equals(Fixtures.userDoc(userId).get("points")));
    }

    @Test
    public void incompleteEndsOkAndViewedOnlyToasts() throws Exception {
        String userId = Fixtures.signedInUser(0, true);
        // The flag is static and shared by all tests, so finally puts it back to a completed view.
        IncentivizedAd.viewerWatchesToEnd = false;
        try {
            AdVideoRewardActivity ad = open();
            assertTrue(ad.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
            assertNull(shadowOf(ad).getNextStartedActivity());
        } finally {
            IncentivizedAd.viewerWatchesToEnd = true;
        }

        // Records an earlier view of c4 by this user, so the next open counts as viewed.
        viewed(userId, "c4", 3);
        AdVideoRewardActivity ad = open();
        assertEquals(ad.getString(R.string.ADS_ONLINE_MESSAGE_VIEWED), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ad).getNextStartedActivity());
        assertTrue(ad.isFinishing());
    }

    /** The reward ad opened from the list, after the ad service reports how it ended. */
    private static AdVideoRewardActivity open() throws Exception {
        AdVideoRewardActivity ad = Robolectric.buildActivity(AdVideoRewardActivity.class, tapAd(AdType.VIDEO_REWARD)).setup().get();
        // idle(0) runs the tasks already posted to the main looper, which report how the ad ended.
        idle(0);
        return ad;
    }
}
