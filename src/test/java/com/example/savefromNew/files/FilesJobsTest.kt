/*
 * Robolectric tests drive the files screen of MainActivity end to end. They cover the tabs for
 * videos, audio, images, documents, downloads and all files, their new-file badges, sorting and
 * search, opening files through started intents, rename, delete, copy, move, new folders, zip
 * extraction and the storage permission. FilesTestBase gives each test a fresh external storage
 * under one temp root and writes files with chosen ages and sizes. It also offers finders that
 * walk view trees by id or text, tap popups and dialogs, and advance the main looper. Tests create
 * files, call openFiles, then act through helpers that idle the looper before the next assertion,
 * and @After clears shared static state.
 */
package com.example.savefromNew.files

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.example.savefromNew.App
import com.example.savefromNew.Launcher
import com.example.savefromNew.R
import com.example.savefromNew.activity.MainActivity
import com.example.savefromNew.activity.PdfViewerActivity
import com.example.savefromNew.downloads.Files as FileServer
import com.example.savefromNew.downloads.answerPermission
import com.example.savefromNew.downloads.runService
import com.example.savefromNew.model.DownloadObject
import com.example.savefromNew.model.DownloadedLiveDataObject
import com.example.savefromNew.model.SortType
import com.example.savefromNew.fragment.categories.CategoriesFragment
import com.google.android.material.tabs.TabLayout
import io.reactivex.plugins.RxJavaPlugins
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.nio.file.Files
import java.time.Duration

/** Shared steps: files on a fresh external storage, MainActivity opened on the files screen. */
@Config(qualifiers = "h900dp")
abstract class FilesTestBase {
    /**
     * Recreated empty before every test at the same path under the shared root.
     */
    lateinit var storage: File
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * Rounded down to a whole second; every file time is set relative to it, and some tests
     * compare stored dates with it exactly.
     */
    val now = System.currentTimeMillis() / 1000 * 1000
    val day = 24 * 3600 * 1000L
    /**
     * Looked up by tag on each access, so it reflects the fragment currently attached; the cast
     * throws if the files screen was never opened.
     */
    val categories get() = activity.supportFragmentManager.findFragmentByTag("categories") as CategoriesFragment

    // One storage path per run: FileProvider keeps the first root it resolves.
    companion object { val root: File = Files.createTempDirectory("files").toFile() }

    /**
     * Deleting and recreating the folder keeps one path for every test while giving each an empty
     * storage; read and write permissions start granted, and single tests deny them where needed.
     */
    @Before
    fun setUpStorage() {
        storage = File(root, "storage/emulated/0").apply { deleteRecursively(); mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun clearLiveData() {
        // App.downloadedLiveData and downloadedQueue are static, so a value left by one test would
        // show up in the next; RxJavaPlugins.reset drops the scheduler and error hooks that
        // FilesRulesTest installs.
        Launcher.closeAll()
        App.downloadedLiveData.value = null
        App.downloadedQueue.value = null
        RxJavaPlugins.reset()
    }

    /**
     * Writes zero-filled content of the given size and backdates it by ageMs from now; a negative
     * age puts the file in the future.
     */
    fun file(path: String, ageMs: Long = 0, bytes: Int = 10) =
        File(storage, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)); setLastModified(now - ageMs) }

    /**
     * Assigns controller, so activity, categories, page and the other view helpers are only usable
     * after this call.
     */
    fun openFiles() {
        controller = Launcher.launch()
        click(activity.findViewById(R.id.filesTab))
    }

    /**
     * Runs main-looper work that is due within the next 100 ms of simulated time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Alternates looper idling with 20 ms real sleeps, so work finishing off the main thread can
     * also be awaited; fails with IllegalStateException after 10 s of wall time.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(); Thread.sleep(20)
        }
    }

    /**
     * Returns performClick's result only after letting the work posted by the click run.
     */
    fun click(view: View) = view.performClick().also { idle() }
    fun screen(id: Int): View = categories.requireView().findViewById(id)
    fun tab(i: Int): TabLayout.Tab = activity.findViewById<TabLayout>(R.id.tabs).getTabAt(i)!!
    fun badge(i: Int): TextView = tab(i).customView!!.findViewById(R.id.badge)
    fun select(i: Int) = tab(i).select().also { idle() }
    /**
     * Relies on the pager adapter's fragment tag form android:switcher:<pager id>:<position>, so
     * only pages already created can be found; the !! throws otherwise.
     */
    fun page(i: Int): View = categories.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$i")!!.requireView()

