/*
 * Base fragment with helpers shared by subclasses: a size-range label for a file, an analytics
 * hook, and removal of a file notification. That removal cancels the notification's alarm and
 * deletes its database row when a zip notification with the same name exists.
 */
package com.example.savefromNew.fragment

import android.content.Context

import androidx.fragment.app.Fragment

import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.helper.LocalNotificationsHelper
import com.example.savefromNew.model.FileManagerItem

open class BaseFragment: Fragment() {

    /**
     * The ranges are half-open: 0.5 MB gives less_than_1, exactly 10 MB gives from_10_to_100, and
     * 100 MB or more gives greater_than_100.
     */
    fun getSize(item: FileManagerItem): String =
        if (item.sizeInMb < 1) {
            getString(R.string.less_than_1)
        } else if (item.sizeInMb >= 1 && item.sizeInMb < 10) {
            getString(R.string.from_1_to_10)
        } else if (item.sizeInMb >= 10 && item.sizeInMb < 100) {
            getString(R.string.from_10_to_100)
        } else {
            getString(R.string.greater_than_100)
        }

    protected fun sendStorageEvent(action: String, category: String, extension: String) {

    }

    protected fun checkUnzippedFileNameInDB(name: String, context: Context) {
        val db = App.getInstance().appDatabase

        // The file notification is removed only when a zip notification with that name exists, and
        // its alarm is cancelled before its row is deleted.
        if (db.zipLocalNotificationDao().getByName(name) != null) {
            db.fileLocalNotificationDao().getByName(name)?.let {
                val local = LocalNotificationsHelper(context, it.id)
                local.removeAlarm()

                db.fileLocalNotificationDao().delete(it)
            }
        }
    }
}
