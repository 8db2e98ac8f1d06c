/*
 * Builds FeedbackActivity from intents shaped like those the ad screens send, then checks the
 * title's points text and what the first button returns. The rating helper wraps a 15-point
 * AdContent of the given type. The rating case is tested with an image ad that has the view bonus
 * and with a video-reward ad without it. The curiós-won case takes its points straight from
 * POINTS_PARAM.
 */
package com.nordedex.curio.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nordedex.curio.R;
import com.nordedex.curio.model.AdContent;
import com.nordedex.curio.model.AdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** FeedbackActivity's ad screens: 7 (rating) and 3 (curiós won). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAdTest {

    @Test
    public void ratingShowsThePointsDoubledWithBonusAndReturnsWholeStars() {
        // With AD_VIEW_BONUS the ad's 15 points are doubled, so the title reads 30.
        FeedbackActivity rating = open(rating(AdType.IMAGE).putExtra("AD_VIEW_BONUS", true));
        assertEquals("Você ganhou 30 Curiós!", title(rating));
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(2);
        // The stars set on the bar come back as the int 2 in RATING_PARAM, with result code 123.
        rating.findViewById(R.id.first_button).performClick();
        assertEquals(123, shadowOf(rating).getResultCode());
        assertEquals(2, shadowOf(rating).getResultIntent().getIntExtra("RATING_PARAM", -1));

        // A video-reward ad without the bonus shows the plain 15 points and returns RESULT_OK with
        // no rating extra.
        FeedbackActivity reward = open(rating(AdType.VIDEO_REWARD));
        assertEquals("Você ganhou 15 Curiós!", title(reward));
        reward.findViewById(R.id.first_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(reward).getResultCode());
        assertFalse(shadowOf(reward).getResultIntent().hasExtra("RATING_PARAM"));
    }

    @Test
    public void curiosWonShowsThePointsAndLeadsToMain() {
        // Code 3 shows POINTS_PARAM as given (25), with no ad content involved.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
                .putExtra("FEEDBACK_PARAM", 3).putExtra("POINTS_PARAM", 25);
        FeedbackActivity won = open(intent);
        assertEquals("Você ganhou 25 Curiós!", title(won));
        won.findViewById(R.id.first_button).performClick();
        // The button opens MainActivity and finishes the feedback screen.
        Intent main = shadowOf(won).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(won.isFinishing());
    }

    /** The rating screen as an ad screen opens it (AdBaseActivity.startFeedbackEvaluation), for a 15-point ad. */
    private static Intent rating(AdType type) {
        // The type is stored as AdType's value rather than the enum itself, as the activity reads
        // it.
        AdContent ad = new AdContent();
        ad.type = type.getValue();
        ad.points = 15;
        // The ad is wrapped with Parceler so it fits in the intent as a Parcelable.
        return new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
                .putExtra("FEEDBACK_PARAM", 7).putExtra("AD_CONTENT_PARAM", Parcels.wrap(ad));
    }

    private static FeedbackActivity open(Intent intent) {
        // setup() runs create, start and resume, so the views exist before the tests look them up.
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    private static String title(Activity feedback) {
        return ((TextView) feedback.findViewById(R.id.title_message_text)).getText().toString();
    }
}