    /**
     * Depth-first in child order. A view group whose id matches is returned itself, and its
     * children are not searched.
     */
    fun views(root: View, id: Int): List<View> = if (root is ViewGroup && root.id != id)
        (0 until root.childCount).flatMap { views(root.getChildAt(it), id) } else listOfNotNull(root.takeIf { it.id == id })

    /**
     * Only the matched view's own visibility counts, so a visible TextView inside a hidden parent
     * is still included.
     */
    fun texts(root: View, id: Int) = views(root, id).filter { it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

    /** Picks row [index] of the latest popup list (sort, copy/move). */
    fun popupItem(index: Int) {
        // The popup's content must be a ListView; the click goes through its item listener with
        // the row position as the id.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        list.performItemClick(null, index, index.toLong()); idle()
    }

    /**
     * For popups built from a custom layout, taps the child with the given id.
     */
    fun popupTap(id: Int) = click(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById(id))

    /**
     * Types into the first EditText of the latest AlertDialog in depth-first order, then presses
     * the positive button.
     */
    fun answerDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (find(dialog.window!!.decorView) { it is EditText } as EditText).setText(text)
        click(dialog.getButton(Dialog.BUTTON_POSITIVE))
    }

    /**
     * Pre-order search: the root itself is tested first, then each child subtree in turn,
     * returning the first match or null.
     */
    fun find(root: View, test: (View) -> Boolean): View? = root.takeIf(test)
        ?: (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), test) } }

    fun withText(root: View, text: String) = find(root) { it is TextView && it.text.toString() == text }!!

    /**
     * Climbs from the TextView showing text to the nearest view with a click listener, possibly
     * the TextView itself; first throws when none has one.
     */
    fun rowClick(page: View, text: String) = click(generateSequence(withText(page, text)) { it.parent as? View }.first { it.hasOnClickListeners() })

    /**
     * Null when the overlay container is empty, which is how a closed search overlay is detected.
     */
    fun overlay() = activity.supportFragmentManager.findFragmentById(R.id.overlayContainer)?.requireView()

    /**
     * Day, short month and year of now minus ageMs in the default locale, matching the headers of
     * groups older than yesterday.
     */
    fun dateOf(ageMs: Long): String = SimpleDateFormat("dd, MMM yyyy", Locale.getDefault()).format(Date(now - ageMs))

    /**
     * Pops the next activity intent the activity started, so each call consumes one.
     */
    fun started(): Intent = shadowOf(activity).nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
class FilesJobsTest : FilesTestBase() {

