/*
 * Covers the app's entry path: the splash screen's permission request and set-up, routing to
 * intro, login or main, and the intro, login, sign-up and forgot-password screens. Each test first
 * calls Fixtures' services or signedInUser, so it starts from a known sign-in state with the
 * functions replacement running. The splash asks for fine location; after it is granted and Play
 * services reports a connection, it registers location updates, creates the notification channel,
 * reads remote config and starts the ad SDKs before routing. The start, next, idle, type, text,
 * toast, user, users and auth helpers come from MainTest. Asynchronous answers are awaited with
 * waitFor on the main looper.
 */
package com.nordedex.curio.activities;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import com.adcolony.sdk.AdColony;
import com.github.paolorotolo.appintro.R.id;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.*;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.heyzap.sdk.ads.HeyzapAds;
import com.nordedex.curio.*;
import com.nordedex.curio.location.services.LocationUpdatesBroadcastReceiver;
import com.nordedex.curio.preferences.Preferences;
import com.vungle.warren.Vungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;

import static android.content.pm.PackageManager.*;
import static com.nordedex.curio.Fixtures.*;
import static com.nordedex.curio.activities.MainTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start and routing, intro, login and sign up. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The application of the current test, used for permissions, the system services and
     * Preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static SplashActivity splash() {
        // The splash is started without an intent of its own.
        return start(SplashActivity.class, null);
    }

    /** The receiver's PendingIntent, made when the splash asks for location updates. */
    private PendingIntent locationUpdates() {
        // With FLAG_NO_CREATE this returns null unless an equal PendingIntent already exists;
        // equality needs the same request code 0, the same component and the same action, so a
        // non-null result shows the splash registered it.
        return PendingIntent.getBroadcast(app, 0, new Intent(app, LocationUpdatesBroadcastReceiver.class)
                .setAction("com.nordedex.curio.PROCESS_UPDATES"), PendingIntent.FLAG_NO_CREATE);
    }

    /** First run: location asked; once granted, set-up, intro, then login. */
    @Test
    public void firstRun() {
        // Resets the services and sign-in first, so the splash sees a first run.
        services();
        // The recorded ad ids are cleared so the check after set-up proves this run initialized
        // the three SDKs.
        AdColony.configuredAppId = Vungle.initializedAppId = HeyzapAds.startedPublisherId = null;
        SplashActivity splash = splash();
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The permission request is taken off the started-activity queue, so the next checks see
        // only what the splash starts itself.
        shadow.getNextStartedActivity(); // the permission dialog
        // A denial leaves the splash where it is.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity()); // denied: the splash stays
        // The permission is granted in the app as well as in the result passed to the splash.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED});
        // Location updates are requested only after this connection callback.
        splash.onConnected(null); // as Play services reports the connection
        assertNotNull(locationUpdates());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        // The value and the 900-second cache expiration show that the splash read remote config
        // and asked for a fetch.
        assertEquals("212", FirebaseRemoteConfig.getInstance().getString("min_version_code"));
        assertTrue(FirebaseRemoteConfig.fetchCacheExpirations.contains(900L));
        assertTrue(AdColony.configuredAppId != null && Vungle.initializedAppId != null && HeyzapAds.startedPublisherId != null);

        // The intro is started by the splash for its result; feeding that result back lets the
        // splash route to login.
        Intent introIntent = shadow.getNextStartedActivity();
        IntroActivity intro = start(IntroActivity.class, introIntent);
        intro.findViewById(id.skip).performClick();
        shadow.receiveResult(introIntent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        assertEquals(LoginActivity.class.getName(), next(splash));
    }

    /** Signed in: straight to the profile tab, location updates asked for; a later launch writes the new push token. */
    @Test
    public void signedInOpensMain() throws Exception {
        // A signed-in, unverified user with 5 points, created before the splash runs.
        String userId = signedInUser(5, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent main = shadowOf(splash()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(0, main.getIntExtra("FRAGMENT_PARAM", -1));
        // The flags are compared exactly, so any extra flag on this intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
        assertNotNull(locationUpdates());
        // The user is loaded asynchronously; the second launch below needs it in memory.
        waitFor(() -> user() != null);
        // The second launch writes the push token, and idling lets that write finish before the
        // document is read.
        splash();
        idle();
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), userDoc(userId).get("pushToken"));
    }

    /** Seven slides; skip from the menu marks nothing; Done marks it presented: the splash opens login. */
    @Test
    public void introDoneMarksPresented() {
        services();
        // Opened from the menu, skipping returns RESULT_CANCELED and leaves the intro unmarked.
        IntroActivity fromMenu = start(IntroActivity.class, new Intent().putExtra(IntroActivity.FROM_MENU_EU_EXTRA, true));
        fromMenu.findViewById(id.skip).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fromMenu).getResultCode());
        assertFalse(Preferences.appIntroPresented(app));

        IntroActivity intro = start(IntroActivity.class, null);
        assertEquals(7, intro.getPager().getAdapter().getCount());
        // Moving to the last of the seven slides (index 6) brings up Done; idling lets the pager
        // settle first.
        intro.getPager().setCurrentItem(6);
        idle();
        intro.findViewById(id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(Preferences.appIntroPresented(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the intro presented and location granted, the splash goes to login.
        assertEquals(LoginActivity.class.getName(), next(splash()));
    }

    /**
     * Types the credentials and taps enter, idling the main looper once; callers that need the
     * answer wait for it with waitFor.
     */
    private static LoginActivity login(String email, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login.findViewById(R.id.email_edit), email);
        type(login.findViewById(R.id.password_edit), password);
        login.findViewById(R.id.enter_button).performClick();
        idle();
        return login;
    }

    /** Sign-up from the login: name, e-mail, birth digits, password, confirmation; Feminino; sent. */
    private static SignUpActivity signUp(LoginActivity login, String... texts) {
        // texts must hold at least five entries, in the order of fields, or the loop throws.
        login.findViewById(R.id.sign_up_button).performClick();
        SignUpActivity signUp = start(SignUpActivity.class, shadowOf(login).getNextStartedActivity());
        int[] fields = {R.id.name_edit, R.id.email_edit, R.id.birth_date_edit, R.id.password_edit, R.id.confirm_password_edit};
        for (int i = 0; i < fields.length; i++) {
            type(signUp.findViewById(fields[i]), texts[i]);
        }
        ((Spinner) signUp.findViewById(R.id.gender_spinner)).setSelection(1);
        // Idling after choosing index 1 of the gender spinner lets its selection show in the
        // gender field before sending.
        idle();
        signUp.findViewById(R.id.sign_up_button).performClick();
        return signUp;
    }

    private static String email(String userId) {
        // Signs out first, so the login that follows starts with no one signed in, then returns
        // the e-mail stored in the user's document.
        auth().signOut();
        return (String) userDoc(userId).get("email");
    }

    private static boolean dialogUp() {
        // getLatestDialog returns null if no dialog has been shown, so this needs a dialog shown
        // earlier in the test.
        return ShadowDialog.getLatestDialog().isShowing();
    }

    /** Good credentials load the user and open the main screen; the next login is prefilled. */
    @Test
    public void loginOpensMain() throws Exception {
        String userId = signedInUser(70, true);
        String email = email(userId);
        LoginActivity login = login(email, PASSWORD);
        // The login completes asynchronously, so the checks wait for the activity to finish.
        waitFor(login::isFinishing);
        assertEquals(userId, user().getId());
        // A successful login returns 123 and starts the main screen on tab 3.
        assertEquals(123, shadowOf(login).getResultCode());
        assertEquals(3, shadowOf(login).getNextStartedActivity().getIntExtra("FRAGMENT_PARAM", -1));
        // A fresh login screen shows the last e-mail used.
        assertEquals(email, text(start(LoginActivity.class, null).findViewById(R.id.email_edit)));
    }

    /** Account and document made, signed in, main screen; later logins check the password. */
    @Test
    public void signUpThenLogin() throws Exception {
        services();
        // nanoTime makes the address unique, so a repeated run never meets the taken-e-mail
        // refusal.
        String email = "ana." + System.nanoTime() + "@curio.test";
        LoginActivity login = start(LoginActivity.class, null);
        SignUpActivity signUp = signUp(login, "Ana Lima", email, "25121990", "senha1", "senha1");
        // The typed digits 25121990 are shown formatted as 25/12/1990.
        assertEquals("25/12/1990", text(signUp.findViewById(R.id.birth_date_edit)));
        assertEquals("Feminino", text(signUp.findViewById(R.id.gender_et)));
        waitFor(signUp::isFinishing);
        // The new document is found by its e-mail, as its id is generated.
        DocumentSnapshot doc = users().whereEqualTo("email", email).get().getResult().getDocuments().get(0);
        assertEquals(auth().getCurrentUser().getUid(), doc.get("authId"));
        assertEquals("F", doc.get("sex"));
        // The birth date is stored as a Timestamp equal to midnight of 25/12/1990 in the default
        // time zone, as SimpleDateFormat parses it.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("25/12/1990"), ((Timestamp) doc.get("birthDate")).toDate());
        assertEquals(doc.getId(), user().getId());
        // Passing the sign-up's result to the login makes it open the main screen with CLEAR_TASK
        // set.
        shadowOf(login).receiveResult(signUp.getIntent(), shadowOf(signUp).getResultCode(), new Intent());
        assertTrue((shadowOf(login).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        auth().signOut();
        // A wrong password keeps the login open, shows the failure toast, closes the progress
        // dialog and leaves no one signed in.
        assertFalse(login(email, "errada").isFinishing());
        assertEquals("Login Falhou.", toast());
        assertFalse(dialogUp());
        assertNull(auth().getCurrentUser());
        LoginActivity good = login(email, "senha1");
        waitFor(good::isFinishing);
    }

    /** Blank login, mismatched confirmation, unfinished date, taken e-mail: refused, no dialog left up. */
    @Test
    public void refusals() throws Exception {
        // An account with this e-mail exists before the sign-up attempts below.
        String taken = email(signedInUser(0, false));
        // An e-mail of a single space counts as blank.
        LoginActivity login = login(" ", PASSWORD);
        assertEquals("Credenciais incorretas.", toast());
        assertFalse(dialogUp());
        signUp(login, "Ana", "nova@curio.test", "01012000", "senha1", "senha2");
        assertEquals("A senha do campo de confirmação está diferente da senha utilizada", toast());
        // Only four date digits make an incomplete birth date.
        signUp(login, "Ana", "nova@curio.test", "0101", "senha1", "senha1");
        assertEquals("Digite uma data de nascimento válida.", toast());
        assertFalse(dialogUp());
        SignUpActivity duplicate = signUp(login, "Ana", taken, "01012000", "senha1", "senha1");
        // The taken-e-mail answer arrives asynchronously, so the test waits for its toast.
        waitFor(() -> "Este e-mail já está cadastrado.".equals(toast()));
        assertFalse(duplicate.isFinishing() || dialogUp());
        // None of the refused attempts made a users document for the new address.
        assertTrue(users().whereEqualTo("email", "nova@curio.test").get().getResult().isEmpty());
        duplicate.findViewById(R.id.privacy_policy_text).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), next(duplicate));
    }

    /** Forgot password: blank refused, an address gets the reset e-mail. */
    @Test
    public void forgotPassword() throws Exception {
        String email = email(signedInUser(0, false));
        LoginActivity login = start(LoginActivity.class, null);
        // The list of sent reset e-mails outlives each test, so the count is taken before the
        // loop.
        int sent = FirebaseAuth.sentPasswordResetEmails.size();
        // The blank entry comes first and must not send anything; only the real address adds one
        // entry.
        for (String typed : new String[]{"", email}) {
            login.findViewById(R.id.forgot_password_text).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            type(dialog.findViewById(R.id.email_edit_item), typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(typed.isEmpty() ? "Digite o eail para recuperação da senha." : "Email de Redefinição de senha enviado", toast());
        }
        // The only new entry is the one for the typed address.
        assertEquals(email, FirebaseAuth.sentPasswordResetEmails.get(sent));
        assertEquals(sent + 1, FirebaseAuth.sentPasswordResetEmails.size());
    }
}
