/*
 * Handles the alarm broadcast by creating the notification channel, then choosing one
 * DownloadNotificationHelper method from the intent's extras and passing it the context, the
 * returned manager and the intent or its string list.
 */
package com.example.savefromNew.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.savefromNew.helper.DownloadNotificationHelper
import com.example.savefromNew.helper.LocalNotificationsHelper

/**
 * Alarm target of the local notifications: posts the one the extras describe (a file reminder when
 * it carries a file name).
 */
class LocalNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = LocalNotificationsHelper().createNotificationChannel(context)
        val helper = DownloadNotificationHelper()
        // Branches are tested in order, so a file name wins over either image list; an intent with
        // none of these keys gets the general notification.
        when {
            intent.hasExtra("local_notif_file_name") -> helper.fileLocalNotification(context, manager, intent)
            intent.hasExtra("images") ->
                helper.rediscoverDayLocalNotification(context, manager, intent, intent.getStringArrayListExtra("images"))
            intent.hasExtra("image_paths") ->
                helper.whatsAppLocalNotification(context, manager, intent.getStringArrayListExtra("image_paths"))
            else -> helper.localNotification(context, manager, intent)
        }
    }
}
