// Stand-in for Firebase core (service not served): keeps the application context for the other Firebase stand-ins.
package com.google.firebase;

import android.content.Context;

/**
 * Unlike Firebase, initializeApp here never returns null for a missing options resource.
 */
public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("FirebaseApp.initializeApp(Context) was not called");
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
