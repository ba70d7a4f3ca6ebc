package com.example.savefromNew.files

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.activity.MainActivity
import com.example.savefromNew.fragment.categories.CategoriesFragment
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.File
import java.nio.file.Files

/** Shared steps: files on a fresh external storage, MainActivity opened on the files screen. */
abstract class FilesTestBase {
    lateinit var storage: File
    lateinit var activity: MainActivity
    val now = System.currentTimeMillis()
    val categories get() = activity.supportFragmentManager.findFragmentByTag("categories") as CategoriesFragment

    @Before
    fun setUpStorage() {
        storage = File(Files.createTempDirectory("files").toFile(), "storage/emulated/0").apply { mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun clearLiveData() {
        App.downloadedLiveData.value = null
        App.downloadedQueue.value = null
    }

    fun file(path: String, ageMs: Long = 0, bytes: Int = 10) =
        File(storage, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)); setLastModified(now - ageMs) }

    fun openFiles() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity.findViewById(R.id.filesTab))
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(); Thread.sleep(20)
        }
    }

    fun click(view: View) = view.performClick().also { idle() }
    fun tab(i: Int): TabLayout.Tab = activity.findViewById<TabLayout>(R.id.tabs).getTabAt(i)!!
    fun badge(i: Int): TextView = tab(i).customView!!.findViewById(R.id.badge)
    fun select(i: Int) = tab(i).select().also { idle() }
    fun page(i: Int): View = categories.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$i")!!.requireView()

    fun views(root: View, id: Int): List<View> = if (root is ViewGroup && root.id != id)
        (0 until root.childCount).flatMap { views(root.getChildAt(it), id) } else listOfNotNull(root.takeIf { it.id == id })

    fun texts(root: View, id: Int) = views(root, id).filter { it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

    /** Picks row [index] of the latest popup list (sort, copy/move) or taps [id] in the latest popup window. */
    fun popupItem(index: Int) {
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        list.performItemClick(null, index, index.toLong()); idle()
    }

    fun popupTap(id: Int) = click(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById(id))

    fun answerDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (views(dialog.window!!.decorView, View.NO_ID).firstOrNull { it is EditText } as EditText? ?: findEdit(dialog.window!!.decorView)!!).setText(text)
        click(dialog.getButton(Dialog.BUTTON_POSITIVE))
    }

    private fun findEdit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }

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
        openFiles()
        waitFor { badge(1).visibility == View.VISIBLE }
        assertEquals(listOf("Videos", "Audio", "Images", "Documents", "Downloads", "All files"),
            (0..5).map { tab(it).customView!!.findViewById<TextView>(R.id.tabTitle).text.toString() })
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), (0..5).map { badge(it).visibility })
        assertEquals("2", badge(1).text)
        println("DBG guide=" + App.authentication.canShowHighlightedGuide() + " videos=" + texts(page(0), R.id.firstTitle) + " shade=" + activity.findViewById<View>(R.id.bottomBarShade).visibility + " frags=" + categories.childFragmentManager.fragments.map { it.javaClass.simpleName + it.lifecycle.currentState })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guideBg).visibility)

        select(1)
        assertEquals(View.GONE, badge(1).visibility)
        assertEquals(now - 1000, App.authentication.dateAudios)
        assertEquals(listOf("a.mp3", "b.mp3"), texts(page(1), R.id.text_view_name))

        click(activity.findViewById(R.id.sort))
        popupItem(1)
        assertEquals(com.example.savefromNew.model.SortType.NAME_DESC, App.authentication.sort)
        assertEquals(listOf("b.mp3", "a.mp3"), texts(page(1), R.id.text_view_name))

        select(2)
        click(activity.findViewById(R.id.search))
        val search = activity.supportFragmentManager.findFragmentById(R.id.overlayContainer)!!.requireView()
        assertEquals(listOf("p.png"), texts(search, R.id.textViewName))
        activity.onBackPressed(); idle()
        assertEquals(null, activity.supportFragmentManager.findFragmentById(R.id.overlayContainer))

        assertEquals(View.GONE, activity.findViewById<View>(R.id.newFolder).visibility)
        select(5)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.newFolder).visibility)

        activity.onBackPressed(); idle()
        assertFalse(App.authentication.canShowHighlightedGuide())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomBarShade).visibility)
        assertTrue(activity.findViewById<View>(R.id.browserTab).isSelected)
    }
}
