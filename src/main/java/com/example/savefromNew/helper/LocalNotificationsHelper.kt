package com.example.savefromNew.helper

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.example.savefromNew.R
import com.example.savefromNew.receiver.LocalNotificationReceiver

/**
 * No-arg form: creates the local notification channel. (context, id) form: cancels the alarm of the
 * reminder row with that id.
 */
class LocalNotificationsHelper(private val context: Context? = null, private val id: Int = 0) {

    fun createNotificationChannel(context: Context): NotificationManagerCompat {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.local_notif_channel_name),
                    NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationManagerCompat.from(context)
    }

    fun removeAlarm() {
        val ctx = context ?: return
        val pendingIntent = alarmIntent(ctx, id, Intent(ctx, LocalNotificationReceiver::class.java))
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent)
        pendingIntent.cancel()
    }

    companion object {
        const val CHANNEL_ID = "notif_channel_vdp_local_notif"

        /** The reminder's row id is the request code, so removeAlarm finds the same PendingIntent. */
        fun alarmIntent(context: Context, id: Int, intent: Intent): PendingIntent =
            PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
