/*
 * Builds a checkable popup menu with one entry per SortType and marks the current
 * Authentication.sort; a click stores the new sort, then calls the listener. createPopupMenu has
 * to run before showPopupMenu, since popupMenu is lateinit.
 */
package com.example.savefromNew.helper

import android.content.Context
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.example.savefromNew.R
import com.example.savefromNew.auth.Authentication
import com.example.savefromNew.model.SortType

/** The sort menu of the files screen: the chosen sort is stored in Authentication, then reported. */
class SortPopupMenuHelper(private val context: Context, private val authentication: Authentication, private val listener: SortListener) {
    private lateinit var popupMenu: PopupMenu

    interface SortListener {
        fun sort(sortType: SortType)
    }

    fun createPopupMenu(anchor: View): SortPopupMenuHelper {
        popupMenu = PopupMenu(context, anchor)
        // Titles are indexed by ordinal, so this array must follow SortType's declaration order.
        val titles = arrayOf(R.string.sort_name, R.string.sort_name_desc, R.string.sort_date, R.string.sort_date_desc, R.string.sort_size, R.string.sort_size_desc)
        // Item ids are ordinals, which lets the click handler map an id back through values().
        SortType.values().forEach { popupMenu.menu.add(0, it.ordinal, it.ordinal, titles[it.ordinal]).isCheckable = true }
        // An exclusive checkable group: checking one item unchecks the others.
        popupMenu.menu.setGroupCheckable(0, true, true)
        popupMenu.menu.findItem(authentication.sort.ordinal).isChecked = true
        popupMenu.setOnMenuItemClickListener {
            val sortType = SortType.values()[it.itemId]
            // Stored before the listener runs, so code that reads the sort from this
            // Authentication sees the new choice.
            authentication.sort = sortType
            listener.sort(sortType)
            true
        }
        return this
    }

    fun showPopupMenu() = popupMenu.show()
}
