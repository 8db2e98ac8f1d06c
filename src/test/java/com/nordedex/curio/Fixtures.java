package com.nordedex.curio;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedex.curio.preferences.Preferences;
import com.nordedex.functions.FunctionsServer;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in services of stubs/ with a fresh signed-in user, and waiting for them. */
public final class Fixtures {
    public static final String PASSWORD = "segredo123";
    private static final AtomicInteger counter = new AtomicInteger();

    private Fixtures() {
    }

    /** Starts the functions replacement and signs out whoever a previous test left signed in. */
    public static void services() {
        FunctionsServer.start();
        signOut();
        // Play services reads the app's version meta-data once per run and keeps it: read it while
        // a test app is live, not from a background thread of an earlier test.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
    }

    /** No one signed in, as after the app's logout: no account, no user in memory or in the local cache. */
    public static void signOut() {
        FirebaseAuth.getInstance().signOut();
        CurioApplication.getInstance().setCurrentUser(null);
        Preferences.deleteUserCacheLocal(RuntimeEnvironment.getApplication());
    }

    /** A new account with its users document, signed in; returns the document's id. */
    public static String signedInUser(int points, boolean verified) throws Exception {
        services();
        String email = "user" + counter.incrementAndGet() + "." + System.nanoTime() + "@curio.test";
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD)
                .getResult().getUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("authId", uid);
        user.put("email", email);
        user.put("name", "Maria Teste");
        user.put("cpf", "52998224725");
        user.put("sex", "F");
        user.put("birthDate", new Timestamp(631152000L, 0));
        user.put("points", points);
        user.put("pushToken", null);
        user.put("imageURL", null);
        user.put("phone", verified ? "11987654321" : "");
        user.put("verified", verified);
        user.put("isPremium", false);
        DocumentReference doc = FirebaseFirestore.getInstance().collection("users").document();
        doc.set(user);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD);
        return doc.getId();
    }

    public static Map<String, Object> userDoc(String id) {
        return FirebaseFirestore.getInstance().collection("users").document(id).get().getResult().getData();
    }

    /** Runs the main looper until the condition holds (answers of the loopback server arrive there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
