/*
 * Checks PrizesActivity, the scan line's animation and MeFragment's tabs. The scan line's
 * animation is inspected as its visibility changes, and the test expects it to start and stop with
 * that visibility. MeFragment is pushed onto a MainActivity and its FragmentTabHost is switched by
 * tag; the title colors and underlines are compared with the app's colors.
 */
package com.nordedex.curio.activities;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;
import com.nordedex.curio.custom.ScanLineView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PrizesActivity, MeFragment and ScanLineView. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /** A tab's title view (Robolectric's TabHost keeps the indicators on the host, not in its TabWidget). */
    private static TextView tabTitle(View tabHost, String title) {
        // Collects every view showing the title and keeps only fragment_title views; exactly one
        // must remain, so a missing or duplicated title fails.
        ArrayList<View> found = new ArrayList<>();
        tabHost.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> v.getId() != R.id.fragment_title);
        assertEquals(1, found.size());
        return (TextView) found.get(0);
    }

    @Test
    public void prizesScreenOpensAndItsScanLineAnimatesWhileVisible() {
        PrizesActivity prizes = Robolectric.buildActivity(PrizesActivity.class).setup().get();
        ScanLineView scanLine = prizes.findViewById(R.id.scan_line);
        // Hidden at first with no animation; making the view visible must start the sweep, and
        // making it invisible must remove it.
        assertEquals(View.GONE, scanLine.getVisibility());
        assertNull(scanLine.getAnimation());

        scanLine.setVisibility(View.VISIBLE);
        Animation sweep = scanLine.getAnimation();
        // The sweep repeats forever and reverses each cycle, so it moves back and forth.
        assertEquals(Animation.INFINITE, sweep.getRepeatCount());
        assertEquals(Animation.REVERSE, sweep.getRepeatMode());

        scanLine.setVisibility(View.INVISIBLE);
        assertNull(scanLine.getAnimation());
    }

    @Test
    public void meFragmentShowsProfileAndMyPrizesTabs() throws Exception {
        Fixtures.signedInUser(40, true);
        // The signed-in user comes first because the profile tab needs it; idling commits the push
        // of MeFragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.pushFragment(MeFragment.newInstance(), true);
        shadowOf(getMainLooper()).idle();

        FragmentTabHost tabs = main.findViewById(R.id.tab_host);
        TextView profileTitle = tabTitle(tabs, "Perfil");
        TextView prizesTitle = tabTitle(tabs, "Meus Prêmios");
        // Each underline is looked up in its title's parent, so it belongs to that tab.
        View profileUnderline = ((View) profileTitle.getParent()).findViewById(R.id.underline);
        View prizesUnderline = ((View) prizesTitle.getParent()).findViewById(R.id.underline);
        int yellow = ContextCompat.getColor(main, R.color.yellowCurio);
        int gray = ContextCompat.getColor(main, android.R.color.darker_gray);
        // The tab fragments sit in MeFragment's child manager under the tags Profile and MyPrizes.
        FragmentManager tabFragments = main.getSupportFragmentManager().findFragmentByTag("MeFragment").getChildFragmentManager();
        assertTrue(tabFragments.findFragmentByTag("Profile") instanceof ProfileFragment);
        assertEquals(yellow, profileTitle.getCurrentTextColor());
        assertEquals(gray, prizesTitle.getCurrentTextColor());
        assertEquals(View.VISIBLE, profileUnderline.getVisibility());

        // Switching by tag swaps the colors: yellowCurio for the current title, darker gray for
        // the other, and the old underline becomes invisible.
        tabs.setCurrentTabByTag("MyPrizes");
        shadowOf(getMainLooper()).idle();
        assertTrue(tabFragments.findFragmentByTag("MyPrizes") instanceof MyProductsFragment);
        assertEquals(yellow, prizesTitle.getCurrentTextColor());
        assertEquals(gray, profileTitle.getCurrentTextColor());
        assertEquals(View.VISIBLE, prizesUnderline.getVisibility());
        assertEquals(View.INVISIBLE, profileUnderline.getVisibility());
    }
}
