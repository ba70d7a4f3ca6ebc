/*
 * Robolectric tests pin down three download rules. A DownloadObject must survive a Parcel round
 * trip and map resolution strings to quality labels. DownloadService must name output files in a
 * folder that already holds copies, temp files and awkward titles. Its private remaining-time
 * estimate must return a fixed marker during a warm-up whose length grows with the download size.
 * The naming test drives the service through a local file helper and waits on disk, while the
 * timing test sets private fields and calls getDownloadTime by reflection, so it depends on those
 * member names.
 */
package com.example.savefromNew.downloads

import android.content.Intent
import android.os.Parcel
import com.example.savefromNew.model.DownloadObject
import com.example.savefromNew.service.DownloadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {

    @Test
    fun downloadObjectParcelRoundTripAndQualityNames() {
        // isDeleted is set to true before writing, yet the copy must read false, so the parcel
        // carries id but not isDeleted.
        val o = DownloadObject("u", "p", "MP4", "1080", true, "t", "i", 123L, "d", true).apply { id = 7; isDeleted = true }
        val parcel = Parcel.obtain()
        o.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val c = DownloadObject.CREATOR.createFromParcel(parcel)
        assertEquals(listOf("u", "p", "MP4", "1080", true, "t", "i", 123L, "d", true, 7, false),
            listOf(c.url, c.parentUrl, c.name, c.subname, c.isNoAudio, c.title, c.image, c.filesize, c.duration, c.isCanceled, c.id, c.isDeleted))
        // Each map step mutates o.subname before reading subNameFormatted: 1440 and 2160 become 2K
        // and 4K, and 480 gets no HD suffix.
        assertEquals(listOf("720P HD", "1080P HD", "2K HD", "4K HD", "480P"),
            listOf("720", "1080", "1440", "2160", "480").map { o.subname = it; o.subNameFormatted })
    }

    @Test
    fun serviceNamesFilesWithCopyNumbersTempReuseStrippedCharsAndLongTitles() {
        storage()
        dir().mkdirs()
        listOf("clip.mp4", "clip(1).mp4", "tune.mp4", "tune(2).mp4", "part.mp4.temp").forEach { File(dir(), it).writeText("old") }
        val files = Files()
        try {
            // Expected names: clip(2) follows the existing clip(1), and tune(3) follows tune(2)
            // even though tune(1) is free. The stale part.mp4.temp gives way to part.mp4, quote,
            // hash, star, tilde, bang and slash are dropped, and a 150-character title is cut to
            // 90.
            mapOf("clip" to "clip(2).mp4", "tune" to "tune(3).mp4", "part" to "part.mp4", "it's #1 *a*~!/b" to "its 1 ab.mp4", "x".repeat(150) to "x".repeat(90) + ".mp4")
                .forEach { (title, name) ->
                    runService(Intent(app(), DownloadService::class.java).setAction("service_start_action")
                        .putExtra("current_download_object", files.obj("/v.mp4", title)))
                    // Waits until the file reaches the full body length, so each download has
                    // finished before the next title is started.
                    waitFor(name) { File(dir(), name).length() == BODY.size.toLong() }
                }
        } finally {
            files.stop()
        }
        // The old files are all still present, and no .temp file remains.
        assertEquals(listOf("clip(1).mp4", "clip(2).mp4", "clip.mp4", "its 1 ab.mp4", "part.mp4", "tune(2).mp4", "tune(3).mp4", "tune.mp4", "x".repeat(90) + ".mp4"), dir().list()!!.sorted())
    }

    @Test
    fun remainingTimeIsMarkerWhileWarmingUpThenEstimate() {
        val long = Long::class.javaPrimitiveType
        val estimate = DownloadService::class.java.getDeclaredMethod("getDownloadTime", long, long).apply { isAccessible = true }
        // Fields are set after create(), so they replace whatever the service set up itself;
        // getDeclaredField throws if a name does not exist.
        fun service(length: Long, stepMillis: Long) = Robolectric.buildService(DownloadService::class.java).create().get().also { s ->
            mapOf<String, Any>("length" to length, "mLastStepMillis" to stepMillis, "reportCount" to 1).forEach { (n, v) ->
                DownloadService::class.java.getDeclaredField(n).apply { isAccessible = true }.set(s, v)
            }
        }
        val mib100 = 100L * 1024 * 1024
        val small = service(mib100, 1000)
        // The same service object is reused, so each call counts toward its warm-up; 15 calls with
        // zero bytes all return the marker.
        repeat(15) { assertEquals(-456804802L, estimate.invoke(small, mib100, 0L)) }
        // Worked numbers: with a 1000 ms step and 51,200 bytes the estimate is 25,000, and after
        // mLastStepMillis becomes 3000, 53,248 bytes give 48,000.
        assertEquals(25_000L, estimate.invoke(small, mib100, 51_200L))
        DownloadService::class.java.getDeclaredField("mLastStepMillis").apply { isAccessible = true }.setLong(small, 3000)
        assertEquals(48_000L, estimate.invoke(small, mib100, 53_248L))
        val big = service(300L * 1024 * 1024, 1000)
        // With 300 MiB the warm-up lasts 29 calls instead of 15, and the 30th call yields an
        // estimate.
        repeat(29) { assertEquals(-456804802L, estimate.invoke(big, 0L, 0L)) }
        assertNotEquals(-456804802L, estimate.invoke(big, 0L, 0L))
    }
}
