/*
 * Downloads an update APK into a fixed folder on external storage, shows the progress, and hands
 * the finished file to the system package installer. update starts the download from onCreate and
 * keeps its id so that onDestroy can cancel it. When the download completes, mustUpdate is set and
 * updateLogic launches the installer; a download error closes the screen. onResume checks
 * mustUpdate to launch the installer once more when the user comes back.
 */
package com.example.savefromNew.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.helper.AnalyticsHelperManager
import com.prdownloader.Error
import com.prdownloader.OnDownloadListener
import com.prdownloader.PRDownloader
import kotlinx.android.synthetic.main.activity_update.*

import java.io.File

class UpdateActivity : AppCompatActivity() {

    private val apkName = "downloadHelper.apk"
    private var downloadId: Int = 0
    private var mustUpdate: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)


        update()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before relaunching, so the installer is offered again only on the
        // first return after the download finishes.
        if (mustUpdate) {
            mustUpdate = false
            updateLogic()
        }
    }

    private fun update() {
        downloadId = PRDownloader.download(
            App.updateUrl,
            Environment.getExternalStorageDirectory().toString() + DOWNLOAD_DIRECTORY,
            apkName
        )
            .build()
            .setOnProgressListener { progress ->
                downloadingProgress.progress = (100 * progress.currentBytes / progress.totalBytes).toInt()
                // Reads back the whole percentage just stored in the bar. Example: 512 of 2048
                // bytes gives 100*512/2048 = 25.
                progressText.text = getString(R.string.downloading_without_scopes, downloadingProgress.progress)
            }.start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    mustUpdate = true
                    updateLogic()
                }

                override fun onError(error: Error) = finish()
            })
    }

    private fun updateLogic() {
        // Uses the same folder and file name that update passed to the downloader.
        val file =
            File(Environment.getExternalStorageDirectory().toString() + DOWNLOAD_DIRECTORY + "/" + apkName)
        // From API 24 a file URI sent in an intent is rejected, so a FileProvider content URI is
        // built instead. Its authority must match the provider registered for the app, and the
        // read-grant flag below lets the installer open the file.
        val apkUri = if (Build.VERSION.SDK_INT >= 24) {
            FileProvider.getUriForFile(
                this,
                "com.example.savefromNew.provider",
                file
            )
        } else Uri.fromFile(file)
        val intent = Intent(Intent.ACTION_VIEW, apkUri).apply {
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        AnalyticsHelperManager(
            this,
            App.authentication
        )
            .sendEvent(
                "app",
                "update",
                "2.0.3(67)",
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null
            )
        startActivity(intent)
    }

    /**
     * Cancels the download by its stored id, so a download still running stops when the screen is
     * destroyed.
     */
    override fun onDestroy() = super.onDestroy().also { PRDownloader.cancel(downloadId) }
}

const val DOWNLOAD_DIRECTORY = "/DownloadHelper"
