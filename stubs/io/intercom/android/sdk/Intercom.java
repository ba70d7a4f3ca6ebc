// Stand-in for the Intercom SDK (support chat service not served): opening the messenger is only logged.
package io.intercom.android.sdk;

import android.util.Log;

public class Intercom {
    private static final Intercom CLIENT = new Intercom();

    public static Intercom client() {
        return CLIENT;
    }

    public void displayMessenger() {
        Log.i("Intercom", "messenger requested; the support chat service is not part of this build");
    }
}
