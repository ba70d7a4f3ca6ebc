/*
 * Launches MainActivity through Launcher and drains the main looper. It then checks that the
 * browser fragment is showing with its home view, URL field and bottom bar, and that the browser
 * tab is selected. It also checks where the downloads guide sits. Launcher.closeAll after each
 * test destroys what was opened.
 */
package com.example.savefromNew

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.example.savefromNew.activity.MainActivity
import com.example.savefromNew.fragment.BrowserFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun close() = Launcher.closeAll()

    @Test
    fun appOpensOnBrowserHomeWithBottomBar() {
        val activity = Launcher.launch().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("browser") is BrowserFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.browserHome).visibility)
        assertTrue(activity.findViewById<View>(R.id.url).isShown)
        assertTrue(activity.findViewById<View>(R.id.bottomBar).isShown)
        assertTrue(activity.findViewById<View>(R.id.browserTab).isSelected)
        // The "find it in Files" guide points at the files tab.
        val guide = activity.findViewById<View>(R.id.downloadedGuide).layoutParams as ViewGroup.MarginLayoutParams
        // The guide's start margin must equal the files tab's x, truncated to an int, plus
        // start_margin.
        assertEquals(activity.findViewById<View>(R.id.filesTab).x.toInt() + activity.resources.getDimensionPixelSize(R.dimen.start_margin), guide.marginStart)
    }
}
