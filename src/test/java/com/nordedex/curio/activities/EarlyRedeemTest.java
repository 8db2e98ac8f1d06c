/*
 * Drives EarlyRedeemActivity from the store: a store opened with 30 points leads to the T-shirt's
 * product screen, whose early-redeem confirmation starts the page built here. Each test then calls
 * the WebView's clients and the JavaScript interface registered as "Android" directly, as the
 * loaded page would. It checks the URL built from the product and the current user, when the page
 * layout becomes visible, how load errors and outside links are handled, and what success and
 * cancel leave behind. The screen helpers are shared with ProductTest and StoreTest, and request
 * builds the fake requests the error callbacks need.
 */
package com.nordedex.curio.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.R;
import com.nordedex.curio.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import static com.nordedex.curio.activities.ProductTest.confirm;
import static com.nordedex.curio.activities.ProductTest.shown;
import static com.nordedex.curio.activities.StoreTest.openProduct;
import static com.nordedex.curio.activities.StoreTest.openStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The early-redeem page, played as the page would call it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EarlyRedeemTest {

    /** The T-shirt's page, from its product screen (20 of the base list is affordable). */
    private static EarlyRedeemActivity openEarlyRedeem() throws Exception {
        // The product is looked up by the name passed, so this string must match the T-shirt's
        // name in the store's list.
        ProductActivity shirt = openProduct(openStore(30, true, false), "Camiseta Curió");
        // Confirming the early-redeem button on the product screen queues the intent for the page,
        // which the next line takes.
        confirm(shirt, R.id.earlyRedeem);
        // The page is built from the intent the product screen started, so it receives the same
        // extras the app passes, including the product.
        return Robolectric.buildActivity(EarlyRedeemActivity.class, shadowOf(shirt).getNextStartedActivity()).setup().get();
    }

    @Test
    public void pageLoadsWithProductAndUserAndItsSuccessShowsThePurchaseScreen() throws Exception {
        EarlyRedeemActivity page = openEarlyRedeem();
        WebView web = page.findViewById(R.id.earlyRedeemWebView);
        // The URL joins the T-shirt's product id p4 with the id of the user held by
        // CurioApplication, so that user must already be set when the page is created.
        assertEquals("https://portal.rewards.example/#!/earlyRedeem?productId=p4&userId="
                + CurioApplication.getInstance().getCurrentUser().getId(), shadowOf(web).getLastLoadedUrl());
        // Progress 100 plays a finished load; the page layout is checked only after it.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, shown(page, R.id.earlyRedeemLinearLayout));

        ((WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).success();
        // success() starts the feedback screen in purchase mode; the default -1 makes a missing
        // FEEDBACK_PARAM fail the assertion rather than match.
        Intent purchased = shadowOf(page).getNextStartedActivity();
        assertEquals(FeedbackActivity.PURCHASE_FEEDBACK, purchased.getIntExtra("FEEDBACK_PARAM", -1));
        // The purchased product travels wrapped by Parceler, so it is unwrapped before its name is
        // compared.
        assertEquals("Camiseta Curió", ((Product) Parcels.unwrap(purchased.getParcelableExtra(FeedbackActivity.PURCHASE_PRIZE_EXTRA))).name);
        // The page finishes after starting the purchase screen.
        assertTrue(page.isFinishing());
    }

    /** A request of the page itself (mainFrame) or of one of its images. */
    public static WebResourceRequest request(boolean mainFrame) {
        // The proxy's handler returns the boolean mainFrame for every method, so isForMainFrame
        // answers mainFrame. Only the request's boolean methods can be called; getUrl, getMethod
        // or getRequestHeaders would throw ClassCastException on the returned Boolean.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    /** A 404 of an image, then another site's link; a 500 of the page itself hides a new one. */
    @Test
    public void aLoadErrorKeepsThePageHiddenAndCancelReturnsOk() throws Exception {
        EarlyRedeemActivity page = openEarlyRedeem();
        WebView web = page.findViewById(R.id.earlyRedeemWebView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A 404 on a sub-resource (not the main frame) is ignored: the page still shows after
        // loading and no toast appears.
        client.onReceivedHttpError(web, request(false), new WebResourceResponse("image/png", "utf-8", 404, "Erro", null, null));
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, shown(page, R.id.earlyRedeemLinearLayout));
        assertNull(ShadowToast.getTextOfLatestToast());
        // A link inside the portal stays in the WebView (false), while another site's link is
        // taken over (true) and opened by an intent whose data is that URL.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://portal.rewards.example/#!/faq"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://outro.example/"));
        assertEquals(Uri.parse("https://outro.example/"), shadowOf(page).getNextStartedActivity().getData());

        // A second page is built from the same intent, so the main-frame error below starts from a
        // freshly created page.
        page = Robolectric.buildActivity(EarlyRedeemActivity.class, page.getIntent()).setup().get();
        web = page.findViewById(R.id.earlyRedeemWebView);
        // A 500 on the main frame marks the load as failed: after progress 100 the layout stays
        // INVISIBLE (not GONE) and the error toast is shown.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(true),
                new WebResourceResponse("text/html", "utf-8", 500, "Erro", null, null));
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.INVISIBLE, shown(page, R.id.earlyRedeemLinearLayout));
        assertEquals("Não foi possível abrir a página.", ShadowToast.getTextOfLatestToast());

        ((WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).cancel();
        // cancel() sets RESULT_OK and finishes the page, even after a failed load.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }
}
