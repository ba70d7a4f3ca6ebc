package com.example.savefromNew.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** A ViewPager whose swiping can be switched off (while the guide overlay is shown). */
class CustomViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var disabled = false

    fun setDisable(disable: Boolean) {
        disabled = disable
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !disabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = !disabled && super.onTouchEvent(ev)
}
