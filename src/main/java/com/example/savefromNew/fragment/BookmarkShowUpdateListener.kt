/*
 * Grows the bookmarks section frame by frame to the animator's Int value. A missing fragment view
 * makes a frame a no-op, and BookmarkShowAnimatorListener restores wrap_content at the end.
 */
package com.example.savefromNew.fragment

import android.animation.ValueAnimator
import android.widget.LinearLayout
import com.example.savefromNew.R

/**
 * Applies each animated height to the bookmarks section while it expands.
 */
class BookmarkShowUpdateListener(private val scrollListener: HistoryScrollListener) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        scrollListener.fragment.view?.findViewById<LinearLayout>(R.id.topBookmarksSection)?.run {
            layoutParams.height = animation.animatedValue as Int
            requestLayout()
        }
    }
}
