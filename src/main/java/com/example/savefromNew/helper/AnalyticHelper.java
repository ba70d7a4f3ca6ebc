/*
 * Sets up Firebase and Google Analytics tracking when constructed, and sends a one-time first-run
 * event through the application's default tracker, keeping a flag in the "shared_prefs_events"
 * preferences file to record that it was sent.
 */
package com.example.savefromNew.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.savefromNew.App;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticHelper {

    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;
    private SaveLogsHelper mSaveLogsHelper;
    private SharedPreferences mSharedPreferences;

    public AnalyticHelper(Context context){
        initAnalytics(context);
    }

    private void initAnalytics(Context context) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Obtain the Tracker instance.
        mTracker = ((App) context.getApplicationContext()).getDefaultTracker();
        mSaveLogsHelper = new SaveLogsHelper();
        //shared pref for saving events data
        mSharedPreferences = context.getSharedPreferences("shared_prefs_events", 0);
        // send the first run event only once
        if(!mSharedPreferences.getBoolean("shared_prefs_event_first_run", false)) {
            // Custom dimension 1 carries whatever value the tracker holds under the
            // "cid_adjust_events" field at this moment.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCustomDimension(1, mTracker.get("cid_adjust_events"))
                    .setCategory("system")
                    .setAction("firstrun")
                    .setLabel("true")
                    .build());
            // The flag is written only after the hit is handed to the tracker, so a crash in
            // between would resend the event on the next construction.
            mSharedPreferences.edit().putBoolean("shared_prefs_event_first_run", true).apply();
        }
    }
}
