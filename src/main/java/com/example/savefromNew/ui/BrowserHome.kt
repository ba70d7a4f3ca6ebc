/*
 * A FrameLayout that inflates the browser home layout into itself and turns its clicks into calls
 * on one BrowserHomeListener, which the host sets after construction. Each click goes through the
 * nullable listener, so clicks before setListener do nothing. The bookmark row is built from
 * BookmarkUrls, with each URL taken from a supplied helper. Keyboard changes hide the action
 * entries and the history, and the listener is asked to refill the history once the keyboard
 * closes.
 */
package com.example.savefromNew.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.example.savefromNew.R
import com.example.savefromNew.model.BookmarkUrls
import com.example.savefromNew.model.BookmarkUrlsHelper

/**
 * The browser's start screen: bookmarks, the tutorial entry, the history list and the quality,
 * rate-us and downloads entries.
 */
class BrowserHome @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface BrowserHomeListener {
        fun rateUs()
        fun urlClicked(url: String, key: String?)
        fun tutorialClicked()
        fun qualityClicked()
        fun showDownloads()
        fun fillBrowserHistory()
    }

    private var homeListener: BrowserHomeListener? = null

    /**
     * Inflating with attachToRoot true makes this view the parent, so findViewById finds the
     * children right away.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_browser_home, this, true)
        findViewById<View>(R.id.linear_layout_show_guide).setOnClickListener { homeListener?.tutorialClicked() }
        findViewById<View>(R.id.homeQuality).setOnClickListener { homeListener?.qualityClicked() }
        findViewById<View>(R.id.homeRateUs).setOnClickListener { homeListener?.rateUs() }
        findViewById<View>(R.id.homeDownloads).setOnClickListener { homeListener?.showDownloads() }
    }

    fun setListener(listener: BrowserHomeListener) {
        homeListener = listener
    }

    fun setBookmarkUrlsHelper(helper: BookmarkUrlsHelper) {
        val row = findViewById<LinearLayout>(R.id.bookmarksRow)
        // Clearing first lets repeated calls rebuild the row instead of appending duplicates.
        row.removeAllViews()
        for (bookmark in BookmarkUrls.values()) {
            val item = LayoutInflater.from(context).inflate(R.layout.item_browser_bookmark, row, false) as TextView
            item.text = bookmark.title
            // The helper is captured, so each URL is resolved when the bookmark is clicked.
            item.setOnClickListener { homeListener?.urlClicked(helper.getUrl(bookmark), bookmark.key) }
            row.addView(item)
        }
    }

    fun setHasDownloads(hasDownloads: Boolean) {
        findViewById<View>(R.id.homeDownloads).visibility = if (hasDownloads) View.VISIBLE else View.GONE
    }

    /**
     * While the keyboard is open the history and the bottom entries make room for typing; when it
     * closes the history is filled again.
     */
    fun keyboardIsOpened(isOpened: Boolean) {
        findViewById<View>(R.id.homeActions).visibility = if (isOpened) View.GONE else View.VISIBLE
        if (isOpened) {
            findViewById<View>(R.id.constraint_layout_history).visibility = View.GONE
        } else if (visibility == View.VISIBLE) {
            homeListener?.fillBrowserHistory()
        }
    }
}
