// Stand-in for Firebase core's FirebaseApp: keeps the application context that the other Firebase
// stand-ins (remote config, instance id) read their resources and preferences through.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The default app of this process; a new Application (a new process under Robolectric) replaces it. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.applicationContext != applicationContext) {
            instance = new FirebaseApp(applicationContext);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
