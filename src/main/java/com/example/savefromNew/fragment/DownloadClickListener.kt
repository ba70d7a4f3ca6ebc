/*
 * Handles a tap on the browser's download button, reading and changing state that lives on the
 * BrowserFragment. When downloads are enabled it disables the button and then either hands one
 * download to the fragment's listener or works through a list of them. During the guide, or on the
 * guide URL, it skips the real download and instead calls downloadStarted, then posts a
 * DownloadStartRunnable one second later.
 */
package com.example.savefromNew.fragment

import android.os.Handler
import android.view.View
import com.example.savefromNew.extensions.getUrlKey
import com.example.savefromNew.helper.HttpConnectionHelper
import com.example.savefromNew.model.AnalyticsConstants
import com.example.savefromNew.model.DownloadObject

class DownloadClickListener(val fragment: BrowserFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Cleared on every tap, even when downloads are disabled and nothing else happens.
        fragment.mustDestroy = false
        if (fragment.downloadEnabled) {
            if (fragment.guideStarted) {
                fragment.hideButtonGuide()
            }
            // Runs before either branch, so the guide path and the real download path both leave
            // the button disabled.
            fragment.setDownloadButtonDisabled()
            if (!fragment.guideStarted && !fragment.isGuideUrl) {
                if (fragment.downloadObjectList.size == 0) {
                    // An empty list means the single object in downloadObject is used; if it is
                    // null, no event is sent and no download starts. The quality value strips
                    // every "p" and then appends one, so "720p" and "720" both become "720p".
                    fragment.downloadObject?.let { downloadObject ->
                        fragment.analyticsHelper.sendEvent(
                            "download",
                            "click",
                            fragment.currentUrl.getUrlKey(),
                            customParam = (downloadObject.filesize / 1000000).toString(),
                            customKey = AnalyticsConstants.FILE_SIZE,
                            customParam2 = downloadObject.subNameFormatted.replace("p", "") + "p",
                            customKey2 = AnalyticsConstants.QUALITY
                        )
                        fragment.listener?.onDownloadClick(downloadObject, fragment.currentUrl)
                        fragment.lastDownloadUrl = downloadObject.url
                    }
                } else {
                    // The first object is downloaded directly, the rest are resolved in the background
                    fragment.downloadObjectList[0].let { downloadObject ->
                        fragment.listener?.onDownloadClick(downloadObject, fragment.currentUrl)
                        fragment.lastDownloadUrl = downloadObject.url
                    }
                    // Removing the first entry before the loop means only the rest get helpers.
                    // For example, a list of 3 gives one direct download and two
                    // HttpConnectionHelper tasks.
                    fragment.downloadObjectList.removeAt(0)
                    for (downloadObject in fragment.downloadObjectList) {
                        HttpConnectionHelper(
                            downloadObject.url,
                            downloadObject,
                            fragment
                        ).execute()
                    }
                    // The list is replaced with an empty one, so the next tap takes the
                    // single-object path.
                    fragment.downloadObjectList = ArrayList<DownloadObject>()
                }
            } else {
                fragment.downloadStarted()
                Handler().postDelayed(DownloadStartRunnable(this), 1000L)
            }
        }
    }
}
