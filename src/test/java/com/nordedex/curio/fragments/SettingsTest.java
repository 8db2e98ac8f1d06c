/*
 * Robolectric tests of phone validation, the settings rows, logout and the web-page screens. They
 * rely on statically imported helpers from Fixtures and MainTest to sign in, tap, type, read text
 * and toasts, and run the looper. The validation flow is a fixed order: open the screen, send CPF
 * and phone to get an SMS, then check the code read back from the last SMS. A verified user's
 * fields are read from the user document and from the in-memory user. The page helper checks that
 * each web screen shows its toolbar title, loads its URL and finishes on back.
 */
package com.nordedex.curio.fragments;

import android.app.Activity;
import android.content.*;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.auth.*;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nordedex.curio.*;
import com.nordedex.curio.activities.*;
import com.nordedex.curio.preferences.Preferences;
import com.nordedex.util.CurioApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static com.nordedex.curio.Fixtures.*;
import static com.nordedex.curio.activities.MainTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Phone validation, settings and web pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Opens validation from its menu row and returns the view of the fragment now on top.
     */
    private static View validation(MainActivity main) {
        tap(main, R.id.validationPhoneLinearLayout);
        return top(main).getView();
    }

    /**
     * Fills both fields and taps send; idle runs the work the tap posted, so a toast or a state
     * change can be read right after.
     */
    private static void send(View screen, String cpf, String phone) {
        type(screen.findViewById(R.id.cpf_edit), cpf);
        type(screen.findViewById(R.id.phoneNumberEditText), phone);
        screen.findViewById(R.id.sendCodeToPhoneButton).performClick();
        idle();
    }

    private static void check(View screen, String code) {
        type(screen.findViewById(R.id.receivedCodeEditText), code);
        screen.findViewById(R.id.validationPhoneButton).performClick();
        idle();
    }

    private static String smsCode() {
        // Keeps only the digits of the last SMS text, e.g. "Code: 482913." gives "482913".
        return PhoneAuthProvider.lastSmsMessage().replaceAll("\\D", "");
    }

    /** SMS code and cooldown; a wrong code refused, the right one verifies; the phone is then taken. */
    @Test
    public void smsCodeVerifies() throws Exception {
        String userId = signedInUser(10, false);
        MainActivity main = fromSplash();
        View screen = validation(main);
        // A CPF with valid check digits and a mobile number, so an SMS is sent.
        send(screen, "52998224725", "11987654321");
        assertEquals("Código Enviado!", toast());
        // The send button stays disabled during the cooldown.
        assertFalse(screen.findViewById(R.id.sendCodeToPhoneButton).isEnabled());
        // Two seconds into the cooldown, the countdown label shows the expected prefix.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(screen.findViewById(R.id.smsCoolDown)).startsWith("Aguarde 4"));
        String code = smsCode();
        // Builds a wrong code by setting the sixth digit to 0, or to 1 when it already is 0, e.g.
        // 482913 becomes 482910.
        check(screen, code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        assertEquals("Código inválido", toast());
        check(screen, code);
        assertEquals("Seu celular foi validado.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Map<String, Object> doc = userDoc(userId);
        assertEquals("11987654321", doc.get("phone"));
        // The CPF is stored formatted with dots and a dash, while the phone is stored as typed.
        assertEquals("529.982.247-25", doc.get("cpf"));
        assertEquals(true, doc.get("verified"));
        // The phone auth id equals the uid of the Firebase user now signed in, tying the document
        // to the phone sign-in.
        assertEquals(auth().getCurrentUser().getUid(), doc.get("phoneAuthId"));
        assertTrue(user().getVerified());
        JSONObject[] prizes = new JSONObject[1]; // the server knows the user signed in by phone
        // The answer arrives in a callback, so it is kept in a one-slot array that the lambda can
        // write to.
        new CurioApi(main).getMyPrizes(null, answer -> prizes[0] = answer, null);
        waitFor(() -> prizes[0] != null);
        assertFalse(prizes[0].getBoolean("isError"));
        // Well past the cooldown, sending is possible again and the countdown is hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertTrue(screen.findViewById(R.id.sendCodeToPhoneButton).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.smsCoolDown).getVisibility());

        // A second signed-in user tries the phone the first one already validated.
        signedInUser(10, false);
        View other = validation(fromSplash());
        send(other, "52998224725", "11987654321");
        check(other, smsCode());
        assertEquals("Este Telefone já foi cadastrado por outro usuário", toast());
    }

    /** The next start, in a new process (no user in memory), loads the validated user from the local cache. */
    @Test
    public void nextStartLoadsCachedUser() throws Exception {
        String userId = signedInUser(10, false);
        View screen = validation(fromSplash());
        // Validation itself is the same as above; the point is what remains after it.
        send(screen, "52998224725", "11976543210"); // a phone of its own: phone accounts outlive a test
        check(screen, smsCode());
        // Clearing the in-memory user makes the next start depend on the local cache alone.
        CurioApplication.getInstance().setCurrentUser(null);
        MainActivity main = fromSplash();
        assertEquals("Maria Teste", text(top(main).getView().findViewById(R.id.username_text)));
        // On start, the device's instance-id token is written to the user document as pushToken.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), userDoc(userId).get("pushToken"));
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_store);
        waitFor(() -> top(main) instanceof StoreFragment);
    }

    @Test
    public void badCpfOrPhoneSendsNoSms() throws Exception {
        signedInUser(10, false);
        View screen = validation(fromSplash());
        // This CPF fails the check-digit rule, so no SMS is sent.
        send(screen, "12345678900", "11987654321");
        assertEquals("Digite um cpf válido", toast());
        // A number the screen refuses as neither mobile nor landline.
        send(screen, "52998224725", "1187654321");
        assertEquals("O número digitado não é valido! Por Favor digite um celular ou fixo válido", toast());
    }

    /** The rows open their screens; logout, once confirmed, closes the main screen for the login, also on the next start. */
    @Test
    public void settingsRowsAndLogout() throws Exception {
        signedInUser(20, true);
        MainActivity main = fromSplash();
        ShadowActivity shadow = shadowOf(main);
        // Opens settings first; the rows tapped next are on that screen.
        tap(main, R.id.settingsLinearLayout);
        tap(main, R.id.tutorialLinearLayout);
        assertTrue(shadow.getNextStartedActivity().hasExtra(IntroActivity.FROM_MENU_EU_EXTRA));
        tap(main, R.id.helpAndFeedbackLinearLayout);
        assertEquals("https://www.shop-app.example/f-a-q/", shadow.getNextStartedActivity().getDataString());
        tap(main, R.id.termLinearLayout);
        // The terms row starts WebViewActivity, and page builds it from that very intent to check
        // its title and URL.
        page(WebViewActivity.class, shadow.getNextStartedActivity(), "Termos de Uso", R.id.showInWebView, "https://www.shop-app.example/PrivacyPolicy.html");
        tap(main, R.id.aboutLinearLayout);
        View about = top(main).getView();
        assertEquals("Curió", text(about.findViewById(R.id.about_app_name_text)));
        assertEquals("Versão 2.1.2", text(about.findViewById(R.id.about_version_text)));
        // Back from about returns to settings, which the logout loop below needs.
        tap(main, R.id.back_button);
        assertTrue(top(main) instanceof SettingsFragment);

        // Cancel comes first and must keep the user signed in; the signed-in check runs before
        // both presses, and the confirm press then signs out.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertNotNull(auth().getCurrentUser());
            tap(main, R.id.logoutLinearLayout);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idle();
        }
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // New-task plus clear-task removes the main screen's task, so back cannot return to it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(main.isFinishing());
        assertNull(auth().getCurrentUser());
        // Both the Firebase user and the app's in-memory user are gone.
        assertNull(user());
        // With the intro marked as presented, the splash goes straight to login because no user is
        // signed in.
        Preferences.appIntroMarkedWithPresented(main);
        assertEquals(LoginActivity.class.getName(), next(start(SplashActivity.class, null)));
    }

    /** Each page loads under its toolbar; back closes it. */
    @Test
    public void webPages() {
        page(FaqActivity.class, null, "Ajuda e Feedback", R.id.faq_webview, "https://www.rewards-app.example/f-a-q/");
        page(PrizePolicyActivity.class, null, "Política de Prêmios", R.id.policy_web, "https://www.rewards-site.example/PrizePolicy.html");
        page(PrivacyPolicyActivity.class, null, "Política de Privacidade", R.id.policy_web, "https://www.shop-app.example/PrivacyPolicy.html");
    }

    /**
     * intent may be null for screens that need no extras. Each page is started, checked for its
     * title and last loaded URL, and closed by its back button.
     */
    private static void page(Class<? extends Activity> screen, Intent intent, String title, int webView, String url) {
        Activity page = start(screen, intent);
        assertEquals(title, text(page.findViewById(R.id.toolbar_title)));
        assertEquals(url, shadowOf((WebView) page.findViewById(webView)).getLastLoadedUrl());
        page.findViewById(R.id.back_button).performClick();
        assertTrue(page.isFinishing());
    }
}
