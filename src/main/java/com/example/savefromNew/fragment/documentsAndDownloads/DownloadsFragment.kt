package com.example.savefromNew.fragment.documentsAndDownloads

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.example.savefromNew.R
import com.example.savefromNew.model.FileManagerItem
import kotlinx.android.synthetic.main.fragment_documents.*
import java.io.File

/** The downloads tab: the finished files in <external storage>/DownloadHelper/. */
class DownloadsFragment : DocumentsListFragment() {

    interface DownloadsFragmentListener : DocumentsFragment.DocumentsFragmentListener {
        fun removeBadge()
        fun showBrowser()
    }

    var listener: DownloadsFragmentListener? = null
    override val pageListener get() = listener
    override val senderTab = "downloads"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_documents, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toBrowser.visibility = View.VISIBLE
        toBrowser.setOnClickListener { listener?.showBrowser() }
    }

    // Only the shown page is resumed, so seeing this tab clears the finished-downloads badge.
    override fun onResume() {
        super.onResume()
        listener?.removeBadge()
    }

    // Files still being written end in ".temp" and are left out.
    override fun getFiles() = File(Environment.getExternalStorageDirectory(), "DownloadHelper").listFiles().orEmpty()
        .filter { it.isFile && !it.name.endsWith(".temp") }.map { FileManagerItem(it, 0L) }
}
