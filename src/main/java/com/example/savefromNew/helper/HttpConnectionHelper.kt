package com.example.savefromNew.helper

import android.os.Handler
import android.os.Looper
import com.example.savefromNew.model.DownloadObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Resolves a download link off the main thread: the object gets the final URL after redirects and,
 * when its size is unknown, the Content-Length. The listener gets the object on the main thread.
 */
class HttpConnectionHelper(
    private val url: String,
    private val downloadObject: DownloadObject,
    private val listener: OnGetNormalObjectListener
) {

    interface OnGetNormalObjectListener {
        fun onGetNormalObject(downloadObject: DownloadObject)
    }

    fun execute() {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            resolve()
            handler.post { listener.onGetNormalObject(downloadObject) }
        }.start()
    }

    private fun resolve() {
        try {
            var target = URL(url)
            var redirects = 0
            while (true) {
                val connection = target.openConnection() as HttpURLConnection
                // Redirects are followed by hand, since HttpURLConnection does not follow http <-> https.
                connection.instanceFollowRedirects = false
                val location = connection.getHeaderField("Location")
                if (connection.responseCode in 300..399 && location != null && redirects++ < 10) {
                    connection.disconnect()
                    target = URL(target, location)
                    continue
                }
                downloadObject.url = target.toString()
                if (downloadObject.filesize == 0L && connection.contentLength > 0) {
                    downloadObject.setFilesize(connection.contentLength)
                }
                connection.disconnect()
                return
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
