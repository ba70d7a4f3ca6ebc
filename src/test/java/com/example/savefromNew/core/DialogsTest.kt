/*
 * Drives two dialogs that MainActivity opens: the bad-review form and the storage-permission
 * prompt. Each test finds the dialog by its tag, clicks its views and idles the main looper so
 * fragment transactions and toasts are processed. It then checks what reached the host: a toast,
 * an analytics hit and a stored flag for the review, and a permission request for the prompt.
 */
package com.example.savefromNew.core

import android.Manifest
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import com.example.savefromNew.App
import com.example.savefromNew.Launcher
import com.example.savefromNew.R
import com.example.savefromNew.activity.MainActivity
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a freshly launched activity;
     * close() shuts it afterwards.
     */
    private val activity = Launcher.launch().get()

    @After
    fun close() = Launcher.closeAll()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun badReviewNeedsAllFieldsThenReachesHost() {
        activity.dislikeIsClicked()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("BadReviewDialogFragment")!!
        val view = dialog.view!!
        view.findViewById<TextView>(R.id.leaveReview).performClick()
        // Sending with every field empty only shows the required-fields toast.
        assertEquals(activity.getString(R.string.fields_are_required), ShadowToast.getTextOfLatestToast())
        val bar = view.findViewById<SimpleRatingBar>(R.id.ratingBar)
        // The touch lands at 70% of the bar's width, which later reads back as a rating of 4.
        val x = bar.width * 0.7f
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 1f, 0))
        view.findViewById<EditText>(R.id.subject).setText("Slow")
        view.findViewById<TextView>(R.id.leaveReview).performClick()
        idle()
        // With the review text still empty, the dialog stays added.
        assertTrue(dialog.isAdded)
        view.findViewById<EditText>(R.id.review).setText("Downloads stall")
        view.findViewById<TextView>(R.id.leaveReview).performClick()
        idle()
        assertEquals(4f, bar.rating)
        assertNull(activity.supportFragmentManager.findFragmentByTag("BadReviewDialogFragment"))
        assertEquals(activity.getString(R.string.thanks_for_review), ShadowToast.getTextOfLatestToast())
        // The tracker label joins rating, subject and review as "rating: subject\nreview".
        assertEquals("4: Slow\nDownloads stall", (activity.application as App).defaultTracker.hits.last()["&el"])
        assertTrue(activity.getSharedPreferences("authentication", Context.MODE_PRIVATE).getBoolean("rate_us_shown", false))
    }

    @Test
    fun permissionDialogHandsRequestCodeToHost() {
        activity.getWritePermission()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("RequestPermissionsDialogFragment")!!
        dialog.view!!.findViewById<TextView>(R.id.apply).performClick()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(MainActivity.STORAGE_PERMISSION_REQUEST, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        assertNull(activity.supportFragmentManager.findFragmentByTag("RequestPermissionsDialogFragment"))
    }
}
