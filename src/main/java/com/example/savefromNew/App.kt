/*
 * Creates the app-wide objects once per process and keeps them in the companion: the Room
 * database, the analytics tracker, the downloader library, Firebase and the shared Authentication
 * settings. Screens and the download service share state through companion fields: LiveData for
 * progress, the queue and reload requests, and plain fields for flags and names. The lateinit
 * fields are set only in onCreate, so nothing may read them before the Application has been
 * created.
 */
package com.example.savefromNew

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import com.example.savefromNew.auth.Authentication
import com.example.savefromNew.model.DownloadObject
import com.example.savefromNew.model.DownloadedLiveDataObject
import com.example.savefromNew.room.AppDatabase
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.firebase.FirebaseApp
import com.prdownloader.PRDownloader

/**
 * Holds the app-wide state the screens and the download service share, and starts what they need.
 */
class App : Application() {
    lateinit var appDatabase: AppDatabase
    lateinit var defaultTracker: Tracker

    override fun onCreate() {
        super.onCreate()
        // getInstance() throws until this assignment runs, because instance is lateinit.
        instance = this
        authentication = Authentication(this)
        // allowMainThreadQueries lets the database be queried on the UI thread without Room
        // throwing.
        appDatabase = Room.databaseBuilder(this, AppDatabase::class.java, "app_database")
                .allowMainThreadQueries()
                .build()
        defaultTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id))
        PRDownloader.initialize(this)
        FirebaseApp.initializeApp(this)
        // A blank poster, so the WebView shows no default video placeholder.
        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    companion object {
        private lateinit var instance: App
        lateinit var authentication: Authentication
        @JvmField
        var downloadingFileName: String = ""
        @JvmField
        val downloadedLiveData = MutableLiveData<DownloadedLiveDataObject>()
        @JvmField
        val downloadedQueue = MutableLiveData<ArrayList<DownloadObject>>()
        @JvmField
        val mustReload = MutableLiveData<Unit>()
        /**
         * A JVM system property overrides the built-in fallback; the !! cannot fail because
         * getProperty is given a default.
         */
        @JvmField
        var updateUrl: String = System.getProperty("app.updateUrl", "https://downloader-api.example/update/downloadHelper.apk")!!
        @JvmField
        var bitmap: Bitmap? = null
        /**
         * Set by MainActivity when it is created and after each permission result; false until
         * then.
         */
        @JvmField
        var isWritePermissionGranted = false
        /** The last finished download's file name, until its files tab has highlighted it. */
        var newFileName = ""

        @JvmStatic
        fun getInstance(): App = instance
    }
}
