package com.example.savefromNew.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.example.savefromNew.R

/**
 * Makes the bookmarks section visible when it starts to expand (so further scrolls don't start it
 * again) and gives it back its natural height at the end.
 */
class BookmarkShowAnimatorListener(private val scrollListener: HistoryScrollListener) : AnimatorListenerAdapter() {
    private fun section() = scrollListener.fragment.view?.findViewById<LinearLayout>(R.id.topBookmarksSection)

    override fun onAnimationStart(animation: Animator) {
        section()?.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animator) {
        section()?.run {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            requestLayout()
        }
    }
}
