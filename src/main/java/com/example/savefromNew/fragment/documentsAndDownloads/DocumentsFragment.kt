/*
 * Lists the document files that GetDirectoryHelper finds across the whole external storage, using
 * the shared DocumentsListFragment list.
 */
package com.example.savefromNew.fragment.documentsAndDownloads

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.example.savefromNew.R
import com.example.savefromNew.helper.GetDirectoryHelper
import com.example.savefromNew.interfaceHelper.OnShowFileInDirectoryListener

/** The documents tab: pdf, office, txt and zip files anywhere on the external storage. */
class DocumentsFragment : DocumentsListFragment() {

    /**
     * Adds the rating and guide callbacks that the base list calls to the show-in-folder callback
     * used after unzipping.
     */
    interface DocumentsFragmentListener : OnShowFileInDirectoryListener {
        fun mustShowRateUs()
        fun hideGuideBg()
    }

    var listener: DocumentsFragmentListener? = null
    override val pageListener get() = listener
    override val senderTab = "documents"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_documents, container, false)

    /**
     * Runs a full storage scan on every load, including each resume.
     */
    override fun getFiles() = GetDirectoryHelper().findDocuments(Environment.getExternalStorageDirectory())
}
