/*
 * Robolectric tests that open MainActivity on the store tab for a freshly signed-in test user and
 * read the product rows by their name text. They also count finished cloud-function calls with a
 * listener on the application's request queue. storeList, names, row and openProduct all read the
 * StoreFragment view that openStore waits for, so openStore comes first. Rows are found by
 * position among the RecyclerView's laid-out children, and the tall h2000dp qualifier gives every
 * row room on screen. The helpers are public static so AddCodeTest can reuse them.
 */
package com.nordedex.curio.activities;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;
import com.nordedex.curio.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.nordedex.curio.activities.ProductTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store tab, and FeedbackActivity 5 for a product tapped without a user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StoreTest {

    /** MainActivity opened on the store as LoginActivity opens it, for a new signed-in user (the last one logged out). */
    public static MainActivity openStore(int points, boolean verified, boolean premium) throws Exception {
        // The isPremium flag is merged into the user's document, so the points and verified state
        // written by signedInUser are kept.
        String id = Fixtures.signedInUser(points, verified);
        FirebaseFirestore.getInstance().collection("users").document(id).set(Collections.singletonMap("isPremium", premium), SetOptions.merge());
        // MainActivity's constants live in a Kotlin companion object, so Java reaches them through
        // Companion getters.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.Companion.getFRAGMENT_PARAM(), MainActivity.Companion.getSTORE_FRAGMENT_PARAM());
        // setup() runs create, start, post-create, resume and visible, so the fragment view exists
        // when it returns; products arrive later, hence the wait below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // storeList is checked for null first because the fragment or its view may not exist yet;
        // the wait ends once at least one row is laid out.
        Fixtures.waitFor(() -> storeList(main) != null && storeList(main).getChildCount() > 0);
        // Clears intents queued during startup, so a caller's getNextStartedActivity only sees
        // what its own actions start.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    public static RecyclerView storeList(MainActivity main) {
        // Returns null while no fragment with this tag is added or its view is gone, and callers
        // treat that as not ready.
        StoreFragment store = (StoreFragment) main.getSupportFragmentManager().findFragmentByTag("StoreFragment");
        return store == null || store.getView() == null ? null : (RecyclerView) store.getView().findViewById(R.id.productsList);
    }

    public static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads only laid-out child views in screen order, not the adapter's data, so a row that
        // is not laid out is absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.prize_name_text)).getText().toString());
        }
        return names;
    }

    public static View row(RecyclerView list, String name) {
        // For a name not on screen indexOf gives -1 and getChildAt(-1) returns null, so the
        // caller's click then throws a NullPointerException.
        return list.getChildAt(names(list).indexOf(name));
    }

    /** The product's screen, opened by a tap on its store row. */
    public static ProductActivity openProduct(MainActivity main, String name) {
        // The tap only queues the ProductActivity intent, so the product screen is built from that
        // intent here.
        row(storeList(main), name).performClick();
        return Robolectric.buildActivity(ProductActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Compared verbatim with the toast the app shows when the functions endpoint can't be reached.
     */
    private static final String NO_CONNECTION = "Sem conexão com a internet. Verifique sua conexão e tente novamente.";

    /** What a pull does: calls the layout's refresh listener. */
    private static void refresh(SwipeRefreshLayout pull) throws Exception {
        // Reads the support library's private mListener and calls it directly, with no animation
        // and no setRefreshing, so a test that checks the spinner stops must switch it on first.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
    }

    /** Counts the finished requests to this cloud function. */
    public static AtomicInteger requests(String function) {
        // The listener stays on the shared queue for good, so each call adds one more counter, and
        // it counts only requests that finish after this call and whose URL ends in /function.
        AtomicInteger count = new AtomicInteger();
        CurioApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().endsWith("/" + function)) {
                count.incrementAndGet();
            }
        });
        return count;
    }

    @Test
    public void storeListsProductsAndBalanceFromOneRequestAndOpensAProduct() throws Exception {
        // Registered before the store opens, so the first product load is counted.
        AtomicInteger requests = requests("getProducts");
        MainActivity main = openStore(120, true, false);
        assertEquals(Arrays.asList("Vale-compras R$ 10", "Fone de ouvido", "Ingresso de cinema", "Camiseta Curió"), names(storeList(main)));
        assertEquals("120", text(main, R.id.user_points_text));
        // The four products are also cached on the application, and the next test relies on that
        // cache to skip the request.
        assertEquals(4, CurioApplication.getInstance().getProducts().size());
        // A single getProducts call fed both the list and the balance.
        assertEquals(1, requests.get());

        assertEquals("Fone de ouvido", text(openProduct(main, "Fone de ouvido"), R.id.prize_name_text));
    }

    @Test
    public void cacheServesStorePullReplacesItShortcutOpensOffersNoUserGetsSignUp() throws Exception {
        AtomicInteger requests = requests("getProducts");
        // One placeholder product is seeded into the application cache before the store opens.
        Product stale = new Product();
        stale.name = "Prêmio antigo";
        CurioApplication.getInstance().setProducts(new ArrayList<>(Collections.singletonList(stale)));
        MainActivity main = openStore(0, false, false);
        assertEquals(Collections.singletonList("Prêmio antigo"), names(storeList(main)));
        // Zero requests shows the cached list was drawn without a fetch.
        assertEquals(0, requests.get());

        // A pull ignores the cache: it fetches and replaces both the list and the cache with the
        // backend's four products.
        refresh(main.findViewById(R.id.swipeRefreshLayout));
        Fixtures.waitFor(() -> storeList(main).getChildCount() == 4 && CurioApplication.getInstance().getProducts().size() == 4);

        // Signed out after the store has loaded, so tapping a product leads to FeedbackActivity
        // instead of the product screen.
        Fixtures.signOut();
        row(storeList(main), "Camiseta Curió").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The same intent builds two FeedbackActivity instances below, one for each button.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        assertEquals("Quer concorrer \na estes prêmios?", text(feedback, R.id.title_message_text));
        feedback.findViewById(R.id.first_button).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());
        assertTrue(feedback.isFinishing());
        // The LoginActivity start is read from main's shadow, which sees the intent started by
        // this second feedback screen.
        Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get().findViewById(R.id.second_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.shortcutSpecialOffersImageView).performClick();
        // waitFor polls until the fragment tagged SpecialOffersFragment has been added.
        Fixtures.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SpecialOffersFragment") != null);
    }

    /** Functions unreachable: the pull stops and the store's loading closes, each with the error. */
    @Test
    public void networkFailureStopsThePullAndTheLoading() throws Exception {
        MainActivity main = openStore(0, true, false);
        // The current functions URL is saved so that finally can restore it.
        String url = System.getProperty("curio.functions.url");
        // Nothing listens at this address, so each functions call fails on connect.
        System.setProperty("curio.functions.url", "http://127.0.0.1:1");
        try {
            SwipeRefreshLayout pull = main.findViewById(R.id.swipeRefreshLayout);
            // Set by hand because refresh() only calls the listener; the failure path must then
            // switch the spinner off.
            pull.setRefreshing(true);
            refresh(pull);
            Fixtures.waitFor(() -> !pull.isRefreshing());
            assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());

            ShadowToast.reset();
            // Clearing the cache makes prepareForStore fetch again, which fails with the same
            // toast and must close its loading dialog.
            CurioApplication.getInstance().setProducts(null);
            main.prepareForStore();
            Fixtures.waitFor(() -> NO_CONNECTION.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restored even when an assertion fails, so later tests don't keep the unreachable
            // address.
            System.setProperty("curio.functions.url", url);
        }
    }
}
