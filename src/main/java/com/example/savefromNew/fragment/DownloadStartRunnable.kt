package com.example.savefromNew.fragment

import android.os.Environment
import android.view.View
import com.example.savefromNew.App
import java.io.File
import kotlinx.android.synthetic.main.fragment_browser.*

/**
 * The guide's download: copies the sample video into the download folder and reports it as
 * downloaded, with the downloaded guide while the guide runs.
 */
class DownloadStartRunnable(private val clickListener: DownloadClickListener) : Runnable {
    override fun run() {
        val fragment = clickListener.fragment
        if (fragment.view == null) return
        File(Environment.getExternalStorageDirectory(), "DownloadHelper").mkdirs()
        fragment.copyToDownloadFolder()
        if (fragment.guideStarted) fragment.downloadedGuide.visibility = View.VISIBLE
        fragment.downloadEnded("VDP - Private Office Documents Pro File Manager HD - Sample video to download.mp4",
                !App.downloadedQueue.value.isNullOrEmpty())
    }
}
