/*
 * Drives MainActivity and EditProfileActivity under Robolectric from the splash screen onward, and
 * supplies static helpers that the other account tests reuse. fromSplash grants location, launches
 * SplashActivity, waits until the application holds a current user and then starts MainActivity
 * from the intent the splash fired. start builds each screen through setup and drains the main
 * looper, so posted work has run before any assertion. Tests drive screens with tap, type and the
 * bottom navigation, then read the outcome from views, toasts, started intents and the users
 * collection. The edit tests share the userId field that edit sets, so edit must run before
 * anything reads it.
 */
package com.nordedex.curio.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.*;
import com.nordedex.curio.*;
import com.nordedex.curio.fragments.*;
import com.nordedex.curio.model.User;
import com.nordedex.functions.FunctionsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.imageio.ImageIO;

import static com.nordedex.curio.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Main tabs, profile and edit profile; helpers for the account tests. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** The MainActivity the launcher opens for Fixtures' signed-in user. */
    public static MainActivity fromSplash() throws Exception {
        // Granted before the splash starts, so the splash finds the location permission already
        // held by the shadow application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = start(SplashActivity.class, null);
        // Polls until CurioApplication holds a current user; the splash's next started intent is
        // read only after that point.
        waitFor(() -> user() != null);
        // Main is built from the intent the splash started, so it receives exactly the extras the
        // splash set.
        return start(MainActivity.class, shadowOf(splash).getNextStartedActivity());
    }

    /**
     * Builds the activity through Robolectric's full setup and then idles, so fragment
     * transactions and callbacks posted during creation have run before the caller asserts.
     */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Whatever fragment currently fills fragment_frame; tests use it to tell which screen a tab
     * switch or back press left on top.
     */
    public static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    /**
     * Looks the id up only inside the top fragment's view; if the id is not there, findViewById
     * returns null and performClick throws, failing the test.
     */
    public static void tap(MainActivity main, int id) {
        top(main).getView().findViewById(id).performClick();
        idle();
    }

    /**
     * Runs the tasks already queued on the paused main looper, so clicks and fragment transactions
     * take effect before the next line.
     */
    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static String text(TextView view) {
        return view.getText().toString();
    }

    public static void type(TextView view, String text) {
        view.setText(text);
    }

    public static User user() {
        return CurioApplication.getInstance().getCurrentUser();
    }

    public static FirebaseAuth auth() {
        return FirebaseAuth.getInstance();
    }

    public static CollectionReference users() {
        return FirebaseFirestore.getInstance().collection("users");
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call sees the following
     * started activity; it throws if none was started.
     */
    public static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Merge-writes one field and leaves the rest of the user's document as it was; tests call it
     * before fromSplash so the loaded user already carries the value.
     */
    private static void setField(String userId, String field, Object value) {
        users().document(userId).set(Collections.singletonMap(field, value), SetOptions.merge());
    }

    /** Opens on the profile tab, welcome once; a stack per tab; back pops, at a root a second back exits. */
    @Test
    public void tabsKeepTheirStacks() throws Exception {
        signedInUser(120, true);
        MainActivity main = fromSplash();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // Menu index 1 is the profile tab; the later checks pair index 0 with online ads and index
        // 2 with the store.
        assertTrue(tabs.getMenu().getItem(1).isChecked());
        // Main started a welcome intent carrying FEEDBACK_PARAM 6; the default of -1 makes a
        // missing extra fail, and reading the intent here takes it off the queue.
        assertEquals(6, shadowOf(main).getNextStartedActivity().getIntExtra("FEEDBACK_PARAM", -1));
        // Pushes settings onto the profile tab's stack, so coming back to that tab later must
        // restore settings rather than the tab's root.
        tap(main, R.id.settingsLinearLayout);
        tabs.setSelectedItemId(R.id.action_ads_online);
        idle();
        assertTrue(top(main) instanceof AdsOnlineFragment && tabs.getMenu().getItem(0).isChecked());
        CurioApplication.getInstance().setProducts(new ArrayList<>()); // cached: no request
        tabs.setSelectedItemId(R.id.action_store);
        // The store fragment arrives asynchronously, so this polls instead of relying on one idle.
        waitFor(() -> top(main) instanceof StoreFragment && tabs.getMenu().getItem(2).isChecked());
        assertFalse(main.stackCurrentTabIsEmpty());
        tabs.setSelectedItemId(R.id.action_profile);
        // Settings is on top again after the round trip through two other tabs, which shows each
        // tab keeps its own stack.
        waitFor(() -> top(main) instanceof SettingsFragment);
        // The first back pops settings and leaves the profile root.
        main.onBackPressed();
        idle();
        assertTrue(top(main) instanceof ProfileFragment);
        // At a tab root, the first back only shows the exit toast and leaves the activity running;
        // the second back finishes it.
        main.onBackPressed();
        assertEquals(main.getString(R.string.MSG_BACKPRESS_CURIO), toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // A second MainActivity for the same user starts nothing, so the welcome appears only
        // once.
        assertNull(shadowOf(start(MainActivity.class, null)).getNextStartedActivity());
    }

    /** FRAGMENT_PARAM picks the first screen; FRAGMENT_ACTION adds phone validation. */
    @Test
    public void fragmentParamRoutes() throws Exception {
        signedInUser(50, false);
        // fromSplash here only loads the user and serves as the context for the intent;
        // FRAGMENT_PARAM 0 with FRAGMENT_ACTION 0 puts phone validation over the profile, which
        // one back removes.
        Intent intent = new Intent(fromSplash(), MainActivity.class).putExtra("FRAGMENT_PARAM", 0).putExtra("FRAGMENT_ACTION", 0);
        MainActivity main = start(MainActivity.class, intent);
        assertTrue(top(main) instanceof ValidationPhoneFragment);
        main.onBackPressed();
        idle();
        assertTrue(top(main) instanceof ProfileFragment);
        // The same intent is reused with FRAGMENT_ACTION still 0: 1 opens my products and 4 online
        // ads, while 3 opens the store, which loads asynchronously and is therefore polled.
        assertTrue(top(start(MainActivity.class, intent.putExtra("FRAGMENT_PARAM", 1))) instanceof MyProductsFragment);
        assertTrue(top(start(MainActivity.class, intent.putExtra("FRAGMENT_PARAM", 4))) instanceof AdsOnlineFragment);
        MainActivity store = start(MainActivity.class, intent.putExtra("FRAGMENT_PARAM", 3));
        waitFor(() -> top(store) instanceof StoreFragment);
    }

    /** The user, photo, go-premium; rows open their screens (the others in their own tests). */
    @Test
    public void profile() throws Exception {
        String userId = signedInUser(150, false);
        // FunctionsServer.start() gives the local server's base URL, so the profile photo points
        // at an image that can actually be downloaded.
        setField(userId, "imageURL", FunctionsServer.start() + "/images/ad_image.png");
        MainActivity main = fromSplash();
        View profile = top(main).getView();
        // ids and shown are parallel arrays, each view checked against the value at the same
        // index; for example, user_points_profile_text must read "150 CURIÓS" for the 150 passed
        // to signedInUser, and the e-mail is taken from the stored document.
        int[] ids = {R.id.username_text, R.id.email_text, R.id.user_points_profile_text, R.id.cpf_text, R.id.birth_date_text, R.id.gender_text};
        Object[] shown = {"Maria Teste", userDoc(userId).get("email"), "150 CURIÓS", "52998224725",
                new SimpleDateFormat("dd/MM/yyyy").format(new Date(631152000000L)), "Feminino"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(profile.findViewById(ids[i])));
        }
        ImageView photo = profile.findViewById(R.id.user_image);
        // The photo arrives in the background; this polls until the ImageView holds a
        // BitmapDrawable.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        // For this user the premium badge is hidden and go-premium leads to GoPremiumActivity.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_premium_image).getVisibility());
        tap(main, R.id.gopremium_profile_button);
        assertEquals(GoPremiumActivity.class.getName(), next(main));
        tap(main, R.id.startLinearLayout);
        assertTrue(top(main) instanceof MyProductsFragment);
        // Back returns to the profile so that its special-offers row can be tapped.
        main.onBackPressed();
        idle();
        tap(main, R.id.specialOffersLinearLayout);
        assertTrue(top(main) instanceof SpecialOffersFragment);
    }

    /**
     * Setting isPremium before the splash loads the user shows the premium badge and hides the
     * go-premium button.
     */
    @Test
    public void premiumBadge() throws Exception {
        setField(signedInUser(10, true), "isPremium", true);
        View profile = top(fromSplash()).getView();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_premium_image).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.gopremium_profile_button).getVisibility());
    }

    /**
     * Id of the user created by edit; JUnit makes a new instance for each test method, so it never
     * carries over between tests.
     */
    private String userId;

    /**
     * Creates a user, opens main, taps edit on the profile and starts EditProfileActivity from the
     * intent main started for a result, passed through delivered so the extras arrive as a copy.
     */
    private EditProfileActivity edit(boolean verified) throws Exception {
        userId = signedInUser(30, verified);
        MainActivity main = fromSplash();
        tap(main, R.id.edit_text);
        return start(EditProfileActivity.class, delivered(shadowOf(main).getNextStartedActivityForResult().intent));
    }

    /** The intent as the started activity gets it on a device: a copy, through a Parcel. */
    private static Intent delivered(Intent intent) {
        // Writing the intent to a Parcel and reading it back serialises its Parcelable extras, so
        // the edit screen gets a new User rather than the object main holds.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Without User's class loader, the copied extras could not unparcel the User when the
        // screen reads them.
        copy.setExtrasClassLoader(User.class.getClassLoader());
        return copy;
    }

    /**
     * Returns the latest toast, which for checks that fail at once is the validation message;
     * successful saves ignore it and wait for the screen to finish.
     */
    private static String save(EditProfileActivity edit) {
        edit.findViewById(R.id.save_button).performClick();
        return toast();
    }

    /** The form shows the user; a new name, e-mail and password are saved, and the next edit starts from them. */
    @Test
    public void editSaves() throws Exception {
        EditProfileActivity edit = edit(true);
        // The form shows the CPF and phone with punctuation, while the document keeps the phone as
        // bare digits, as the check after saving shows.
        assertEquals("529.982.247-25", text(edit.findViewById(R.id.cpf_edit)));
        assertEquals("(11) 98765-4321", text(edit.findViewById(R.id.phone_number)));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.gender_spinner)).getSelectedItemPosition());
        type(edit.findViewById(R.id.name_edit), "Maria Souza");
        type(edit.findViewById(R.id.email_edit), "maria.souza@curio.test");
        type(edit.findViewById(R.id.password_edit), "nova12");
        type(edit.findViewById(R.id.confirm_password_edit), "nova12");
        save(edit);
        // Saving is asynchronous, so this polls until the screen finishes and then expects
        // RESULT_OK.
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Maria Souza", userDoc(userId).get("name"));
        assertEquals("11987654321", userDoc(userId).get("phone"));
        // Sign-in with the new e-mail and password succeeds only if the account credentials
        // changed as well; the test expects that Task to be complete already when isSuccessful is
        // read.
        assertTrue(auth().signInWithEmailAndPassword("maria.souza@curio.test", "nova12").isSuccessful());

        // A fresh main on the profile shows the saved e-mail; the second edit changes only the
        // name, and the stored e-mail must stay as saved.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("FRAGMENT_PARAM", 0));
        assertEquals("maria.souza@curio.test", text(top(main).getView().findViewById(R.id.email_text)));
        tap(main, R.id.edit_text);
        edit = start(EditProfileActivity.class, delivered(shadowOf(main).getNextStartedActivityForResult().intent));
        type(edit.findViewById(R.id.name_edit), "Maria Lima");
        save(edit);
        waitFor(edit::isFinishing);
        assertEquals("maria.souza@curio.test", userDoc(userId).get("email"));
    }

    /** Asks for the photo from the gallery (1) or the camera (0); returns the intent that asked. */
    private static Intent choosePhoto(EditProfileActivity edit, int item) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.photo_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // The intent the chosen option started, which the caller answers through receiveResult.
        return shadowOf(edit).getNextStartedActivity();
    }

    /** Mismatched password, empty name, short phone, a photo that can't be read: no save. */
    @Test
    public void editChecks() throws Exception {
        // Each failing save returns its toast and writes nothing; every field is corrected before
        // the next rule is triggered, so each toast belongs to a single rule.
        EditProfileActivity edit = edit(false);
        // Only the password is typed, so the empty confirmation does not match it.
        type(edit.findViewById(R.id.password_edit), "nova12");
        assertEquals("A senha do campo de confirmação está diferente da senha utilizada", save(edit));
        type(edit.findViewById(R.id.password_edit), "");
        type(edit.findViewById(R.id.name_edit), "");
        assertEquals(edit.getString(R.string.VALIDATE_NAME_MESSAGE), save(edit));
        type(edit.findViewById(R.id.name_edit), "Maria");
        // Ten digits with the area code are rejected; the eleven that follow pass.
        type(edit.findViewById(R.id.phone_number), "1198765432");
        assertEquals(edit.getString(R.string.VALIDATE_PHONE_MESSAGE), save(edit));
        type(edit.findViewById(R.id.phone_number), "11987654321");
        // A file URI in the cache dir that is never created, so the photo can't be read when
        // saving.
        Uri gone = Uri.fromFile(new File(edit.getCacheDir(), "apagada.png"));
        shadowOf(edit).receiveResult(choosePhoto(edit, 1), Activity.RESULT_OK, new Intent().setData(gone));
        assertEquals("Não foi possível salvar o perfil.", save(edit));
        // After the failed save no dialog is left showing, the screen stays open, and the stored
        // name is unchanged.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertFalse(edit.isFinishing());
        assertEquals("Maria Teste", userDoc(userId).get("name"));
    }

    /** Gallery, then camera photo: shown at 240x240; a cancelled camera keeps it; it is uploaded on save. */
    @Test
    public void editPhoto() throws Exception {
        EditProfileActivity edit = edit(false);
        File pictures = edit.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File picture = new File(pictures, "picture.png");
        BufferedImage white = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
        white.getGraphics().fillRect(0, 0, 480, 320);
        ImageIO.write(white, "png", picture);
        // A resolve info for a camera package is registered so the capture intent has an activity
        // to resolve to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ImageView photo = edit.findViewById(R.id.profile_image);
        // The drawable is cleared each round, so the size check sees the photo that round
        // produced.
        for (int item = 1; item >= 0; item--) { // Escolher da Galeria, Tirar Foto
            photo.setImageDrawable(null);
            Intent asked = choosePhoto(edit, item);
            if (item == 0) {
                // The camera choice created an empty JPEG_ file in the pictures dir; the test
                // fills it with the white image as a camera would, and answers with null data so
                // the screen reads the file it made itself.
                Files.copy(picture.toPath(), pictures.listFiles((dir, name) -> name.startsWith("JPEG_"))[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The gallery answers through a provider with no file-path column.
            shadowOf(edit).receiveResult(asked, Activity.RESULT_OK, item == 0 ? null
                    : new Intent().setData(FileProvider.getUriForFile(edit, "com.nordedex.curio", picture)));
            Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            // Both sources give 240x240 from the 480x320 picture.
            assertEquals("240x240", shown.getWidth() + "x" + shown.getHeight());
        }
        shadowOf(edit).receiveResult(choosePhoto(edit, 0), Activity.RESULT_CANCELED, null); // no new photo
        save(edit);
        waitFor(edit::isFinishing);
        // The upload is named after the user id, and the current user in memory points at the same
        // URL.
        assertTrue(((String) userDoc(userId).get("imageURL")).contains("/images/user-" + userId));
        assertEquals(userDoc(userId).get("imageURL"), user().getImageURL());
        // Pixel (120, 120), the centre of the 240x240 upload, is white, so the picture from the
        // gallery and camera rounds is what was uploaded.
        assertEquals(Color.WHITE, ImageIO.read(new URL((String) userDoc(userId).get("imageURL"))).getRGB(120, 120));
    }
}
