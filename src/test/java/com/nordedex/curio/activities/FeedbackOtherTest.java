/*
 * Checks FeedbackActivity for the won, surprise-prize-B and lost codes, building each screen from
 * an intent that has only FEEDBACK_PARAM and, when asked, the B-prize flag. For codes 1 and 2 it
 * checks the title, the single button and the route to the my-prizes tab. For code 4 it checks
 * that the first button, the close button and back each lead to the code-2 screen when the B-prize
 * flag is set. Without that flag, the button only returns a result.
 */
package com.nordedex.curio.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordedex.curio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FeedbackActivity codes 1 (won), 2 (surprise prize B) and 4 (lost). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackOtherTest {

    /**
     * IS_B_PRIZE_PARAM is put only when bPrize is true, so the plain case tests the extra's
     * absence, not a false value.
     */
    private static FeedbackActivity open(int code, boolean bPrize) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
                .putExtra("FEEDBACK_PARAM", code);
        if (bPrize) {
            intent.putExtra("IS_B_PRIZE_PARAM", true);
        }
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The code-2 screen is the surprise prize B; every exit of the lost screen with the B-prize
     * flag must start it.
     */
    private static void assertOpensFeedback2(Intent started) {
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("FEEDBACK_PARAM", -1));
    }

    @Test
    public void wonAndPrizeBScreensLeadToMyPrizes() {
        // Codes 1 and 2 share one layout and route, so one loop checks both; only the title
        // differs.
        for (int code : new int[]{1, 2}) {
            FeedbackActivity feedback = open(code, false);
            assertEquals(code == 1 ? "Você ganhou!" : "Prêmio surpresa!", text(feedback, R.id.title_message_text));
            Button button = feedback.findViewById(R.id.first_button);
            assertEquals("VER MEUS PRÊMIOS", button.getText().toString());
            assertEquals(View.GONE, feedback.findViewById(R.id.second_button).getVisibility());

            button.performClick();
            Intent started = shadowOf(feedback).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            // The fragment constant lives in a Kotlin companion object, so Java reaches it through
            // Companion and its getter.
            assertEquals(MainActivity.Companion.getMY_SHOPPING_FRAGMENT_PARAM(), started.getIntExtra("FRAGMENT_PARAM", -1));
            // The flag is tested with a mask, so other flags set on the intent do not fail the
            // check.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(feedback.isFinishing());
        }
    }

    @Test
    public void lostScreenOpensPrizeBWhenLeftOnlyWithPrizeB() {
        // Lost with the B-prize flag: the button starts the code-2 screen and also returns
        // RESULT_OK with IS_B_PRIZE_PARAM true to the caller.
        FeedbackActivity feedback = open(4, true);
        assertEquals("Nada desta vez :(", text(feedback, R.id.title_message_text));
        assertEquals("RESGATAR OUTRA VEZ!", text(feedback, R.id.first_button));
        feedback.findViewById(R.id.first_button).performClick();
        ShadowActivity shadow = shadowOf(feedback);
        assertOpensFeedback2(shadow.getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("IS_B_PRIZE_PARAM", false));
        assertTrue(feedback.isFinishing());

        // A fresh screen for each exit, as each one finishes the activity it runs on.
        FeedbackActivity closed = open(4, true);
        closed.findViewById(R.id.close_button).performClick();
        assertOpensFeedback2(shadowOf(closed).getNextStartedActivity());

        FeedbackActivity back = open(4, true);
        back.onBackPressed();
        assertOpensFeedback2(shadowOf(back).getNextStartedActivity());
        assertTrue(back.isFinishing());

        // Without the flag the lost screen starts nothing, only returns RESULT_OK and finishes.
        FeedbackActivity plain = open(4, false);
        plain.findViewById(R.id.first_button).performClick();
        assertNull(shadowOf(plain).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(plain).getResultCode());
        assertTrue(plain.isFinishing());
    }
}
