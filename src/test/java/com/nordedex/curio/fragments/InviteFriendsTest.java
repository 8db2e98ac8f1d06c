/*
 * Tests of the invite-friends offer reached from the store screen, using openStore from StoreTest
 * and openOffer from AddCodeTest. When a promotionalCodes document carries the current user's id,
 * the offer shows that code and shares it through a chooser together with the user's name. Without
 * such a document the fetch fails and a toast says so.
 */
package com.nordedex.curio.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.nordedex.curio.activities.StoreTest.openStore;
import static com.nordedex.curio.fragments.AddCodeTest.openOffer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The user's own code, shown and shared. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class InviteFriendsTest {

    @Test
    public void theUsersCodeShowsAndIsSharedWithTheirName() throws Exception {
        MainActivity main = openStore(0, true, false);
        // document() makes an auto id, so the screen has to find the code through its userId field
        // and not through the document id.
        FirebaseFirestore.getInstance().collection("promotionalCodes").document()
                .set(Map.of("code", "MARIA10", "points", 10, "userId", CurioApplication.getInstance().getCurrentUser().getId()));
        openOffer(main, R.id.inviteFriendsLinearLayout);
        // The container only becomes visible once the code has been fetched, so its visibility
        // marks the end of the load.
        Fixtures.waitFor(() -> main.findViewById(R.id.containerInviteFriendsLinearLayout).getVisibility() == View.VISIBLE);
        assertEquals("MARIA10", ((TextView) main.findViewById(R.id.codeExclusivePromotionalTextView)).getText().toString());

        main.findViewById(R.id.sharedCodeButton).performClick();
        // Sharing starts a chooser; the title and the actual share intent travel inside it as
        // extras.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("Convidar amigos com", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text holds both the user's name and the code.
        assertEquals("Maria Teste convidou você para o Curió! Use o código MARIA10 no app e ganhe Curiós.",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aUserWithoutACodeGetsTheToast() throws Exception {
        // No code document exists for this user, so only the failure toast can end the wait.
        openOffer(openStore(0, true, false), R.id.inviteFriendsLinearLayout);
        Fixtures.waitFor(() -> "Não foi possível buscar o seu código exclusivo.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
