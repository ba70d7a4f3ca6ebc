/*
 * Covers the app's local reminder notifications from start to finish. FileLocalNotificationsHelper
 * stores a row per file name and sets an alarm. Firing that alarm posts notification 1, whose tap
 * opens MainActivity with the file name and the saved state value. Opening a zip from
 * DownloadsFragment extracts it and removes the file's reminder and alarm.
 * LocalNotificationReceiver picks the text and tap action from whichever extra its intent carries.
 */
package com.example.savefromNew.core

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.activity.MainActivity
import com.example.savefromNew.fragment.documentsAndDownloads.DownloadsFragment
import com.example.savefromNew.helper.FileLocalNotificationsHelper
import com.example.savefromNew.receiver.LocalNotificationReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LocalNotificationsTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun fileReminderAlarmPostsNotificationThatOpensMain() {
        // The time before the call, so the alarm's delay can be measured against it.
        val before = System.currentTimeMillis()
        FileLocalNotificationsHelper(app).saveLocalNotifInDatabaseAndStartAlarm("book.pdf", 673722, 1L)
        assertNotNull(app.appDatabase.fileLocalNotificationDao().getByName("book.pdf"))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm must fall one day after the call, with a minute of slack for the time the call
        // itself takes.
        assertTrue(alarm.triggerAtTime - before in TimeUnit.DAYS.toMillis(1)..TimeUnit.DAYS.toMillis(1) + 60_000)
        // Sends the alarm's PendingIntent directly; idling afterwards lets the posting work on the
        // main looper run.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val posted = notifications.getNotification(1)!!
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("book.pdf"))
        posted.contentIntent.send()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // The int given when the reminder was saved comes back unchanged as this extra.
        assertEquals(673722, open.getIntExtra("local_notif_state", 0))
        assertEquals("book.pdf", open.getStringExtra("local_notif_file_name"))
    }

    @Test
    fun unzippingDropsFileReminderAndOtherKindsPostTheirs() {
        val zip = File(Environment.getExternalStorageDirectory(), "DownloadHelper/pack.zip").apply {
            parentFile!!.mkdirs()
            // Builds a real archive with one entry, "a.txt", holding a single byte.
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("a.txt")); it.write(1) }
        }
        FileLocalNotificationsHelper(app).saveLocalNotifInDatabaseAndStartAlarm("pack.zip", 66352, 1L)
        // Adds a zip reminder row with raw SQL, next to the file reminder created just before.
        app.appDatabase.openHelper.writableDatabase.execSQL("INSERT INTO zip_local_notification(name) VALUES (?)", arrayOf("pack.zip"))
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = DownloadsFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Opening the archive as a "zip" document extracts it into a folder named after the
        // archive next to it. It also deletes the file reminder row and leaves no alarm scheduled.
        fragment.onDocumentClick("zip", zip.path)
        assertTrue(File(zip.parentFile, "pack/a.txt").exists())
        assertNull(app.appDatabase.fileLocalNotificationDao().getByName("pack.zip"))
        assertNull(alarms.peekNextScheduledAlarm())
        val receiver = LocalNotificationReceiver()
        // Each case sets one extra and expects its own text and content-intent action. Every case
        // reposts notification 1, so each check reads the latest notification.
        listOf(Triple(Intent().putExtra("local_notif_message", "Come back"), "Come back", "retention"),
            Triple(Intent().putStringArrayListExtra("images", arrayListOf("a.jpg")), app.getString(R.string.rediscover_this_day_1_year_ago), "rediscover"),
            Triple(Intent().putStringArrayListExtra("image_paths", arrayListOf("b.jpg")), app.getString(R.string.whats_app_new_images), "whats_app")
        ).forEach { (intent, text, action) ->
            receiver.onReceive(app, intent)
            val posted = notifications.getNotification(1)!!
            assertEquals(text, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertEquals(action, shadowOf(posted.contentIntent).savedIntent.action)
        }
    }
}
