/*
 * Collapses and restores the top bookmarks section as the history list scrolls. A downward scroll
 * with the first fully visible item past index 3 first only sets hideBookmarks. A later one hides
 * the guide row and animates the section from its measured height to 0. An upward scroll back to
 * the top while the section is invisible animates it back to the height saved in shared
 * preferences and shows the guide row. The frames are applied by update listeners that receive
 * this listener, and browserHistoryDy keeps the last delta between calls.
 */
package com.example.savefromNew.fragment

import android.animation.ValueAnimator
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.savefromNew.R

class HistoryScrollListener(
    val fragment: BrowserFragment,
    private val linearLayoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // A zero delta, or one exactly opposite the previous delta, is ignored and leaves
        // browserHistoryDy unchanged. For example, if the last delta was 15, a delta of -15 is
        // skipped.
        if (dy != fragment.browserHistoryDy * -1 && dy != 0) {
            // An index greater than 3 means at least four items have scrolled above the first
            // fully visible one.
            if (dy > 0 && linearLayoutManager.findFirstCompletelyVisibleItemPosition() > 3) {
                // The first qualifying scroll only arms hiding; the next one collapses the bookmarks
                if (fragment.hideBookmarks) {
                    if (fragment.requireView().findViewById<LinearLayout>(
                            R.id.topBookmarksSection
                        ).visibility == View.VISIBLE
                    ) {
                        // The value -1 marks "not stored", so the height is saved only on the
                        // first hide and later hides never overwrite it.
                        if (fragment.sharedPreferences.getInt(
                                "bookmark_height",
                                -1
                            ) == -1
                        ) {
                            fragment.sharedPreferences.edit().putInt(
                                "bookmark_height",
                                fragment.requireView()
                                    .findViewById<LinearLayout>(R.id.topBookmarksSection).height
                            ).apply()
                        }
                        fragment.requireView().findViewById<LinearLayout>(R.id.linear_layout_show_guide).visibility =
                            View.GONE
                        // Counts down from the current measured height to 0 over 500 ms.
                        val animator: ValueAnimator =
                            ValueAnimator.ofInt(
                                fragment.requireView()
                                    .findViewById<LinearLayout>(R.id.topBookmarksSection).measuredHeight,
                                0
                            )
                        animator.addUpdateListener(BookmarkHideUpdateListener(this))
                        animator.duration = 500L
                        animator.start()
                        // The section is set to INVISIBLE right after the animation starts. The
                        // restore branch checks for exactly INVISIBLE, so this value is what marks
                        // the section as collapsed.
                        fragment.requireView()
                            .findViewById<LinearLayout>(R.id.topBookmarksSection).visibility =
                            View.INVISIBLE
                    }
                } else {
                    fragment.hideBookmarks = true
                }
            }
            if (dy < 0 && linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0 &&
                fragment.requireView().findViewById<LinearLayout>(
                    R.id.topBookmarksSection
                ).visibility == View.INVISIBLE
            ) {
                // Restores to the height saved on the first hide rather than measuring the section
                // again.
                fragment.bookmarksHight = fragment.sharedPreferences.getInt(
                    "bookmark_height",
                    -1
                )
                val animator: ValueAnimator =
                    ValueAnimator.ofInt(
                        0,
                        fragment.bookmarksHight
                    )
                animator.addUpdateListener(BookmarkShowUpdateListener(this))
                animator.addListener(BookmarkShowAnimatorListener(this))
                animator.duration = 600L
                animator.start()
                fragment.requireView().findViewById<LinearLayout>(R.id.linear_layout_show_guide).visibility =
                    View.VISIBLE
                // Reset so that the next downward scroll again only sets the flag before any
                // collapse.
                fragment.hideBookmarks = false
            }
            // Stored so the next call can detect an exactly opposite delta.
            fragment.browserHistoryDy = dy
        }
    }
}
