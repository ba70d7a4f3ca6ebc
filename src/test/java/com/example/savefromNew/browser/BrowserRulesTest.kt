/*
 * Checks three browser helpers: how a typed text or URL maps to a short site key, which texts
 * count as URLs, and how the download JSON turns into groups of DownloadObject. Both the String
 * extension and UrlKeyHelper must give the same key for each sample. The JSON parser hands its
 * result to a listener, and the assertions read it right after each parseJSON call, so the
 * callback has already run by then.
 */
package com.example.savefromNew.browser

import com.example.savefromNew.extensions.getUrlKey
import com.example.savefromNew.extensions.isUrl
import com.example.savefromNew.helper.JsonParseHelper
import com.example.savefromNew.helper.UrlKeyHelper
import com.example.savefromNew.model.DownloadObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserRulesTest {
    /**
     * Maps each sample to its expected key. A URL matching a site rule gets that rule's key even
     * when its query names another site, as the search URL with q=youtube.com gives "se". Other
     * URLs give "other", and texts without a scheme come back unchanged.
     */
    private val keys = mapOf(
        "https://www.google.com/search?q=youtube.com" to "se",
        "https://vk.com/video?from=youtube.com" to "101",
        "https://www.tiktok.com/@a" to "ti",
        "https://m.facebook.com/watch" to "fa",
        "https://bit.ly/x" to "ls",
        "https://m.ok.ru/video" to "ok",
        "https://t.co/x" to "tw",
        "https://www.reddit.com/r/videos" to "other",
        "https://example.org/page" to "other",
        "http://localhost:8080/" to "other",
        "funny cats" to "funny cats",
        "www.example.org" to "www.example.org")

    @Test
    fun urlKeysFirstMatchOtherOrUnchanged() {
        for ((text, key) in keys) {
            // The sample text is the assertion message, so a failure names the input that broke.
            assertEquals(text, key, text.getUrlKey())
            assertEquals(text, key, UrlKeyHelper.getUrlKey(text))
        }
    }

    @Test
    fun isUrlNeedsScheme() {
        assertTrue("https://m.youtube.com/watch?v=1".isUrl())
        assertTrue("http://localhost:8080/".isUrl())
        assertFalse("www.youtube.com".isUrl())
        assertFalse("funny cats".isUrl())
    }

    @Test
    fun jsonParseGroupsOneListPerObjectWithUrls() {
        var result: ArrayList<ArrayList<DownloadObject>>? = null
        val parser = JsonParseHelper(object : JsonParseHelper.OnJSONParseFinishedListener {
            override fun onJSONParseFinished(list: ArrayList<ArrayList<DownloadObject>>?) { result = list }
        })
        // The array holds three objects. The middle one has no "url" list and yields no group, so
        // two groups result with sizes 2 and 1. Each link takes title and duration from the
        // object's meta, the image from "thumb" and parentUrl from the second argument.
        parser.parseJSON("""[{"meta":{"title":"A","duration":"1:00"},"thumb":"t.jpg","url":[
            {"url":"http://h/a360.mp4","name":"MP4","subname":"360","size":5},
            {"url":"http://h/a720.mp4","name":"MP4","subname":"720","no_audio":true}]},
            {"error":"none"},{"meta":{"title":"B"},"url":[{"url":"http://h/b.jpg","name":"JPG"}]}]""", "h")
        val groups = result!!
        assertEquals(listOf(2, 1), groups.map { it.size })
        with(groups[0][1]) {
            assertEquals(listOf("http://h/a720.mp4", "h", "MP4", "720", "A", "t.jpg", "1:00"), listOf(url, parentUrl, name, subname, title, image, duration))
            assertTrue(isNoAudio)
        }
        assertEquals(5L, groups[0][0].filesize)
        // An entry without "no_audio" comes out with isNoAudio false, and "size" 5 becomes
        // filesize 5L.
        assertFalse(groups[0][0].isNoAudio)
        assertEquals("B", groups[1][0].title)
        // A single object instead of an array still yields one group.
        parser.parseJSON("""{"meta":{"title":"C"},"url":[{"url":"http://h/c.mp4"}]}""", "h")
        assertEquals(1, result!!.size)
        // Text that is not JSON sets the result to null, replacing the earlier list.
        parser.parseJSON("not json", "h")
        assertNull(result)
    }
}
