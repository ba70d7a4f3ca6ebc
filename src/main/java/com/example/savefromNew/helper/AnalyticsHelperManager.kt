/*
 * Sends one analytics event to Firebase Analytics and to a Google Analytics tracker, then records
 * it in a private SharedPreferences log through SaveLogsHelper. The constructor gets the Firebase
 * instance and the App's default tracker and sets an install_source user property. sendEvent
 * applies a two-second throttle, builds the Firebase bundle unless onlyGoogle is set, and sends a
 * tracker event that carries the authentication id and a timestamp as custom dimensions. The
 * throttle time is an instance field, so separate instances do not throttle each other.
 */
package com.example.savefromNew.helper

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import com.example.savefromNew.App
import com.example.savefromNew.auth.Authentication
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.firebase.analytics.FirebaseAnalytics

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class AnalyticsHelperManager(context: Context, private val authentication: Authentication) {

    /**
     * Epoch milliseconds of the last accepted event; 0 means none yet, so the first call always
     * passes.
     */
    private var milliseconds: Long = 0

    private val mSaveLogsHelper: SaveLogsHelper =
        SaveLogsHelper()
    private val mSharedPreferences: SharedPreferences = context.getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE)

    private val firebaseAnalytics: FirebaseAnalytics
    private val application: App
    private val tracker: Tracker

    init {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // The application object must be App, or this cast throws ClassCastException.
        application = context.applicationContext as App
        tracker = application.defaultTracker
        firebaseAnalytics.setUserProperty("install_source", "savefrom.net")
    }

    fun sendEvent(
        category: String,
        action: String,
        label: String = "",
        labelName: String? = null,
        firebaseKey: String? = null,
        onlyGoogle: Boolean = false,
        customParam: String? = null,
        customKey: Int? = null,
        customParam2: String? = null,
        customKey2: Int? = null,
        customParam3: String? = null,
        customKey3: Int? = null
    ) {
        val now: Calendar = Calendar.getInstance()
        val currentTime = now.timeInMillis
        // Events fired less than 2 seconds after the previous one are dropped
        if (milliseconds == 0L || currentTime - milliseconds >= 2000) {
            // Only accepted events move the reference time, so calls 1.5 s apart alternate: t=0 is
            // sent, 1.5 is dropped, 3.0 is sent, 4.5 is dropped.
            milliseconds = currentTime
            if (!onlyGoogle) {
                val bundle = Bundle()
                bundle.putString("eventCategory", category)
                bundle.putString("eventAction", action)
                bundle.putString("eventLabel", label)
                // The label is also stored under the caller's key, but only when a key is given
                // and the label is not the literal TRUE.
                if (label != "TRUE" && labelName != null) bundle.putString(labelName, label)
                // The event name defaults to category_action, e.g. app and update give app_update.
                firebaseAnalytics.logEvent(firebaseKey ?: "${category}_${action}", bundle)
            }
            tracker.send(
                HitBuilders.EventBuilder()
                    .setCategory(category.replace("_", "-"))
                    .setAction(action.replace("_", "-"))
                    .setLabel(label)
                    .apply {
                        // Dimension 1 carries the authentication id and dimension 2 the event time
                        // in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
                        setCustomDimension(1, authentication.id)
                        setCustomDimension(2, (currentTime / 1000).toString())
                        // Each optional parameter needs its matching key; a non-null parameter
                        // with a null key throws NullPointerException at the !!.
                        if (customParam != null) setCustomDimension(
                            customKey!!,
                            customParam
                        )
                        if (customParam2 != null) setCustomDimension(
                            customKey2!!,
                            customParam2
                        )
                        if (customParam3 != null) setCustomDimension(
                            customKey3!!,
                            customParam3
                        )
                    }
                    .build()
            )
            // The log uses the same event name as Firebase, even when onlyGoogle skipped the
            // Firebase call.
            saveLogsInSharedPrefs(firebaseKey ?: "${category}_${action}", category, action, label)
        }
    }

    private fun saveLogsInSharedPrefs(event: String, category: String, action: String, label: String) {
        // Only the time of day is stored, with no date, formatted with the default locale.
        val time = SimpleDateFormat("HH:mm:ss")
            .format(Date(System.currentTimeMillis()))
        mSaveLogsHelper.saveLogs(mSharedPreferences, time, event, null, null, category, action, label, null, null, null, null)
    }
}
