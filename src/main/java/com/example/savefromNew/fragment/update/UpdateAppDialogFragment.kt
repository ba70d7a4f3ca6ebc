/*
 * Downloads an update APK with PRDownloader into a savefrom folder on external storage and shows
 * its progress in a dialog. When the download finishes, the dialog closes, logs an analytics event
 * and opens the package installer on the saved file. The download starts in onViewCreated and its
 * id is kept so that onDestroyView can cancel it. onStart makes the window background transparent
 * and sets a fixed width.
 */
package com.example.savefromNew.fragment.update

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.helper.AnalyticsHelperManager
import com.prdownloader.OnDownloadListener
import com.prdownloader.OnProgressListener
import com.prdownloader.PRDownloader
import com.prdownloader.Progress

import java.io.File

class UpdateAppDialogFragment: DialogFragment() {

    private val apkName = "downloadHelper.apk"
    /**
     * Id that PRDownloader returns for the running download; onDestroyView passes it to cancel, so
     * it holds 0 until onViewCreated has started the download.
     */
    private var downloadId: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_update_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The directory and file name here must match the path rebuilt in onDownloadComplete, or
        // the installer would be pointed at a file that does not exist.
        downloadId = PRDownloader.download(
            App.updateUrl,
            Environment.getExternalStorageDirectory().toString() + "/savefrom",
            apkName
        )
            .build()
            .setOnProgressListener(object : OnProgressListener {
                override fun onProgress(progress: Progress?) {
                    // The percentage is computed on Long values before conversion, e.g. 512 of
                    // 2048 bytes gives 51200 / 2048 = 25.
                    view.findViewById<ProgressBar>(R.id.downloadingProgress).progress = (progress!!.currentBytes * 100 / progress.totalBytes).toInt()
                    // The text reads back the value just set on the bar, so the label and the bar
                    // always show the same percentage.
                    view.findViewById<TextView>(R.id.progressText).text = view.context.getString(R.string.downloading_without_scopes, view.findViewById<ProgressBar>(R.id.downloadingProgress).progress)
                }
            })
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    dismiss()
                    val path = Environment.getExternalStorageDirectory().toString() + "/savefrom/" + apkName
                    val file = File(path)

                    val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(context!!, "com.example.savefromNew.provider", file)
                    } else {
                        Uri.fromFile(file)
                    }

                    val promptInstall = Intent(Intent.ACTION_VIEW, fileUri)
                    promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    // setDataAndType sets the data and the APK MIME type together, which the
                    // installer activity matches on.
                    promptInstall.setDataAndType(fileUri,
                        "application/vnd.android.package-archive")
                    // Assigning flags replaces any earlier ones, so the read grant is added
                    // afterwards; without that grant the installer cannot open the content URI.
                    promptInstall.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    context?.let {
                        AnalyticsHelperManager(it, App.authentication).sendEvent(
                            category = "app",
                            action = "update",
                            label = "2.0.3(67)"
                        )
                    }
                    startActivity(promptInstall)
                }

                override fun onError(error: com.prdownloader.Error?) {
                    // A failed download only closes the dialog; no message or retry follows.
                    dismiss()
                }
            })
    }

    /**
     * Cancelling when the view is destroyed stops progress callbacks from reaching views that no
     * longer exist.
     */
    override fun onDestroyView() = super.onDestroyView().also { PRDownloader.cancel(downloadId) }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The width comes from a dimension resource, while the height wraps the content.
            window?.setLayout(resources.getDimensionPixelOffset(R.dimen.payment_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
