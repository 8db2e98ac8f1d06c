/*
 * Checks the my-prizes list and the voucher shown when an owned product is opened, from purchases
 * written straight to Firestore. Each test opens the store through StoreTest.openStore, writes
 * purchases with purchase, then opens my prizes from the profile tab. Rows are found by product
 * name, and ProductActivity is built from the intent main started. The h2000dp qualifier gives the
 * list a tall screen.
 */
package com.nordedex.curio.activities;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.nordedex.curio.activities.ProductTest.shown;
import static com.nordedex.curio.activities.ProductTest.text;
import static com.nordedex.curio.activities.StoreTest.openStore;
import static com.nordedex.curio.activities.StoreTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My prizes and the voucher of an owned product. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MyProductsTest {
    /**
     * Milliseconds in one day, used to set expiry and validation times relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Incremented before each use, so createdOn values run 1, 2, 3… in the order the test writes
     * purchases.
     */
    private int purchases;

    /** A purchase of the signed-in user, as the functions replacement records it. */
    private void purchase(String productId, String voucher, long expiresOn, Long validatedOn, boolean refund) {
        // Map.of builds an immutable map, so it is copied into a HashMap; the validation time is
        // added only when one is given.
        Map<String, Object> purchase = new HashMap<>(Map.of("userId", CurioApplication.getInstance().getCurrentUser().getId(),
                "productId", productId, "voucher", voucher, "voucherExpiresOn", new Timestamp(new Date(expiresOn)),
                "refund", refund, "createdOn", new Timestamp(new Date(++purchases))));
        if (validatedOn != null) {
            purchase.put("voucherValidatedOn", new Timestamp(new Date(validatedOn)));
        }
        // document() creates a new random id, so purchases never overwrite each other.
        FirebaseFirestore.getInstance().collection("purchases").document().set(purchase);
    }

    /** Profile tab, then its my-prizes row. */
    private static View openMyPrizes(MainActivity main) throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_profile);
        // Waits for the profile's my-prizes row before clicking it, then for the empty-state text,
        // which shows the my-products view has been inflated.
        Fixtures.waitFor(() -> main.findViewById(R.id.startLinearLayout) != null);
        main.findViewById(R.id.startLinearLayout).performClick();
        Fixtures.waitFor(() -> main.findViewById(R.id.no_products_text) != null);
        return main.getSupportFragmentManager().findFragmentByTag("MyProductsFragment").getView();
    }

    /**
     * Waits for rows, clicks the one showing the name and builds ProductActivity from the intent
     * main started.
     */
    private static ProductActivity openOwned(MainActivity main, RecyclerView list, String name) throws Exception {
        Fixtures.waitFor(() -> list.getChildCount() > 0);
        row(list, name).performClick();
        return Robolectric.buildActivity(ProductActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void myPrizesListsThePurchaseAndShowsItsValidVoucher() throws Exception {
        MainActivity main = openStore(0, true, false);
        // A 12-digit voucher expiring in 30 days and never validated, bought as p4, which the list
        // shows as Camiseta Curió.
        purchase("p4", "123456789012", System.currentTimeMillis() + 30 * DAY, null, false);
        RecyclerView list = openMyPrizes(main).findViewById(R.id.productsList);

        ProductActivity owned = openOwned(main, list, "Camiseta Curió");
        assertEquals(View.VISIBLE, shown(owned, R.id.product_voucher_container));
        assertEquals("123456789012", text(owned, R.id.voucherNumberTextView));
        assertNotNull(((ImageView) owned.findViewById(R.id.barcodeVoucherImageView)).getDrawable());
        assertTrue(text(owned, R.id.feedbackDateTextView).startsWith("Voucher Expira em: "));
    }

    @Test
    public void vouchersShowUsedExpiredAndRefundedStatesAndAnUnencodableOneToasts() throws Exception {
        MainActivity main = openStore(0, true, false);
        long now = System.currentTimeMillis();
        // Four cases: validated a day ago, expired yesterday, refunded, and a voucher made of
        // letters and a dash.
        purchase("p1", "111111111111", now + DAY, now - DAY, false);
        purchase("p2", "222222222222", now - DAY, null, false);
        purchase("p3", "333333333333", now + DAY, null, true);
        purchase("p4", "VOUCHER-4", now + DAY, null, false);
        RecyclerView list = openMyPrizes(main).findViewById(R.id.productsList);

        ProductActivity used = openOwned(main, list, "Vale-compras R$ 10");
        assertEquals(View.VISIBLE, shown(used, R.id.validatedVoucherImageView));
        assertTrue(text(used, R.id.feedbackDateTextView).startsWith("Voucher Utilizado em: "));
        // The expired and the refunded purchase both show the invalid icon and the expired text,
        // with no barcode.
        for (String name : new String[]{"Fone de ouvido", "Ingresso de cinema"}) {
            ProductActivity invalid = openOwned(main, list, name);
            assertEquals(View.VISIBLE, shown(invalid, R.id.invalidVoucherImageView));
            assertEquals(View.GONE, shown(invalid, R.id.barcodeVoucherImageView));
            assertTrue(text(invalid, R.id.feedbackDateTextView).startsWith("Voucher Expirado em: "));
        }
        // The voucher with letters can't be encoded as a barcode, so opening it shows only a
        // toast.
        openOwned(main, list, "Camiseta Curió");
        assertEquals("Não foi possível gerar o código de barras do voucher.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPrizesShowTheHintAndAButtonToTheStore() throws Exception {
        MainActivity main = openStore(0, true, false);
        View mine = openMyPrizes(main);
        // With no purchases the hint appears once loading ends, hence the wait.
        Fixtures.waitFor(() -> mine.findViewById(R.id.no_products_text).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.get_points_text).getVisibility());
        mine.findViewById(R.id.see_products_button).performClick();
        Fixtures.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("StoreFragment") != null);
    }
}