    @Test
    fun filesScreenTabsBadgesSortSearchNewFolderGuideAndBack() {
        file("Movies/v.mp4")
        file("Music/a.mp3", 1000)
        file("Music/b.mp3", 2000)
        file("Pictures/p.png")
        file("Documents/d.pdf")
        file("DownloadHelper/x.mp4")
        openFiles()
        // Badges appear only after the scan, so waiting on the audio badge makes sure the counts
        // are in before the asserts.
        waitFor { badge(1).visibility == View.VISIBLE }
        assertEquals(listOf("Videos", "Audio", "Images", "Documents", "Downloads", "All files"),
            (0..5).map { tab(it).customView!!.findViewById<TextView>(R.id.tabTitle).text.toString() })
        // Audio, images and documents show badges. Videos shows none although Movies holds v.mp4,
        // and downloads and all files show none although DownloadHelper holds x.mp4.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), (0..5).map { badge(it).visibility })
        assertEquals("2", badge(1).text)
        assertEquals(View.VISIBLE, screen(R.id.guideBg).visibility)

        select(1)
        // Selecting a tab hides its badge.
        assertEquals(View.GONE, badge(1).visibility)
        assertEquals(listOf("a.mp3", "b.mp3"), texts(page(1), R.id.text_view_name))
        click(screen(R.id.sort))
        // Row 1 of the sort popup stores NAME_DESC in App.authentication, and the audio list
        // reorders to match.
        popupItem(1)
        assertEquals(SortType.NAME_DESC, App.authentication.sort)
        assertEquals(listOf("b.mp3", "a.mp3"), texts(page(1), R.id.text_view_name))
        // Only the first row holds a child in its banner container.
        assertEquals(listOf(1, 0), views(page(1), R.id.bannerContainer).map { (it as ViewGroup).childCount })

        select(2)
        click(screen(R.id.search))
        // Search opened from the images tab lists only the image.
        assertEquals(listOf("p.png"), texts(overlay()!!, R.id.textViewName))
        // Back closes the overlay before it would leave the screen.
        activity.onBackPressed(); idle()
        assertNull(overlay())

        // The new-folder button appears only on the All files tab.
        assertEquals(View.GONE, screen(R.id.newFolder).visibility)
        select(5)
        assertEquals(View.VISIBLE, screen(R.id.newFolder).visibility)

        // The first back marks the guide as shown and hides the bottom bar shade while the files
        // tab stays selected; only the second back switches to the browser tab.
        activity.onBackPressed(); idle()
        assertFalse(App.authentication.canShowHighlightedGuide())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomBarShade).visibility)
        assertTrue(activity.findViewById<View>(R.id.filesTab).isSelected)
        activity.onBackPressed(); idle()
        assertTrue(activity.findViewById<View>(R.id.browserTab).isSelected)

        click(activity.findViewById(R.id.filesTab))
        // On the return visit, audio stays without a badge because it was already seen, while
        // documents still shows one.
        waitFor { badge(3).visibility == View.VISIBLE }
        assertEquals(View.GONE, badge(1).visibility)
    }

    @Test
    fun nextVisitAfterADownloadRecountsListsAndHighlightsIt() {
        // Marks the guide as shown so it does not cover the lists.
        App.authentication.highlightedGuideShown()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val server = FileServer()
        openFiles()
        select(1)
        click(activity.findViewById(R.id.browserTab))
        // Added while the files screen is away, so it counts as new on the next visit.
        file("Music/new.mp3")
        activity.onDownloadClick(server.obj("/v.mp4", "New clip"), "youtube.com")
        // Runs the service intent that onDownloadClick started, which downloads from the local
        // server.
        runService(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        // The bottom files tab badge counts the one finished download.
        waitFor { activity.findViewById<TextView>(R.id.filesBadge).text == "1" }
        server.stop()
        click(activity.findViewById(R.id.filesTab))
        waitFor { badge(1).visibility == View.VISIBLE }
        // The visit after a download opens on the videos tab, not on the audio tab selected before
        // leaving.
        assertEquals(0, activity.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
        // The downloaded clip is marked by a visible leftDownloadedBg in its grid cell, and the
        // title is read from that same cell.
        val highlighted = views(page(0), R.id.leftDownloadedBg).filter { it.visibility == View.VISIBLE }
        assertEquals(listOf("New clip.mp4"), highlighted.map { (it.parent as View).findViewById<TextView>(R.id.firstTitle).text.toString() })
        select(4)
        assertEquals(listOf("New clip.mp4"), texts(page(4), R.id.textViewName))
    }

    @Test
    fun filesAskForStorageAndReloadOnceGranted() {
        // Write permission starts denied, so opening files asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE)
        openFiles()
        val before = categories.requireView()
        // Granting through the permission result must rebuild the categories view, seen as a new
        // view instance.
        answerPermission(activity, true)
        idle()
        assertTrue(activity.findViewById<View>(R.id.filesTab).isSelected)
        assertTrue(categories.requireView() !== before)
    }

    @Test
    fun videosAndAudiosByDateWithDownloadRowOpenShareRenameDelete() {
        App.authentication.highlightedGuideShown()
        file("Movies/v1.mp4"); file("Movies/v2.mp4", 1000); file("Movies/old.mp4", 10 * day)
        file("Music/s1.mp3"); file("Music/s2.mp3", 1000)
        // A download in progress at 40 percent, shown as a row at the top of the videos page.
        App.downloadedLiveData.value = DownloadedLiveDataObject(40, "clip", 100, 0,
            DownloadObject("http://h/clip", "http://h", "MP4", "", false, "clip", "", 100, "", false))
        openFiles()
        val videos = page(0)
        assertEquals(listOf("clip"), texts(videos, R.id.downloadTitle))
        assertEquals(40, (views(videos, R.id.downloadProgress)[0] as ProgressBar).progress)
        // Videos sit two per row under date groups: v1 and v2 share today's row, and old.mp4 sits
        // alone under its own date.
        assertEquals(listOf("v1.mp4", "old.mp4"), texts(videos, R.id.firstTitle))
        assertEquals(listOf("v2.mp4"), texts(videos, R.id.secondTitle))
        assertEquals(listOf("Today", dateOf(10 * day)), texts(videos, R.id.date))
        click(views(videos, R.id.secondImage)[0])
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("video/*", it.type); assertTrue(it.data!!.path!!.endsWith("v2.mp4")) }

        select(1)
        val audios = page(1)
        // The second row is s2.mp3, one second older than s1.mp3.
        click(views(audios, R.id.viewClickAreaItem)[1])
        started().let { assertEquals("audio/*", it.type); assertTrue(it.data!!.path!!.endsWith("s2.mp3")) }
        click(views(audios, R.id.viewClickAreaMenu)[0]); popupTap(R.id.share)
        started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let { assertEquals(Intent.ACTION_SEND, it.action); assertEquals("audio/*", it.type) }
        // Renaming through the dialog moves the file on disk and refreshes the list.
        click(views(audios, R.id.viewClickAreaMenu)[0]); popupTap(R.id.edit); answerDialog("new.mp3")
        assertTrue(File(storage, "Music/new.mp3").exists() && !File(storage, "Music/s1.mp3").exists())
        assertEquals(listOf("new.mp3", "s2.mp3"), texts(audios, R.id.text_view_name))
        // Delete takes effect at once, with no confirmation dialog to answer.
        click(views(audios, R.id.viewClickAreaMenu)[1]); popupTap(R.id.delete)
        assertFalse(File(storage, "Music/s2.mp3").exists())
        assertEquals(listOf("new.mp3"), texts(audios, R.id.text_view_name))
    }

    @Test
    fun imagesDocumentsAndDownloadsListedAndOpened() {
        file("Pictures/p.png"); file("Pictures/q.jpg", 10 * day)
        file("Documents/r.pdf"); file("Documents/n.txt", 1000)
        file("DownloadHelper/clip.mp4"); file("DownloadHelper/part.mp4.temp")
        openFiles()
        select(2)
        assertEquals(listOf("Today", dateOf(10 * day)), texts(page(2), R.id.date))
        // Image cells are the parents of the thumbnails, one per file.
        val images = views(page(2), R.id.imageThumb).map { it.parent as View }
        assertEquals(2, images.size)
        click(images[0])
        started().let { assertEquals("image/*", it.type); assertTrue(it.data!!.path!!.endsWith("p.png")) }
        // A long press opens the item menu, and delete takes effect at once.
        images[1].performLongClick(); idle(); popupTap(R.id.delete)
        assertFalse(File(storage, "Pictures/q.jpg").exists())
        assertEquals(1, views(page(2), R.id.imageThumb).size)

        select(3)
        // Newest document first: r.pdf is dated now, and n.txt one second earlier.
        assertEquals(listOf("r.pdf", "n.txt"), texts(page(3), R.id.textViewName))
        rowClick(page(3), "r.pdf")
        // PDFs open in the app's own viewer, with the path, file name and sending tab passed as
        // extras.
        started().let {
            assertEquals(PdfViewerActivity::class.java.name, it.component!!.className)
            assertEquals(File(storage, "Documents/r.pdf").path, it.getStringExtra("fileKey"))
            assertEquals("r.pdf", it.getStringExtra("fileName"))
            assertEquals("documents", it.getStringExtra("senderTab"))
        }

        select(4)
        // Only clip.mp4 is listed; the partial .temp file is left out.
        assertEquals(listOf("clip.mp4"), texts(page(4), R.id.textViewName))
        rowClick(page(4), "clip.mp4")
        assertEquals("video/*", started().type)
    }

    @Test
    fun allFilesBrowseShowFileNewFolderCopyAndMove() {
        // Name sort gives the root listing a fixed order for the checks.
        App.authentication.sort = SortType.NAME
        file("Folder/inner.txt"); File(storage, "Target").mkdirs(); file("note.txt")
        // A zip in Documents with one entry, x.txt, holding the text zip.
        ZipOutputStream(File(storage, "Documents/arch.zip").apply { parentFile!!.mkdirs() }.outputStream()).use {
            it.putNextEntry(ZipEntry("x.txt")); it.write("zip".toByteArray()); it.closeEntry()
        }
        openFiles()
        select(5)
        val names = { texts(page(5), R.id.fileName) }
        assertEquals(listOf("Documents", "Folder", "Target", "note.txt"), names())
        // Opening a folder lists its contents, and back returns to the parent instead of leaving
        // the tab.
        rowClick(page(5), "Folder")
        assertEquals(listOf("inner.txt"), names())
        activity.onBackPressed(); idle()
        assertEquals(listOf("Documents", "Folder", "Target", "note.txt"), names())

        // The new-folder dialog creates the directory and adds it to the listing.
        click(screen(R.id.newFolder)); answerDialog("Fresh")
        assertTrue(File(storage, "Fresh").isDirectory)
        assertTrue("Fresh" in names())

        // The last row is note.txt; menu row 0 copies it, and row 1, used below, moves it.
        click(views(page(5), R.id.fileMenu).last()); popupItem(0)
        rowClick(page(5), "Target")
        // The paste button is found by its text anywhere in the window; copying shows a toast and
        // keeps the source file.
        click(withText(activity.window.decorView, activity.getString(R.string.paste_here)))
        assertEquals(activity.getString(R.string.copying_file), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("note.txt"), names())
        assertTrue(File(storage, "note.txt").exists())
        activity.onBackPressed(); idle()
        click(views(page(5), R.id.fileMenu).last()); popupItem(1)
        rowClick(page(5), "Folder")
        // Moving removes note.txt from the root.
        click(withText(activity.window.decorView, activity.getString(R.string.paste_here)))
        assertEquals(listOf("inner.txt", "note.txt"), names())
        assertFalse(File(storage, "note.txt").exists())

        select(3)
        // Opening a zip from documents extracts it beside the archive into a folder named after
        // it, then switches to All files showing that folder.
        rowClick(page(3), "arch.zip")
        assertEquals(5, activity.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
        assertEquals("zip", File(storage, "Documents/arch/x.txt").readText())
        assertEquals(listOf("arch", "arch.zip"), names())
    }

    @Test
    fun searchFiltersOneMediaTypeByNameAndOpensResult() {
        file("Music/alpha.mp3"); file("Music/beta.mp3", 1000); file("Movies/alpha.mp4")
        openFiles()
        select(1)
        click(screen(R.id.search))
        // Search from the audio tab shows only audio files, so alpha.mp4 is absent.
        assertEquals(listOf("alpha.mp3", "beta.mp3"), texts(overlay()!!, R.id.textViewName))
        // Filtering matches part of the name regardless of case.
        overlay()!!.findViewById<EditText>(R.id.searchInput).setText("ALP"); idle()
        assertEquals(listOf("alpha.mp3"), texts(overlay()!!, R.id.textViewName))
        rowClick(overlay()!!, "alpha.mp3")
        started().let { assertEquals("audio/*", it.type); assertTrue(it.data!!.path!!.endsWith("alpha.mp3")) }
    }
}
