/*
 * Robolectric tests of the browser screen against two local HTTP servers. A JDK HttpServer serves
 * fixed pages, ten-byte media bodies and an /info endpoint that records its queries; an
 * ApiStandInServer is set as the downloader and geo base. Each test first frees port 8080 and then
 * builds MainActivity. The process helper types a URL and waits for the hidden WebView to load the
 * script page. It then reads the answer JSON directly and passes it to the fragment's JSInterface,
 * as the page script would.
 */
package com.example.savefromNew.browser

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.activity.MainActivity
import com.example.savefromNew.fragment.BrowserFragment
import com.example.savefromNew.fragment.ProcessingFilesFragment
import com.example.savefromNew.model.DownloadObject
import com.example.savefromNew.service.Server
import com.example.savefromNew.standin.ApiStandInServer
import com.google.firebase.analytics.FirebaseAnalytics
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowserJobsTest {
    /**
     * Pages served by the app's own server on port 8080: the script page the hidden WebView loads,
     * and the answer page it embeds in a frame.
     */
    private val mobile = "http://localhost:8080/android_asset/mobile_script.html"
    private val answer = "http://localhost:8080/android_asset/savefrom_response.html"
    /**
     * Fixture pages by path: one and two videos, three and five images, none, and one video with
     * three labelled sources, the 1080 one marked data-no-audio.
     */
    private val pages = mapOf(
        "/one.html" to "<title>One</title><video src=\"/v/one.mp4\"></video>",
        "/two.html" to "<title>Two</title><video src=\"/v/a.mp4\"></video><video src=\"/v/b.mp4\"></video>",
        "/three.html" to "<title>Three</title>" + (1..3).joinToString("") { "<img src=\"/i/$it.jpg\">" },
        "/five.html" to "<title>Five</title>" + (1..5).joinToString("") { "<img src=\"/i/$it.jpg\">" },
        "/none.html" to "<title>None</title><p>text</p>",
        "/q.html" to "<title>Q</title><video><source src=\"/v/q360.mp4\" label=\"360\"><source src=\"/v/q720.mp4\" label=\"720\">" +
                "<source src=\"/v/q1080.mp4\" label=\"1080\" data-no-audio></video>")
    /**
     * Queries the site's /info endpoint received; it is filled on the server thread, so every
     * access locks the list.
     */
    private val apiAsked = ArrayList<String>()
    private lateinit var site: HttpServer
    private lateinit var api: ApiStandInServer
    private lateinit var base: String
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val fragment get() = activity.supportFragmentManager.findFragmentByTag("browser") as BrowserFragment

    @Before
    fun setUp() {
        // Stops a server left running by an earlier activity, then retries up to 600 times, 200 ms
        // apart (about two minutes), until port 8080 can be bound.
        Server.getServer()?.takeIf { it.isAlive }?.stop()
        for (i in 0 until 600) if (runCatching { ServerSocket().use { it.bind(InetSocketAddress("localhost", 8080)) } }.isSuccess) break else Thread.sleep(200)
        site = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path
                if (path == "/info") synchronized(apiAsked) { apiAsked += ex.requestURI.query }
                // Known pages get their HTML; /v/, /i/ and /info get a ten-byte body; any other
                // path gets a 404.
                val body = (pages[path] ?: if (path.startsWith("/v/") || path.startsWith("/i/") || path == "/info") "0123456789" else null)?.toByteArray()
                ex.responseHeaders.add("Content-Type", if (path.endsWith(".mp4")) "video/mp4" else "text/html")
                // HEAD replies carry the size in a header but no body; a length of -1 makes
                // HttpServer send none.
                if (body != null && ex.requestMethod == "HEAD") ex.responseHeaders.add("Content-length", "${body.size}")
                ex.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || ex.requestMethod == "HEAD") -1 else body.size.toLong())
                body?.takeIf { ex.requestMethod != "HEAD" }?.let { ex.responseBody.write(it) }
                ex.close()
            }
            start()
        }
        base = "http://localhost:${site.address.port}"
        api = ApiStandInServer(0).apply { start() }
        System.setProperty("app.downloaderApiUrl", api.baseUrl())
        System.setProperty("app.geoUrl", api.baseUrl())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    @After
    fun tearDown() {
        // The activity is torn down first, then both servers.
        controller.pause().stop().destroy()
        api.stop()
        site.stop(0)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun waitFor(cond: () -> Boolean) {
        // Up to 1000 checks, idling the looper and sleeping 20 ms between them, so about 20
        // seconds before failing.
        repeat(1000) { if (cond()) return; idle(); Thread.sleep(20) }
        throw AssertionError("timed out")
    }
    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    private fun get(url: String) = URL(url).readText()
    private fun type(text: String) {
        v<EditText>(R.id.url).setText(text)
        v<EditText>(R.id.url).onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    /** The hidden WebView's part: loads the script page and its answer frame; returns the JSON the script hands over. */
    private fun scriptResult(): String {
        // Once the script page is loaded, the WebView goes to about:blank and both pages are
        // fetched directly; the JSON is what lies between videoResult.show( and the last
        // );</script>.
        val hidden = v<WebView>(R.id.webViewForDownloading)
        waitFor { shadowOf(hidden).lastLoadedUrl == mobile }
        hidden.loadUrl("about:blank")
        assertTrue(get(mobile).contains("android.getInfo(JSON.stringify(param))"))
        return get(answer).substringAfter("videoResult.show(").substringBeforeLast(");</script>")
    }

    private fun process(path: String, settle: Boolean = false): TextView {
        type(base + path)
        val json = scriptResult()
        // Waits just over two seconds before handing over the JSON, as localServer does before
        // checking the link-na hit.
        if (settle) Thread.sleep(2100)
        fragment.JSInterface().getInfo(json)
        idle()
        return v(R.id.download)
    }

    /**
     * True when the tracker logged an event with this action (&ea) and error in custom dimension 4
     * (&cd4).
     */
    private fun hasHit(action: String, error: String) =
        App.getInstance().defaultTracker.hits.any { it["&ea"] == action && it["&cd4"] == error }

    @Test
    @Config(shadows = [DebugFlagWebView::class])
    fun browse() {
        assertEquals(false, DebugFlagWebView.debugging)
        // Points the downloader API at the site, whose /info records queries, so page loads can be
        // seen reaching it.
        System.setProperty("app.downloaderApiUrl", "$base/")
        val web = v<WebView>(R.id.webView)
        // Text that is not a URL is turned into a search URL.
        type("cats")
        assertEquals("https://www.google.com//search?q=cats", shadowOf(web).lastLoadedUrl)
        // Each page is loaded, pushed to the shadow history, given a title and reported at
        // progress 100 twice.
        for (p in listOf("/one.html", "/two.html")) {
            type(base + p)
            assertEquals(base + p, shadowOf(web).lastLoadedUrl)
            assertEquals(base + p, v<EditText>(R.id.url).text.toString())
            shadowOf(web).pushEntryToHistory(base + p)
            shadowOf(web).webChromeClient.run { onReceivedTitle(web, "Page $p"); onProgressChanged(web, 100); onProgressChanged(web, 100) }
        }
        waitFor { synchronized(apiAsked) { apiAsked.any { it.contains("two.html") } } }
        // The first back returns to one.html from the WebView history; after a refresh, a second
        // back leaves the page for the home screen.
        activity.onBackPressed()
        assertEquals(base + "/one.html", v<EditText>(R.id.url).text.toString())
        v<View>(R.id.refresh).performClick()
        assertEquals(base + "/one.html", shadowOf(web).lastLoadedUrl)
        activity.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, v<View>(R.id.browserHome).visibility)
        // Measuring and laying out by hand creates the rows; the newest entry, two.html, comes
        // first.
        val history = v<RecyclerView>(R.id.recycler_view_history)
        history.measure(0, 0); history.layout(0, 0, 480, 800)
        assertEquals("Page /two.html", history.getChildAt(0).findViewById<TextView>(R.id.textViewHistoryTitle).text)
        history.getChildAt(0).performClick()
        assertEquals(base + "/two.html", shadowOf(web).lastLoadedUrl)
        v<View>(R.id.home).performClick()
        v<android.view.ViewGroup>(R.id.bookmarksRow).getChildAt(0).performClick()
        assertEquals("https://www.instagram.com/", shadowOf(web).lastLoadedUrl)
        // Builds a host-lookup error; page says whether the failed request is for the main frame.
        fun fail(path: String, page: Boolean) = shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(base + path); override fun isForMainFrame() = page; override fun isRedirect() = false
            override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() { override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP; override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED" })
        // A failed subresource leaves the page shown, while a failed main-frame load brings back
        // the home screen.
        fail("/ad.png", false)
        assertEquals(View.GONE, v<View>(R.id.browserHome).visibility)
        fail("/gone.html", true)
        assertEquals(View.VISIBLE, v<View>(R.id.browserHome).visibility)
        // A file download started from the page is queued with the system DownloadManager under
        // Downloads, using the attachment's file name.
        shadowOf(web).downloadListener.onDownloadStart("$base/i/doc.pdf", "", "attachment; filename=doc.pdf", "application/pdf", 10)
        val dm = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        assertTrue(shadowOf(dm.getRequest(0)).destination.toString().endsWith("${Environment.DIRECTORY_DOWNLOADS}/doc.pdf"))
    }

    @Test
    fun linkProcessing() {
        process("/two.html")
        val download = process("/one.html")
        assertEquals(View.VISIBLE, download.visibility)
        assertEquals("Download", download.text)
        download.performClick()
        idle()
        (activity.supportFragmentManager.findFragmentByTag("RequestPermissionsDialogFragment") as DialogFragment).requireView().findViewById<View>(R.id.apply).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The grant starts the download service with the page's single video URL.
        val started = shadowOf(activity).nextStartedService.getParcelableExtra<DownloadObject>("current_download_object")!!
        assertEquals("$base/v/one.mp4", started.url)
        // With a download running, home shows the downloads entry, which opens
        // ProcessingFilesFragment in the overlay with the page title.
        v<View>(R.id.home).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.homeDownloads).visibility)
        v<View>(R.id.homeDownloads).performClick()
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.overlayContainer) as? ProcessingFilesFragment)?.view != null }
        assertEquals("One", v<TextView>(R.id.text_view_title).text)
        activity.onBackPressed()
        // The button label follows what was found: two videos give a playlist label, and three or
        // five images give the counted labels. A page with nothing hides the button and logs
        // link-na.
        assertEquals("Download playlist", process("/two.html").text)
        assertEquals("Download 3 files", process("/three.html").text)
        assertEquals("Download all 5 files", process("/five.html").text)
        assertEquals(View.GONE, process("/none.html", settle = true).visibility)
        assertTrue(hasHit("link-na", "The download link not found"))
        // A page that returns 404 ends in a toast saying the site is unsupported.
        type("$base/missing.html")
        waitFor { ShadowToast.getTextOfLatestToast() == "Downloading from this website is not supported" }
    }

    @Test
    fun quality() {
        // Events logged before this point are not counted at the end.
        val seen = FirebaseAnalytics.loggedEvents.size
        val prefs = activity.getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE)
        fun choose(option: Int, button: Int) {
            v<View>(R.id.homeQuality).performClick()
            idle()
            val dialog = (fragment.childFragmentManager.findFragmentByTag("QualityDialogFragment") as DialogFragment).requireView()
            dialog.findViewById<RadioButton>(option).performClick()
            dialog.findViewById<View>(button).performClick()
            idle()
        }
        choose(R.id.maxQuality, R.id.apply)
        // MAX_QUALITY is stored as ordinal 0 and picks the 720 source on q.html, not the 1080 one
        // marked data-no-audio.
        assertEquals(0, prefs.getInt("shared_prefs_quality", -1))
        process("/q.html")
        assertEquals("720", fragment.downloadObject!!.subname)
        v<View>(R.id.home).performClick()
        // Cancel keeps the stored value; apply then stores 1 for MAX_SPEED, which picks the 360
        // source.
        choose(R.id.maxSpeed, R.id.cancel)
        assertEquals(0, prefs.getInt("shared_prefs_quality", -1))
        choose(R.id.maxSpeed, R.id.apply)
        assertEquals(1, prefs.getInt("shared_prefs_quality", -1))
        process("/q.html?again")
        assertEquals("360", fragment.downloadObject!!.subname)
        // Only the cancel press logs main_screen_settings_cancel, exactly once.
        assertEquals(1, FirebaseAnalytics.loggedEvents.drop(seen).count { it == "main_screen_settings_cancel" })
    }

    @Test
    fun localServer() {
        // The script page on 8080 embeds the answer page in an iframe named sf_frame.
        assertTrue(get(mobile).contains("<iframe name=\"sf_frame\" src=\"$answer\">"))
        type("$base/one.html")
        val json = scriptResult()
        assertTrue(get(answer).startsWith("<html><body><script>parent.sf.videoResult.show({") && json.contains("$base/v/one.mp4"))
        // With no result delivered after over two seconds, a request to 8080 and an idle show a
        // link-na hit; after getInfo, the same steps show the download button.
        Thread.sleep(2100)
        get("http://localhost:8080/favicon.ico")
        idle()
        assertTrue(hasHit("link-na", "The download link not found"))
        fragment.JSInterface().getInfo(json)
        idle()
        get("http://localhost:8080/favicon.ico")
        idle()
        assertEquals(View.VISIBLE, v<View>(R.id.download).visibility)
    }

    @Test
    fun tutorial() {
        // The guide first asks for storage permission; once it is granted, the guide page loads in
        // the WebView.
        v<View>(R.id.linear_layout_show_guide).performClick()
        idle()
        val ask = activity.supportFragmentManager.findFragmentByTag("RequestPermissionsDialogFragment") as DialogFragment
        ask.requireView().findViewById<View>(R.id.apply).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("https://m.facebook.com/story.php?story_fbid=000000000000000&id=000000000000000",
                shadowOf(v<WebView>(R.id.webView)).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        for (id in listOf(R.id.download, R.id.buttonGuide, R.id.guideBg, R.id.bottomBarShade)) assertEquals(View.VISIBLE, v<View>(id).visibility)
        // Download saves the sample video from assets into DownloadHelper on external storage, and
        // its size must match the asset's.
        v<View>(R.id.download).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val sample = File(Environment.getExternalStorageDirectory(),
                "DownloadHelper/VDP - Private Office Documents Pro File Manager HD - Sample video to download.mp4")
        assertEquals(activity.assets.open(sample.name).use { it.readBytes().size }.toLong(), sample.length())
        for (id in listOf(R.id.downloadedGuide, R.id.snakeBar, R.id.guideBg, R.id.bottomBarShade)) assertEquals(View.VISIBLE, v<View>(id).visibility)
        // Closing the guide hides the overlay views within two seconds of looper time.
        v<View>(R.id.closeGuide).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        for (id in listOf(R.id.downloadedGuide, R.id.guideBg, R.id.bottomBarShade, R.id.buttonGuide)) assertEquals(View.GONE, v<View>(id).visibility)
    }
}
