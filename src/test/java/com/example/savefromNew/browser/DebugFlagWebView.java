/*
 * A Robolectric shadow of WebView that stores the flag passed to the static debugging switch, so
 * tests can read it back.
 */
package com.example.savefromNew.browser;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Records whether the app lets WebViews be debugged remotely. */
@Implements(WebView.class)
public class DebugFlagWebView extends ShadowWebView {
    /**
     * Null until the method is called; after that it holds the latest argument.
     */
    static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }
}
