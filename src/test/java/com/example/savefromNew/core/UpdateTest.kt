/*
 * Tests app updates against a local HTTP server that serves a fake APK whole or slowly. It covers
 * the forced update screen, which needs storage permission before it hands off to UpdateActivity,
 * which downloads and opens the installer. It also covers the update dialog, whose download stops
 * when the dialog closes; UpdateActivity, which closes on failure; and launch, where remote config
 * values decide between forced update, update dialog and normal start. App.updateUrl points at the
 * server for each test and is restored afterwards.
 */
package com.example.savefromNew.core

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.example.savefromNew.App
import com.example.savefromNew.Launcher
import com.example.savefromNew.R
import com.example.savefromNew.activity.ForceUpdateActivity
import com.example.savefromNew.activity.MainActivity
import com.example.savefromNew.activity.UpdateActivity
import com.example.savefromNew.fragment.update.UpdateAppDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * 100,000 bytes that cycle through byte values, compared byte for byte with the saved file.
     */
    private val apk = ByteArray(100_000) { it.toByte() }
    private lateinit var server: HttpServer
    private val defaultUrl = App.updateUrl
    /**
     * The server binds port 0, so the system picks a free port; the base URL reads it after start.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun serve() {
        freshFileProvider()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
            createContext("/slow.apk") { ex ->
                ex.sendResponseHeaders(200, apk.size.toLong())
                // Ten chunks of 10,000 bytes with 200 ms pauses take about two seconds.
                // runCatching absorbs the write error when the client disconnects early.
                runCatching { ex.responseBody.use { out -> apk.toList().chunked(10_000).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(200) } } }
            }
            start()
        }
    }

    @After
    fun stop() {
        server.stop(0)
        App.updateUrl = defaultUrl
        Launcher.closeAll()
    }

    /**
     * Polls up to ten seconds, idling the main looper between checks so posted results arrive; the
     * final assert reports a timeout.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(cond())
    }

    private fun assertInstaller(intent: Intent, file: File) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The URI is the provider authority, the "external" root and the path under external
        // storage, for example ".../external/DownloadHelper/downloadHelper.apk".
        assertEquals("content://com.example.savefromNew.provider/external/${file.relativeTo(Environment.getExternalStorageDirectory())}", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apk.contentEquals(file.readBytes()))
    }

    @Test
    fun forceUpdateAsksPermissionThenDownloadsAndOpensInstaller() {
        val seen = FirebaseAnalytics.loggedEvents.size
        App.updateUrl = "$base/app.apk"
        val force = Robolectric.buildActivity(ForceUpdateActivity::class.java).setup().get()
        assertTrue("app_outdated_show" in FirebaseAnalytics.loggedEvents.drop(seen))
        // Setting up the screen already requests storage permission.
        assertEquals(69, shadowOf(force).lastRequestedPermission.requestCode)
        force.findViewById<TextView>(R.id.update).performClick()
        // Without the permission, the update button starts no activity with a component; the
        // sequence drains every started intent until null.
        assertTrue(generateSequence { shadowOf(force).nextStartedActivity }.all { it.component == null })
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The grant is delivered by hand; Robolectric does not answer the request itself.
        force.onRequestPermissionsResult(69, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        force.findViewById<TextView>(R.id.update).performClick()
        val open = shadowOf(force).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, open.component!!.className)
        val update = Robolectric.buildActivity(UpdateActivity::class.java, open).setup().get()
        waitFor { shadowOf(update).peekNextStartedActivity() != null }
        assertEquals(app.getString(R.string.downloading_without_scopes, 100), update.findViewById<TextView>(R.id.progressText).text.toString())
        assertInstaller(shadowOf(update).nextStartedActivity, File(Environment.getExternalStorageDirectory(), "DownloadHelper/downloadHelper.apk"))
    }

    @Test
    fun closedUpdateDialogStopsItsDownload() {
        App.updateUrl = "$base/slow.apk"
        val activity = Launcher.launch().get()
        val dialog = UpdateAppDialogFragment().apply { show(activity.supportFragmentManager, "UpdateAppDialogFragment") }
        // Waits until the progress bar moves, so the slow download is under way before the dialog
        // is dismissed.
        waitFor { dialog.view?.findViewById<ProgressBar>(R.id.downloadingProgress)?.progress ?: 0 > 0 }
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // 2.5 s outlasts the roughly two seconds the slow stream needs, so a download that kept
        // running would have finished by now.
        Thread.sleep(2500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        // The dialog saves to the "savefrom" folder, not to "DownloadHelper" as UpdateActivity
        // does.
        assertFalse(File(Environment.getExternalStorageDirectory(), "savefrom/downloadHelper.apk").exists())
    }

    @Test
    fun failedUpdateCloses() {
        // No server context matches this path, so the server answers 404.
        App.updateUrl = "$base/missing.apk"
        val update = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        waitFor { update.isFinishing }
    }

    /** Remote config names the oldest version that may run and the latest; the app is 67. */
    @Test
    fun outdatedAppOpensForceUpdateNewerOneShowsTheUpdateDialog() {
        // Closes the previous launch and sets the property the remote config values come from, so
        // the next launch reads the new values.
        fun launch(config: String): MainActivity {
            Launcher.closeAll()
            System.setProperty("standin.remoteConfig", config)
            return Launcher.launch().get()
        }
        App.updateUrl = "$base/app.apk"
        try {
            // Minimum 68 is above the app's 67, so MainActivity finishes and starts
            // ForceUpdateActivity.
            val outdated = launch("min_version_code=68,latest_version_code=68")
            assertTrue(outdated.isFinishing)
            assertEquals(ForceUpdateActivity::class.java.name, shadowOf(outdated).nextStartedActivity.component!!.className)
            // 67 meets the minimum but the latest is 68. The update dialog downloads the APK,
            // opens the installer and is then gone.
            val old = launch("min_version_code=67,latest_version_code=68")
            waitFor { shadowOf(old).peekNextStartedActivity() != null }
            assertInstaller(shadowOf(old).nextStartedActivity, File(Environment.getExternalStorageDirectory(), "savefrom/downloadHelper.apk"))
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(old.supportFragmentManager.findFragmentByTag("UpdateAppDialogFragment"))
            // Latest equal to the app's own version starts nothing and leaves the browser home
            // showing.
            val current = launch("latest_version_code=67")
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(current.isFinishing)
            assertNull(shadowOf(current).nextStartedActivity)
            assertEquals(View.VISIBLE, current.findViewById<View>(R.id.browserHome).visibility)
        } finally {
            // Clears the property so later tests launch without these values.
            System.clearProperty("standin.remoteConfig")
            Launcher.closeAll()
        }
    }
}
