package com.nordedex.curio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.nordedex.functions.FunctionsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): Robolectric plays the device, the stand-ins of stubs/ play the services.
 * It opens the launcher activity that the manifest names, as a user who allows location, and prints
 * the screen it reached. Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println("functions replacement at " + FunctionsServer.start());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Curió started: " + launcherClass.getSimpleName() + " -> "
                + (next == null ? "(stays)" : next.getComponent().getShortClassName()));
    }
}
