/*
 * Handles a result string from the page script that arrives through the JSInterface. It first
 * records a script result on mServer, then checks the text against fixed markers in order and
 * sends an error event for the first one found. Only when no marker matches does it log a
 * processed event and post JSON parsing for the current URL's host.
 */
package com.example.savefromNew.fragment

import android.os.Handler
import com.example.savefromNew.extensions.getUrlKey
import com.example.savefromNew.helper.JsonParseHelper

class GetInfoRunnable(
    private val jsi: BrowserFragment.JSInterface,
    private val data: String
) : Runnable {
    override fun run() {
        // Called before the checks, so it happens for error results as well.
        jsi.fragment.mServer?.setMobileScriptResult(true)
        // Known error markers in the script result are reported instead of being parsed
        if (data.contains("\"blacklist\":true")) {
            // The first match wins: text containing both "login required" and "country
            // restriction" reports only "login required".
            jsi.fragment.sendErrorEvent("blacklisted")
        } else if (data.contains("offline live stream")) {
            jsi.fragment.sendErrorEvent("offline stream")
        } else if (data.contains("login required")) {
            jsi.fragment.sendErrorEvent("login required")
        } else if (data.contains("video unplayable")) {
            jsi.fragment.sendErrorEvent("video unplayable")
        } else if (data.contains("country restriction")) {
            jsi.fragment.sendErrorEvent("country restriction")
        } else if (data.contains("country binding")) {
            jsi.fragment.sendErrorEvent("country binding")
        } else if (data.contains("The download link not found")) {
            jsi.fragment.sendErrorEvent("The download link not found")
        } else {
            // The event action depends on isQuery, giving "query_processed" or "link_processed".
            jsi.fragment.analyticsHelper.sendEvent(
                "main_screen",
                if (jsi.fragment.isQuery) "query_processed" else "link_processed",
                jsi.fragment.currentUrl.getUrlKey()
            )
            // A Handler built with no arguments binds to the calling thread's looper, so parsing
            // runs in a later message on that thread.
            Handler().post {
                JsonParseHelper(jsi.fragment)
                    .parseJSON(data, jsi.fragment.getUrlHost(jsi.fragment.currentUrl))
            }
        }
    }
}
