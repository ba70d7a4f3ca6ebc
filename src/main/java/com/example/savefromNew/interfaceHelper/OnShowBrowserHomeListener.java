/*
 * Callback interface with one no-argument method to show the browser home.
 */
package com.example.savefromNew.interfaceHelper;

public interface OnShowBrowserHomeListener {
    void onShowBrowserHome();
}
