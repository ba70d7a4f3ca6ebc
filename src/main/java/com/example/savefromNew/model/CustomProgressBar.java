/*
 * A horizontal ProgressBar that hands every setProgress value to one optional listener after the
 * bar has updated itself.
 */
package com.example.savefromNew.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that tells a listener each time its progress is set.
 */
public class CustomProgressBar extends ProgressBar {

    private OnProgressChangedListener mListener;

    public CustomProgressBar(Context context, AttributeSet attrs) {
        // Fixes the horizontal style as the default style attribute, so layouts need not set it.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Super runs first; the listener gets the raw argument, not the value the bar may have
        // clamped to its range.
        super.setProgress(progress);
        if (mListener != null) {
            mListener.onProgressChanged(progress);
        }
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
    }
}
