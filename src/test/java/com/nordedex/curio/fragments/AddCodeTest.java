/*
 * Robolectric tests for the promo-code form reached from the store's special-offers shortcut,
 * reusing StoreTest's openStore and requests helpers. A verified user's code adds its points once
 * and shows a success dialog, and the same code in another case is refused. An empty field sends
 * no request, an unknown code is refused, and an unverified user gets the SMS-validation alert.
 * Results are read from toasts, the latest alert dialog, the in-memory user and the user's
 * document.
 */
package com.nordedex.curio.fragments;

import android.widget.EditText;

import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static com.nordedex.curio.activities.StoreTest.openStore;
import static com.nordedex.curio.activities.StoreTest.requests;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A promo code added from the special offers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AddCodeTest {

    /** The store's special-offers shortcut, then the offer's row. */
    static MainActivity openOffer(MainActivity main, int row) throws Exception {
        main.findViewById(R.id.shortcutSpecialOffersImageView).performClick();
        // Polls until the view with the given id exists in the offers screen.
        Fixtures.waitFor(() -> main.findViewById(row) != null);
        main.findViewById(row).performClick();
        // Runs the click's queued main-looper work so the form is in place before the caller
        // types.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static void send(MainActivity main, String code) {
        ((EditText) main.findViewById(R.id.codeEditText)).setText(code);
        main.findViewById(R.id.addCodeButton).performClick();
    }

    private static void waitForToast(String text) throws Exception {
        Fixtures.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void codeAddsItsPointsOnceAndShowsTheSuccessDialog() throws Exception {
        MainActivity main = openOffer(openStore(10, true, false), R.id.addCodeLinearLayout);
        String id = CurioApplication.getInstance().getCurrentUser().getId();
        // This code adds 100 points: 10 becomes 110 in memory and in the document.
        send(main, "bemvindo");
        Fixtures.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Sucesso!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(110, CurioApplication.getInstance().getCurrentUser().getPoints());
        assertEquals(110L, Fixtures.userDoc(id).get("points"));

        // The same code in upper case is refused as already used, and the balance stays at 110.
        send(main, "BEMVINDO");
        waitForToast("Você já usou este código.");
        assertEquals(110L, Fixtures.userDoc(id).get("points"));
    }

    @Test
    public void emptyFieldSendsNothingUnknownCodeIsRefusedAndUnverifiedUserGetsTheSmsAlert() throws Exception {
        MainActivity main = openOffer(openStore(10, true, false), R.id.addCodeLinearLayout);
        // Registered after opening, so only calls made by the sends below are counted.
        AtomicInteger sent = requests("validateCode");
        send(main, "");
        send(main, "nada");
        waitForToast("Código inválido.");
        // Two sends and one request: the empty field sent nothing.
        assertEquals(1, sent.get());

        // A fresh store for an unverified user, whose attempt ends in the SMS alert.
        send(openOffer(openStore(10, false, false), R.id.addCodeLinearLayout), "BEMVINDO");
        assertEquals("Para continuar, valide o seu celular por SMS.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
