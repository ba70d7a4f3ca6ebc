/*
 * Robolectric tests check three files-screen rules. First, the size-bucket label that getSize
 * assigns at each boundary. Second, that tab badges count only files strictly newer than the
 * stored seen date, and that selecting a tab stores a new one. Third, that document headers follow
 * the chosen sort. The badge test also swaps in a TestScheduler for io work and collects Rx errors
 * while the activity stops and is destroyed with scans still queued.
 */
package com.example.savefromNew.files

import android.view.View
import android.widget.TextView
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.fragment.BaseFragment
import com.example.savefromNew.model.FileManagerItem
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class FilesRulesTest : FilesTestBase() {

    @Test
    fun getSizeBucketsAtTheirEdges() {
        openFiles()
        val fragment = categories.childFragmentManager.fragments.filterIsInstance<BaseFragment>().first()
        val mb = 1024L * 1024
        // Each boundary is tested on both sides; lower bounds are inclusive, so exactly 1 MiB
        // falls in 1 to 10 and exactly 100 MiB in greater than 100.
        val buckets = listOf(0L, mb - 1, mb, 10 * mb - 1, 10 * mb, 100 * mb - 1, 100 * mb).map { size ->
            val f = File(storage, "s$size").also { RandomAccessFile(it, "rw").use { r -> r.setLength(size) } }
            fragment.getSize(FileManagerItem(f, 0))
        }
        assertEquals(listOf(R.string.less_than_1, R.string.less_than_1, R.string.from_1_to_10, R.string.from_1_to_10,
            R.string.from_10_to_100, R.string.from_10_to_100, R.string.greater_than_100).map(activity::getString), buckets)
    }

    @Test
    fun badgeCountsFilesStrictlyNewerThanTheSeenDateAndSelectingStoresItsDate() {
        App.authentication.setDateOfAudios(now - 5000)
        // With the seen date at now minus 5000, z.mp3 at exactly that time is not counted and
        // y.mp3 is older, leaving m.mp3 and zz.mp3 for a badge of 2.
        file("Music/y.mp3", 6000); file("Music/z.mp3", 5000); file("Music/m.mp3", 2000); file("Music/zz.mp3")
        file("Movies/a.mp4"); file("Movies/b.mp4", 3000); file("Documents/a.pdf"); file("Documents/b.pdf", 3000)
        openFiles()
        waitFor { badge(1).visibility == View.VISIBLE }
        assertEquals("2", badge(1).text)
        select(1)
        assertEquals(View.GONE, badge(1).visibility)
        // The stored date equals now, the time of the newest audio file, zz.mp3.
        assertEquals(now, App.authentication.dateAudios)
        select(3)
        // Videos and documents store now as well, the time of a.mp4 and a.pdf.
        assertEquals(listOf(now, now), listOf(App.authentication.dateVideos, App.authentication.dateDocs))
        select(0)
        // Dated one second in the future, so it is strictly newer than the stored date; restarting
        // rescans, and the badge shows 1.
        file("Music/new.mp3", -1000)
        controller.pause().stop().restart().resume()
        waitFor { badge(1).visibility == View.VISIBLE }
        assertEquals("1", badge(1).text)

        // Scans still running when the screen stops never reach it once it is gone.
        val io = TestScheduler(); val errors = mutableListOf<Throwable>()
        // The hooks apply only to work scheduled after this point, and @After resets them.
        RxJavaPlugins.setIoSchedulerHandler { io }; RxJavaPlugins.setErrorHandler { errors += it }
        controller.pause().stop().restart().stop().restart().stop()
        // Runs the io work queued by the restarts only after the activity has stopped.
        io.triggerActions()
        controller.destroy(); idle()
        assertEquals(listOf<Throwable>(), errors)
    }

    @Test
    fun documentsAdapterDateHeadersFollowTheSort() {
        // o.xls is 2 MiB, and the other files are 10 bytes each.
        file("Documents/t1.pdf"); file("Documents/t2.txt", 1000); file("Documents/y.doc", day); file("Documents/o.xls", 10 * day, 2 * 1024 * 1024)
        openFiles()
        select(3)
        val headers = { views(page(3), R.id.date).map { (it as TextView).takeIf { t -> t.visibility == View.VISIBLE }?.text?.toString() } }
        // t2.txt shares today's group, so its header is hidden.
        assertEquals(listOf("Today", null, "Yesterday", dateOf(10 * day)), headers())
        click(screen(R.id.sort)); popupItem(0)
        // Row 0 sorts by name and hides all date headers.
        assertEquals(listOf("o.xls", "t1.pdf", "t2.txt", "y.doc"), texts(page(3), R.id.textViewName))
        assertEquals(listOf(null, null, null, null), headers())
        click(screen(R.id.sort)); popupItem(5)
        // Row 5 puts o.xls first, and the headers become size buckets, shown only where the bucket
        // changes.
        assertEquals(listOf(activity.getString(R.string.from_1_to_10), activity.getString(R.string.less_than_1), null, null), headers())
    }
}
