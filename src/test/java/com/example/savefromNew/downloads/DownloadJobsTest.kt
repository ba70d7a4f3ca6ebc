/*
 * Runs whole download flows against a local HTTP server. MainActivity receives download requests
 * and starts DownloadService for the first one while the rest wait in a queue. Each test runs the
 * captured service intent by hand with runService and waits for the next start, which shows the
 * queue moved on. The tests cover unique file names, lost network, cancel, delete and restart from
 * the queue screen, the storage-permission gate, failures, rotation and analytics throttling.
 * Shared state is reset before each test: storage is emptied and mounted, the permission granted
 * and logged events cleared. Launched screens and the server are closed after each one.
 */
package com.example.savefromNew.downloads

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.savefromNew.App
import com.example.savefromNew.Launcher
import com.example.savefromNew.R
import com.example.savefromNew.activity.AnalyticsActivity
import com.example.savefromNew.activity.MainActivity
import com.example.savefromNew.fragment.ProcessingFilesFragment
import com.example.savefromNew.model.DownloadObject
import com.example.savefromNew.service.DownloadService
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A 300,000-byte body with a repeating, non-constant pattern, so byte comparisons catch missing or
 * misplaced chunks.
 */
val BODY = ByteArray(300_000) { (it % 251).toByte() }

/** Local server: /v.mp4 serves BODY, /slow sends part of a file and then waits, /missing answers 404 after 2.1 s. */
class Files {
    /**
     * /slow handlers block on this latch for up to 20 s; stop() releases them so the server can
     * shut down.
     */
    val release = CountDownLatch(1)
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A thread pool lets a blocked /slow request run while other requests are still answered.
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            when (ex.requestURI.path) {
                "/v.mp4" -> { ex.sendResponseHeaders(200, BODY.size.toLong()); ex.responseBody.write(BODY) }
                "/slow" -> {
                    // Announces 4,000,000 bytes but sends only the 300,000 of BODY, so the client
                    // keeps waiting and the download never completes on its own.
                    ex.sendResponseHeaders(200, 4_000_000)
                    runCatching { ex.responseBody.write(BODY); ex.responseBody.flush() }
                    release.await(20, TimeUnit.SECONDS)
                }
                else -> { Thread.sleep(2100); ex.sendResponseHeaders(404, -1) }
            }
            ex.close()
        }
        start()
    }
    /**
     * A 720 MP4 entry pointing at this server, with BODY's size as its file size.
     */
    fun obj(path: String, title: String) =
        DownloadObject("http://127.0.0.1:${server.address.port}$path", "https://www.youtube.com/watch?v=1", "MP4", "720", false, title, "", BODY.size.toLong(), "", false)
    fun stop() { release.countDown(); server.stop(0) }
}

fun dir() = File(Environment.getExternalStorageDirectory(), "DownloadHelper")

/** Mounted, empty storage; FileProvider's static cache still names an earlier test's storage folder. */
fun storage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    dir().deleteRecursively()
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/**
 * Waits up to 20 s, idling the main looper between checks, and fails naming what it waited for. A
 * last idle lets work posted as the condition turned true finish.
 */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Creates the service and delivers the intent as start id 1, which runs one download on its own
 * threads.
 */
fun runService(intent: Intent): DownloadService =
    Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()

fun app() = RuntimeEnvironment.getApplication() as App

/**
 * The service's download notification, read under the fixed id it is posted with.
 */
