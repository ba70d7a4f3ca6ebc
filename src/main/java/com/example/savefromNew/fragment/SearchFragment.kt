/*
 * Searches the files of one media type by name, reloading the shared DocumentsListFragment list on
 * every edit. The type comes from the arguments set by newInstance. It decides both where files
 * are collected and which sender tab opened files report. The full set for the type is collected
 * once and cached, and each load filters that cache; rename and remove drop the cache, so the next
 * load collects again.
 */
package com.example.savefromNew.fragment

import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.example.savefromNew.R
import com.example.savefromNew.fragment.documentsAndDownloads.DocumentsFragment
import com.example.savefromNew.fragment.documentsAndDownloads.DocumentsListFragment
import com.example.savefromNew.helper.GetDirectoryHelper
import com.example.savefromNew.model.FileManagerItem
import com.example.savefromNew.model.MediaTypes
import kotlinx.android.synthetic.main.fragment_search.*
import java.io.File

/** Full-screen search over the files of one media type by name; results open as in their tab. */
class SearchFragment : DocumentsListFragment() {

    var listener: DocumentsFragment.DocumentsFragmentListener? = null
    override val pageListener get() = listener
    /**
     * Defaults to ALL_FILES when no argument is set; the stored value is an enum ordinal, so
     * reordering MediaTypes changes what saved arguments mean.
     */
    private val type get() = MediaTypes.values()[arguments?.getInt(ARG_TYPE) ?: MediaTypes.ALL_FILES.ordinal]
    /**
     * Video, audio, images and documents all report documents.
     */
    override val senderTab
        get() = when (type) {
            MediaTypes.DOWNLOADS -> "downloads"
            MediaTypes.ALL_FILES -> "all_files"
            else -> "documents"
        }
    /**
     * Cache of every file of the type; it is null until the first getFiles and after rename or
     * remove.
     */
    private var allFiles: List<FileManagerItem>? = null

    private fun findAll(): List<FileManagerItem> {
        val storage = Environment.getExternalStorageDirectory()
        return when (type) {
            MediaTypes.VIDEO -> helper.getVideos(context)
            MediaTypes.AUDIO -> helper.getAudios(context)
            MediaTypes.IMAGES -> helper.getImages(context)
            MediaTypes.DOCUMENTS -> GetDirectoryHelper().findDocuments(storage)
            // Entries whose extension is temp are skipped, as the downloads tab also hides them.
            MediaTypes.DOWNLOADS -> helper.findFiles(File(storage, "DownloadHelper"), null).filter { it.extension != "temp" }
            MediaTypes.ALL_FILES -> helper.findFiles(storage, null)
        }
    }

    companion object {
        private const val ARG_TYPE = "media_type"

        @JvmStatic
        fun newInstance(type: MediaTypes) = SearchFragment().apply {
            // Stores the ordinal that type reads back.
            arguments = Bundle().apply { putInt(ARG_TYPE, type.ordinal) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchBack.setOnClickListener { fragmentManager?.popBackStack() }
        searchInput.addTextChangedListener(object : TextWatcher {
            // Each edit reloads, which filters the cached list again without scanning.
            override fun afterTextChanged(s: Editable?) = load()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun getFiles(): List<FileManagerItem> {
        val query = searchInput.text.toString().trim()
        // Case-insensitive substring match on the trimmed query, so an empty query matches every
        // file. Example: rep finds Report.pdf.
        return (allFiles ?: findAll().also { allFiles = it }).filter { it.name.contains(query, true) }
    }

    // The found files are searched again after a change, so typing does not bring back old names.
    override fun rename(fileManagerItem: FileManagerItem, position: Int) {
        allFiles = null
        super.rename(fileManagerItem, position)
    }

    override fun remove(fileManagerItem: FileManagerItem, position: Int) {
        allFiles = null
        super.remove(fileManagerItem, position)
    }
}
