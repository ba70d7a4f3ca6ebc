/*
 * Opens a PDF that was either handed in by another app or chosen inside this app, and shows its
 * title and the current page. onCreate reads the source from the intent, loads it into pdfView,
 * registers a document notification keyed by the shown title, and wires up the back and edit
 * buttons. The edit button does not edit anything: its dialog's buy button only shows a
 * coming-soon snackbar.
 */
package com.example.savefromNew.activity

import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns

import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toFile

import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.extensions.getStringWithBoolets
import com.example.savefromNew.helper.AnalyticHelper
import com.example.savefromNew.helper.FileLocalNotificationsHelper
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_pdf_viewer.*

import java.io.File

class PdfViewerActivity : AppCompatActivity() {

    private lateinit var analyticHelper: AnalyticHelper
    private var editClicked: Boolean = false
    /**
     * Holds the tab that opened the viewer. It is taken from the senderTab extra, or set to
     * other_app when that extra is absent, and no branch of sendAnalyticsEvents matches other_app.
     */
    private lateinit var sender: String
    /**
     * Stays empty when the PDF comes from a URI, so the browser_play checks can only match files
     * opened by path.
     */
    private var path: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)
        analyticHelper = AnalyticHelper(this)

        val senderTab = intent.getStringExtra("senderTab")

        if (senderTab == null) {
            sender = "other_app"
        } else {
            sender = senderTab
        }

        val configurator = when {
            // A MIME type on the intent marks a share or view from outside. ACTION_SEND carries
            // the URI in EXTRA_STREAM and ACTION_VIEW carries it in the data; any other action
            // leaves the URI null.
            intent?.type != null -> {
                val uri: Uri? = when {
                    intent.action == Intent.ACTION_SEND ->
                        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    intent.action == Intent.ACTION_VIEW ->
                        intent.data
                    else -> null
                }
                pdfTitle.text = getName(uri)
                pdfView.fromUri(uri)
            }
            else -> {
                // Launches from inside the app pass the file path in fileKey and the title in
                // fileName.
                path = intent.getStringExtra("fileKey")
                pdfTitle.text = intent.getStringExtra("fileName")
                pdfView.fromFile(File(path))
            }
        }

        // Reads the title that one of the branches above has just set, so it has to run after
        // them.
        createDocLocalNotification(pdfTitle.text.toString())


        configurator.onPageChange { page, _ ->
            this.page.text = page.toString()
        }.load()

        arrowBack.setOnClickListener {
            onBackPressed()
        }
        sendOtherAppAnalyticsEvent()

        edit.setOnClickListener {
            sendEditEvent()
            showBuyDialog()
        }

        sendAnalyticsEvents()
    }

    private fun sendAnalyticsEvents() {
        // Example: sender downloads with the path .../DownloadHelper/a.pdf gives
        // tab_downloads/play and then tab_downloads/browser_play. The DownloadHelper test matches
        // the folder named by DOWNLOAD_DIRECTORY.
        when (sender) {
            "documents" -> {
                sendAnalyticsEvent(
                    "tab_doc",
                    "play"
                )
                if (path.contains("DownloadHelper")) {
                    sendAnalyticsEvent(
                        "tab_doc",
                        "browser_play"
                    )
                }
            }
            "all_files" -> {
                sendAnalyticsEvent(
                    "tab_files",
                    "play"
                )
                if (path.contains("DownloadHelper")) {
                    sendAnalyticsEvent(
                        "tab_files",
                        "browser_play"
                    )
                }
            }
            "downloads" -> {
                sendAnalyticsEvent(
                    "tab_downloads",
                    "play"
                )
                if (path.contains("DownloadHelper")) {
                    sendAnalyticsEvent(
                        "tab_downloads",
                        "browser_play"
                    )
                }
            }
        }
    }

    private fun sendAnalyticsEvent(category: String, action: String) {
    }

    private fun sendEditEvent() {
    }

    private fun sendOtherAppAnalyticsEvent() {
    }

    /**
     * Looks for a stored notification by name first, and saves a new one and starts its alarm only
     * when that lookup returns null. Reopening the same title therefore adds no duplicate.
     */
    private fun createDocLocalNotification(name: String) = App.getInstance().run {
        appDatabase.docLocalNotificationDao().getByName(name)
            ?: FileLocalNotificationsHelper(this@PdfViewerActivity)
                .saveLocalNotifInDatabaseAndStartAlarm(name, FileLocalNotificationsHelper.DOC_STATE, 1L)
    }

    private fun getName(uri: Uri?): String {
        var result = ""
        if (uri == null) return result
        // A content URI has no file path, so the name is read from the DISPLAY_NAME column of the
        // first row, and the cursor is closed in finally even if reading fails. Any other scheme
        // goes through toFile, and the file's name is used.
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            val cursor = contentResolver.query(uri, null, null, null, null)
            try {
                cursor?.moveToFirst()
                if (cursor != null) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            } finally {
                cursor?.close()
            }
        } else {
            result = uri.toFile().name
        }
        return result
    }

    private fun showBuyDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.pdf_edit_title)
            .setPositiveButton(R.string.buy
            ) { _, _ ->
                Snackbar.make(edit, R.string.coming_soon, Snackbar.LENGTH_LONG).show()
            }
            .setNegativeButton(R.string.cancel, null)
            .setMessage(getString(R.string.pdf_edit_desc).getStringWithBoolets(this))
            .create()
            .show()
    }
}
