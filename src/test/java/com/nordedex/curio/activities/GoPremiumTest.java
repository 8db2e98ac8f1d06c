/*
 * Drives GoPremiumActivity from the go-premium button of a product screen in a store opened with 0
 * points. It builds the page from that button's intent twice: once to play loading, an ignored
 * image error, an outside link and success, and once to play the close button. The page's URL is
 * built from the user in the local cache, and its JavaScript interface under "Android" is called
 * directly, as the page would. Success leads to the profile tab; closing leads back to the store
 * tab with RESULT_OK.
 */
package com.nordedex.curio.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordedex.curio.R;
import com.nordedex.curio.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.nordedex.curio.activities.StoreTest.openProduct;
import static com.nordedex.curio.activities.StoreTest.openStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The go-premium page, played as the page would call it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GoPremiumTest {

    @Test
    public void pageLoadsForTheCachedUserSuccessOpensTheProfileAndCloseTheStore() throws Exception {
        // The store is opened with 0 points, and the cinema ticket's screen offers the go-premium
        // button.
        ProductActivity cinema = openProduct(openStore(0, true, false), "Ingresso de cinema");
        cinema.findViewById(R.id.gopremium_button).performClick();
        Intent opened = shadowOf(cinema).getNextStartedActivity();
        GoPremiumActivity page = Robolectric.buildActivity(GoPremiumActivity.class, opened).setup().get();
        WebView web = page.findViewById(R.id.goPremiumWebView);
        // The user id here comes from the local cache read by Preferences, not from
        // CurioApplication's current user.
        assertEquals("https://portal.rewards.example/#!/goPremium?userId=" + Preferences.getUserCacheLocal(page).getId(),
                shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The fake request from EarlyRedeemTest answers false for main frame, so this 404 counts
        // as an image error and leaves the page visible.
        client.onReceivedHttpError(web, EarlyRedeemTest.request(false), new WebResourceResponse("image/png", "utf-8", 404, "Erro", null, null));
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, page.findViewById(R.id.goPremiumLinearLayout).getVisibility());
        // An outside link is taken over and opened by an intent whose data is the URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://outro.example/"));
        assertEquals(Uri.parse("https://outro.example/"), shadowOf(page).getNextStartedActivity().getData());

        ((PremiumWebAppInterface) shadowOf(web).getJavascriptInterface("Android")).success();
        // success() opens MainActivity on the profile tab and finishes the page.
        Intent main = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(MainActivity.Companion.getPROFILE_FRAGMENT_PARAM(), main.getIntExtra("FRAGMENT_PARAM", -1));
        assertTrue(page.isFinishing());

        // A second page is built from the same intent to play the close button separately.
        GoPremiumActivity closed = Robolectric.buildActivity(GoPremiumActivity.class, opened).setup().get();
        closed.findViewById(R.id.goPremiumCloseButton).performClick();
        // Closing sends the user back to the store tab and also sets RESULT_OK.
        assertEquals(MainActivity.Companion.getSTORE_FRAGMENT_PARAM(), shadowOf(closed).getNextStartedActivity().getIntExtra("FRAGMENT_PARAM", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(closed).getResultCode());
    }
}
