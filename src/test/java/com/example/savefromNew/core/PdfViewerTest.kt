/*
 * Opens PdfViewerActivity on a small PDF generated on disk and checks the screen. Opened from
 * inside the app, it shows the file name as title, stores one reminder row, shows a bulleted edit
 * dialog and finishes on back. Opened by other apps through a FileProvider URI, by VIEW or SEND,
 * it takes the display name and keeps it after a recreate. FileProvider's static cache is cleared
 * before each test so URIs resolve against that test's storage root.
 */
package com.example.savefromNew.core

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.text.Spanned
import android.text.style.BulletSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.activity.PdfViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** FileProvider keeps the first test's storage root in a static cache; each test has its own root. */
fun freshFileProvider() = FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

@RunWith(RobolectricTestRunner::class)
class PdfViewerTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /**
     * Writes a one-page PDF with a valid cross-reference table so a PDF reader can open it.
     */
    private fun pdf(name: String) = File(Environment.getExternalStorageDirectory(), "DownloadHelper/$name").apply {
        parentFile!!.mkdirs()
        val objs = listOf("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>")
        val sb = StringBuilder("%PDF-1.4\n")
        // Each offset is the text length just before its object is appended. The content is ASCII,
        // so that length is also the byte offset: the first object starts at 9, after
        // "%PDF-1.4\n".
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj$o endobj\n") } }
        val xref = sb.length
        // The table covers the free entry 0 plus one entry per object, four in all, matching /Size
        // in the trailer.
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        // Offsets are padded to ten digits, so 9 is written as "0000000009 00000 n ".
        offsets.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
        sb.append("trailer<</Size ${objs.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n")
        writeText(sb.toString())
    }

    @Before
    fun setUp() = freshFileProvider()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects the text of every TextView under a view, depth-first, to search the whole window
     * for a string.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Counts reminder rows stored for one file name.
     */
    private fun reminders(name: String) = app.appDatabase.openHelper.readableDatabase
        .query("SELECT COUNT(*) FROM file_local_notification WHERE name = ?", arrayOf(name))
        .use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun openedFromAppShowsTitleAndPageEditsAndSavesReminder() {
        val file = pdf("report.pdf")
        val activity = Robolectric.buildActivity(PdfViewerActivity::class.java, Intent(app, PdfViewerActivity::class.java)
            .putExtra("fileKey", file.path).putExtra("fileName", "report.pdf").putExtra("senderTab", "documents")).setup().get()
        idle()
        assertEquals("report.pdf", activity.findViewById<TextView>(R.id.pdfTitle).text.toString())
        assertEquals("0", activity.findViewById<TextView>(R.id.page).text.toString())
        // Opening with senderTab from inside the app stores one reminder for the file.
        assertEquals(1, reminders("report.pdf"))
        activity.findViewById<View>(R.id.edit).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val message = shadowOf(dialog).message as Spanned
        assertEquals(app.getString(R.string.pdf_edit_desc), message.toString())
        // The edit description comes back unchanged as text, with four bullet spans on it.
        assertEquals(4, message.getSpans(0, message.length, BulletSpan::class.java).size)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button leads to a "coming soon" text somewhere in the window.
        assertTrue(texts(activity.window.decorView).contains(app.getString(R.string.coming_soon)))
        activity.findViewById<View>(R.id.arrowBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openedByOtherAppsTakesDisplayNameKeepsItOnRecreateAndRemindsOncePerName() {
        val uri = FileProvider.getUriForFile(app, "com.example.savefromNew.provider", pdf("shared.pdf"))
        listOf(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"),
            Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)).forEach {
            // Recreating the activity must keep the title taken from the URI's display name.
            val activity = Robolectric.buildActivity(PdfViewerActivity::class.java, it).setup().recreate().get()
            idle()
            assertEquals("shared.pdf", activity.findViewById<TextView>(R.id.pdfTitle).text.toString())
        }
        // The name was opened through two intents, each with a recreate, yet only one reminder row
        // exists.
        assertEquals(1, reminders("shared.pdf"))
        // Without a file the viewer opens empty.
        listOf(Intent.ACTION_VIEW, Intent.ACTION_SEND).forEach {
            val activity = Robolectric.buildActivity(PdfViewerActivity::class.java, Intent(it).setType("application/pdf")).setup().get()
            assertEquals("0", activity.findViewById<TextView>(R.id.page).text.toString())
        }
    }
}
