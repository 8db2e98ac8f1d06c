/*
 * Opens store products and exercises redeem: the confirm dialog, the points charged in Firestore,
 * and the FeedbackActivity screens that follow. Each test starts from StoreTest.openStore with a
 * point count, and the balance afterwards is read back from the user's document. text, shown and
 * confirm are shared with MyProductsTest.
 */
package com.nordedex.curio.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static com.nordedex.curio.activities.StoreTest.openProduct;
import static com.nordedex.curio.activities.StoreTest.openStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A product's screen and its redeem, with FeedbackActivity 0 and 8. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ProductTest {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Taps the button and confirms the support alert it opens; returns the alert's message. */
    static String confirm(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Takes the latest support-library dialog, reads its message, confirms and idles, so the
        // redeem has started before the caller waits for it.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return message;
    }

    @Test
    public void confirmedRedeemChargesPointsAndPurchaseScreenLeadsToMyPrizes() throws Exception {
        MainActivity main = openStore(120, true, false);
        String id = CurioApplication.getInstance().getCurrentUser().getId();
        ProductActivity product = openProduct(main, "Vale-compras R$ 10");
        assertEquals("Curiós: 100", text(product, R.id.product_points_text));

        // Confirming charges the 100 shown: 120 − 100 = 20 left, stored as a Long.
        assertEquals("Deseja gastar 100 curió(s) para resgatar esse prêmio?", confirm(product, R.id.redeem_button));
        Fixtures.waitFor(product::isFinishing);
        assertEquals(20L, Fixtures.userDoc(id).get("points"));

        // The finished product screen started a feedback activity, which is built from that intent
        // to check its message.
        Intent purchased = shadowOf(product).getNextStartedActivity();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, purchased).setup().get();
        assertEquals("Você resgatou Vale-compras R$ 10! O voucher de Vale-compras R$ 10 está em Meus Prêmios.",
                text(feedback, R.id.description_message_text));
        feedback.findViewById(R.id.first_button).performClick();
        Intent myPrizes = shadowOf(feedback).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), myPrizes.getComponent().getClassName());
        // first_button returns to main on the my-shopping fragment.
        assertEquals(MainActivity.Companion.getMY_SHOPPING_FRAGMENT_PARAM(), myPrizes.getIntExtra("FRAGMENT_PARAM", -1));
    }

    @Test
    public void premiumUserPaysPremiumPriceAndIsOfferedWhatTheirListAffords() throws Exception {
        MainActivity main = openStore(210, true, true);
        String id = CurioApplication.getInstance().getCurrentUser().getId();
        // 200 of the premium list is affordable; the base list's lowest, 250, would not be.
        ProductActivity headphones = openProduct(main, "Fone de ouvido");
        assertEquals(View.VISIBLE, shown(headphones, R.id.redeemExtra));
        // For the premium user, the cinema ticket shows its points container.
        assertEquals(View.VISIBLE, shown(openProduct(main, "Ingresso de cinema"), R.id.product_points_container));

        ProductActivity voucher = openProduct(main, "Vale-compras R$ 10");
        // The premium price of the voucher is 80, so 210 − 80 = 130 remain.
        assertEquals("Deseja gastar 80 curió(s) para resgatar esse prêmio?", confirm(voucher, R.id.redeem_button));
        Fixtures.waitFor(voucher::isFinishing);
        assertEquals(130L, Fixtures.userDoc(id).get("points"));
    }

    @Test
    public void baseUserSeesBasePricesAndIsStoppedUnverifiedOrShortOfPoints() throws Exception {
        MainActivity main = openStore(240, false, false);
        ProductActivity cinema = openProduct(main, "Ingresso de cinema");
        // For a user without premium, the cinema ticket hides its points container.
        assertEquals(View.GONE, shown(cinema, R.id.product_points_container));
        // The base list's 250 is out of reach and its 0 never counts (the premium list's 200 would).
        assertEquals(View.GONE, shown(openProduct(main, "Fone de ouvido"), R.id.redeemExtra));
        ProductActivity shirt = openProduct(main, "Camiseta Curió");
        // The shirt is within reach of 240 points, so redeemExtra shows.
        assertEquals(View.VISIBLE, shown(shirt, R.id.redeemExtra));

        // This user is unverified, so redeem opens a platform AlertDialog asking for SMS
        // validation; confirming starts main with the phone-validate action.
        shirt.findViewById(R.id.redeem).performClick();
        android.app.AlertDialog sms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Para continuar, valide o seu celular por SMS.", shadowOf(sms).getMessage().toString());
        sms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivity.Companion.getPROFILE_FRAGMENT_PHONE_VALIDATE_ACTION(),
                shadowOf(shirt).getNextStartedActivity().getIntExtra("FRAGMENT_ACTION", -1));

        // With 10 points, redeem goes straight to the insufficient-points feedback, whose first
        // button only closes it.
        ProductActivity poor = openProduct(openStore(10, true, false), "Camiseta Curió");
        poor.findViewById(R.id.redeem_button).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(poor).getNextStartedActivity()).setup().get();
        assertEquals("Pontos insuficientes!", text(feedback, R.id.title_message_text));
        feedback.findViewById(R.id.first_button).performClick();
        assertTrue(feedback.isFinishing());
    }
}
