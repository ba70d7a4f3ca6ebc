/*
 * Callback interface with one no-argument method for a browser back press.
 */
package com.example.savefromNew.interfaceHelper;

public interface OnBrowserBackPressedListener {
    void onBrowserBackPressed();
}
