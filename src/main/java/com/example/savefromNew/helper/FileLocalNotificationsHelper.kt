/*
 * Schedules a one-time reminder. It records the reminder in Room (and, for DOC_STATE, in the
 * document table too), then sets an RTC_WAKEUP alarm that broadcasts to LocalNotificationReceiver
 * with the message, state, name and time as extras. The inserted row id becomes the PendingIntent
 * request code through LocalNotificationsHelper.alarmIntent, and that shared code is what lets
 * LocalNotificationsHelper.removeAlarm cancel the same alarm.
 */
package com.example.savefromNew.helper

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.receiver.LocalNotificationReceiver
import com.example.savefromNew.room.DocLocalNotification
import com.example.savefromNew.room.FileLocalNotification
import java.util.concurrent.TimeUnit

/** Saves a file reminder and sets its alarm; LocalNotificationReceiver posts it when due. */
class FileLocalNotificationsHelper(private val context: Context) {

    /** [delay] is in days. Does nothing when a reminder for [name] already exists. */
    fun saveLocalNotifInDatabaseAndStartAlarm(name: String, state: Int, delay: Long) {
        val db = App.getInstance().appDatabase
        if (db.fileLocalNotificationDao().getByName(name) != null) return
        // E.g. a delay of 3 adds 259,200,000 ms to the current time.
        val time = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(delay)
        // Room's insert returns the row id as a Long; toInt keeps its low 32 bits for the request
        // code.
        val id = db.fileLocalNotificationDao().insert(FileLocalNotification(name, state, time)).toInt()
        if (state == DOC_STATE) db.docLocalNotificationDao().insert(DocLocalNotification(name))
        val intent = Intent(context, LocalNotificationReceiver::class.java)
            .putExtra("local_notif_message", context.getString(R.string.local_notif_file_message, name))
            .putExtra("local_notif_state", state)
            .putExtra("local_notif_file_name", name)
            .putExtra("local_notif_time_stamp", time)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .set(AlarmManager.RTC_WAKEUP, time, LocalNotificationsHelper.alarmIntent(context, id, intent))
    }

    companion object {
        const val DOC_STATE = 673722
    }
}
