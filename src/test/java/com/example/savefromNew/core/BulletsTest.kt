/*
 * Turns a newline-separated string into a span-styled text and checks that it gets exactly one
 * BulletSpan per line while the characters stay the same.
 */
package com.example.savefromNew.core

import android.text.style.BulletSpan
import com.example.savefromNew.extensions.getStringWithBoolets
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BulletsTest {
    @Test
    fun oneBulletPerLineAndNoTrailingLine() {
        val text = "Add text\nSign\nFill forms".getStringWithBoolets(RuntimeEnvironment.getApplication())
        assertEquals("Add text\nSign\nFill forms", text.toString())
        val spans = text.getSpans(0, text.length, BulletSpan::class.java).sortedBy { text.getSpanStart(it) }
        // The spans skip the newlines: "Add text" covers 0–8, "Sign" 9–13 after the newline at 8,
        // and "Fill forms" 14–24, ending at the text's end.
        assertEquals(listOf(0 to 8, 9 to 13, 14 to 24), spans.map { text.getSpanStart(it) to text.getSpanEnd(it) })
    }
}