fun notification(): Notification? =
    shadowOf(app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(2355)

/** Agrees to the app's storage dialog and answers Android's request, as a user would. */
fun answerPermission(activity: MainActivity, granted: Boolean) {
    (activity.supportFragmentManager.findFragmentByTag("RequestPermissionsDialogFragment") as DialogFragment)
        .requireView().findViewById<View>(R.id.apply).performClick()
    val request = shadowOf(activity).lastRequestedPermission
    // The grant is set before the result arrives, so a permission check in the host sees it.
    if (granted) shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
}

@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    private lateinit var files: Files

    @Before
    fun setUp() {
        storage()
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        FirebaseAnalytics.loggedEvents.clear()
        files = Files()
    }

    @After
    fun tearDown() {
        Launcher.closeAll()
        files.stop()
    }

    /**
     * Takes the intent off the started-services list, so each start is read once.
     */
    private fun nextService() = shadowOf(app()).nextStartedService

    /**
     * The title of the download the next started service carries, or null if none started.
     */
    private fun started() = nextService()?.getParcelableExtra<DownloadObject>("current_download_object")?.title

    /** Asks the host for [first] and queues [rest] behind it, as the browser's download buttons do. */
    private fun MainActivity.download(first: DownloadObject, vararg rest: DownloadObject) = apply {
        // The first request starts a service; the rest only join the queue.
        onDownloadClick(first, "youtube.com")
        rest.forEach { fillDownloadQueue(it) }
    }

    /** Opens the queue screen from the browser home; returns its view. */
    private fun openQueue(activity: MainActivity): View {
        activity.findViewById<View>(R.id.homeDownloads).performClick()
        var screen: ProcessingFilesFragment? = null
        // The screen opens asynchronously into the overlay container, so the test waits until its
        // view exists.
        waitFor("queue screen") { screen = activity.supportFragmentManager.findFragmentById(R.id.overlayContainer) as? ProcessingFilesFragment; screen?.view != null }
        return screen!!.requireView()
    }

    /** Picks item [item] of the current download's menu: 0 Cancel, 1 Delete. */
    private fun menu(queue: View, item: Int) {
        queue.findViewById<View>(R.id.image_view_menu).performClick()
        (shadowOf(app()).latestPopupWindow.contentView as ListView).performItemClick(null, item, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadLandsUnderUniqueNamesAndQueueMovesOn() {
        val activity = Launcher.launch().get()
        val progress = ArrayList<Int>()
        App.downloadedLiveData.observe(activity) { progress.add(it.progress) }
        // Two requests share a title with quotes, and a third points at a path that answers 404.
        activity.download(files.obj("/v.mp4", "My 'clip'"), files.obj("/v.mp4", "My 'clip'"), files.obj("/missing", "gone"))
        val first = nextService()
        assertEquals("service_start_action", first.action)
        // Only the first request starts a service; the other two wait in the queue.
        assertNull(nextService())
        runService(first)
        val second = run { var next: Intent? = null; waitFor("second start") { next = nextService(); next != null }; next!! }
        // The quotes are dropped from the title to make the file name.
        assertTrue(File(dir(), "My clip.mp4").readBytes().contentEquals(BODY))
        // Progress was observed below 100 and ended at 100.
        assertTrue(progress.any { it < 100 } && progress.last() == 100)
        val done = notification()!!
        assertEquals("Download complete", done.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("video/mp4", shadowOf(done.contentIntent).savedIntent.type)
        assertTrue(activity.findViewById<TextView>(R.id.snakeBarText).text.contains("My clip.mp4"))
        runService(second)
        val third = run { var next: Intent? = null; waitFor("third start") { next = nextService(); next != null }; next!! }
        // The second file with the same name gets "(1)" before the extension.
        assertTrue(File(dir(), "My clip(1).mp4").readBytes().contentEquals(BODY))
        runService(third)
        waitFor("error event") { "download_error" in FirebaseAnalytics.loggedEvents }
        // The failed download leaves no file behind, so only the two finished ones are listed.
        assertEquals(listOf("My clip(1).mp4", "My clip.mp4"), dir().list()!!.sorted())
    }

    @Test
    fun lostNetworkCancelsTheRunningDownloadAndStartsTheNext() {
        Launcher.launch().get().download(files.obj("/slow", "Slow one"), files.obj("/v.mp4", "Next one"))
        runService(nextService())
        // Data goes to a ".temp" file while downloading.
        waitFor("slow download") { File(dir(), "Slow one.mp4.temp").length() > 0 }
        // A broadcast reporting no connectivity cancels the running download; its temp file stays
        // and the next one starts.
        app().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
        waitFor("next start") { shadowOf(app()).peekNextStartedService() != null }
        assertEquals("Next one", started())
        assertTrue(File(dir(), "Slow one.mp4.temp").exists())
    }

    @Test
    fun queueScreenShowsCurrentAndQueueAndActsOnThem() {
        // "/slow?n" hits the /slow handler as well, since the query is not part of the path.
        val activity = Launcher.launch().get().download(files.obj("/slow", "Slow one"), files.obj("/slow?n", "Next one"), files.obj("/v.mp4", "Last one"))
        val view = openQueue(activity)
        val queue = view.findViewById<RecyclerView>(R.id.recycler_view_download_queue)
        // Measuring and laying out the list makes it create item views for the queued entries
        // before their titles are read.
        fun titles() = queue.run { measure(0, 0); layout(0, 0, 1000, 1000); (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.queueItemTitle).text.toString() } }
        fun runAndShow(title: String) {
            runService(nextService())
            // Waits until the notification reports progress and the current block shows the file
            // name with its extension.
            waitFor("progress of $title") { notification()?.extras?.getInt(Notification.EXTRA_PROGRESS) ?: 0 > 0 && view.findViewById<TextView>(R.id.text_view_title).text == title }
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.constraint_layout_current_download_block).visibility)
        }
        assertEquals(listOf("Next one", "Last one"), titles())
        runAndShow("Slow one.mp4")
        // Deletes the second queued entry, "Last one".
        queue.getChildAt(1).findViewById<View>(R.id.queueItemDelete).performClick()
        assertEquals(listOf("Next one"), titles())
        // Cancel from the menu stops the current download, keeps its temp file, puts it back in
        // the queue under its file name and starts the next.
        menu(view, 0)
        waitFor("next start") { shadowOf(app()).peekNextStartedService() != null }
        assertEquals("Download canceled", notification()!!.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(File(dir(), "Slow one.mp4.temp").exists())
        assertEquals(listOf("Slow one.mp4"), titles())
        runAndShow("Next one.mp4")
        // Restart on the queued entry, then Delete on the current one. That removes the current
        // temp file and starts the restarted download, with nothing else left to run.
        queue.getChildAt(0).findViewById<View>(R.id.queueItemRestart).performClick()
        menu(view, 1)
        assertFalse(File(dir(), "Next one.mp4.temp").exists())
        assertEquals("Slow one.mp4", started())
        assertNull(nextService())
        view.findViewById<View>(R.id.button_intercom_test).performClick()
        assertTrue(ShadowLog.getLogsForTag("Intercom").isNotEmpty())
        // Back while the next file's video frame is on its way: the frame comes to a closed screen.
        (activity.supportFragmentManager.findFragmentById(R.id.overlayContainer) as ProcessingFilesFragment)
            .onDownloadProgressUpdate(0, "Slow one.mp4", false, "MP4", 1, 0, files.obj("/slow", "Slow one.mp4"))
        // Joins every running thread whose class is declared inside ProcessingFilesFragment before
        // going back.
        Thread.getAllStackTraces().keys.filter { it.javaClass.enclosingClass == ProcessingFilesFragment::class.java }.forEach { it.join() }
        activity.onBackPressed()
        // Work posted by those threads runs here, after the screen has closed; the test passes if
        // nothing throws.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nothingStartsBeforeStorageIsGrantedThenTheQueueFollows() {
        shadowOf(app()).denyPermissions(WRITE_EXTERNAL_STORAGE)
        // Launches a screen and requests two downloads; without storage permission no service may
        // start yet.
        fun ask() = Launcher.launch().get().download(files.obj("/v.mp4", "First"), files.obj("/v.mp4?2", "Second")).apply {
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(nextService())
        }
        answerPermission(ask(), false)
        // A denial starts nothing.
        assertNull(nextService())
        // That answer skipped Android's dispatch, which keeps the request open; a new screen asks afresh.
        Launcher.closeAll()
        answerPermission(ask(), true)
        assertEquals("First", shadowOf(app()).peekNextStartedService().getParcelableExtra<DownloadObject>("current_download_object")!!.title)
        runService(nextService())
        // The second request starts only after the first service finishes.
        waitFor("second start") { shadowOf(app()).peekNextStartedService() != null }
        assertEquals("Second", started())
        assertNull(nextService())
    }

    @Test
    fun failedDownloadsEndAndTheQueueMovesOn() {
        // The third entry is named "JPG", so its completion notification opens it as an image.
        Launcher.launch().get().download(files.obj("/missing", "gone"), files.obj("/v.mp4", "Next one"), files.obj("/v.mp4?2", "Pic").apply { name = "JPG" })
        fun runNext() = runService(nextService()).also { waitFor("next start") { shadowOf(app()).peekNextStartedService() != null } }
        // After the 404 the service stops itself and the current file name is cleared to an empty
        // string.
        assertTrue(shadowOf(runNext()).isStoppedBySelf)
        assertEquals("", App.downloadingFileName)
        // Without storage the next one fails while setting up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        runNext()
        storage()
        runService(nextService())
        // Waits until the completion notification opens the picture as "image/jpeg".
        waitFor("picture") { notification()?.contentIntent?.let { shadowOf(it).savedIntent.type } == "image/jpeg" }
        assertEquals(listOf("Next one", "gone.mp4"), App.downloadedQueue.value!!.map { it.title })
    }

    @Test
    fun queueMovesOnAfterARotation() {
        val controller = Launcher.launch()
        controller.get().download(files.obj("/v.mp4", "First"), files.obj("/v.mp4?2", "Second"))
        val first = nextService()
        // The rotation happens after the first start and before the service runs; the queue must
        // survive it.
        controller.configurationChange(Configuration(app().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        runService(first)
        waitFor("second start") { shadowOf(app()).peekNextStartedService() != null }
        assertEquals("Second", started())
    }

    @Test
    fun analyticsDropsEventsWithin2sSendsAndLogsThemAndFirstRunOnce() {
        // Turns on the in-app analytics log that the log screen shows.
        app().getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE).edit().putBoolean("shared_prefs_show_analytic_logs", true).commit()
        val activity = Launcher.launch().get()
        val downloads = activity.findViewById<View>(R.id.homeDownloads)
        downloads.performClick()
        // The second click comes within 2 s of the first and is dropped. After the 2.1 s pause the
        // third counts, so there are two events and two screens on the back stack.
        downloads.performClick()
        Thread.sleep(2100)
        downloads.performClick()
        waitFor("two queue screens") { activity.supportFragmentManager.backStackEntryCount == 2 }
        assertEquals(2, FirebaseAnalytics.loggedEvents.count { it == "to_processed_link" })
        val hits = app().defaultTracker.hits
        assertEquals(2, hits.count { it["&ec"] == "main-screen" && it["&ea"] == "downloads-in-process" })
        // The first-run hit is sent once, however many events follow.
        assertEquals(1, hits.count { it["&ea"] == "firstrun" })
        activity.findViewById<View>(R.id.button_analytic).performClick()
        // The log screen opens from the intent the analytics button started.
        val logs = Robolectric.buildActivity(AnalyticsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = logs.findViewById<ListView>(R.id.logsList)
        val lines = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }.filter { "to_processed_link" in it }
        assertEquals(2, lines.size)
        // Each line is the time as HH:mm:ss, two spaces and the event name, then its parameters.
        // The tracker's "main-screen" and "downloads-in-process" appear with underscores:
        // "main_screen" and "downloads_in_process".
        assertTrue(lines[0].matches(Regex("(?s)\\d\\d:\\d\\d:\\d\\d  to_processed_link\n.*category: main_screen.*action: downloads_in_process.*")))
    }
}
