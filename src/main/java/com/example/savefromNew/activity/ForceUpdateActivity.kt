/*
 * Shows a screen that blocks use of the app until it is updated, and lets the user go on to
 * UpdateActivity only once write access to external storage is held. onCreate asks for that
 * permission at once and reports that the screen was shown. A grant that already exists, or one
 * arriving in onRequestPermissionsResult, sets permissionGranted through setGranted. The update
 * button reads this flag: when it is set, the click is reported and UpdateActivity starts;
 * otherwise the permission is asked for again.
 */
package com.example.savefromNew.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.helper.AnalyticsHelperManager

open class ForceUpdateActivity : AppCompatActivity() {
    /**
     * Starts false and is only ever set to true. Once the permission is granted in this instance,
     * every later button press goes straight to the update screen.
     */
    private var permissionGranted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_force_update)
        val analyticsHelper = AnalyticsHelperManager(this, App.authentication)
        checkPermission()
        analyticsHelper.sendEvent(
            "app",
            "outdated",
            firebaseKey = "app_outdated_show"
        )

        findViewById<Button>(R.id.update).setOnClickListener {
            if (permissionGranted) {
                analyticsHelper.sendEvent(
                    "app",
                    "click",
                    "update",
                    firebaseKey = "app_outdated_update"
                )
                updateApp()
            } else {
                checkPermission()
            }
        }
    }

    private fun updateApp() {
        startActivity(Intent(this, UpdateActivity::class.java))
    }

    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                MainActivity.STORAGE_PERMISSION_REQUEST
            )
        } else {
            setGranted()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Uses MainActivity's request code, so results sent with any other code are ignored.
            // Only the first entry is checked because only one permission is requested. A denial
            // leaves the flag false, so the next button press asks again.
            MainActivity.STORAGE_PERMISSION_REQUEST -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty()
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    setGranted()
                }
            }
        }
    }

    private fun setGranted() {
        permissionGranted = true
    }

}
