/*
 * Gives the documents, downloads and search pages their shared list behaviour; subclasses only
 * supply the files, a sender tab name and a listener. load sorts the files, tags each with its
 * group and hands them to the adapter; it runs on resume and whenever App.mustReload emits. Row
 * taps come back through the adapter listener. They are routed by extension to the PDF opener, an
 * unzip or the file helper, and each tap is first logged as an analytics event.
 */
package com.example.savefromNew.fragment.documentsAndDownloads

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.fragment.BaseFragment
import com.example.savefromNew.fragment.documentsAndDownloads.adapter.DocumentsAdapter
import com.example.savefromNew.helper.AnalyticsHelperManager
import com.example.savefromNew.helper.FileManagerItemHelper
import com.example.savefromNew.model.DocumentModel
import com.example.savefromNew.model.FileManagerItem
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * A DocumentsAdapter list of files (documents, downloads, search results) under the current
 * sort's group headers. Layouts hold documentsRecycler and emptyView.
 */
abstract class DocumentsListFragment : BaseFragment(), DocumentsAdapter.DocumentAdapterListener {
    protected val helper = FileManagerItemHelper()
    protected lateinit var adapter: DocumentsAdapter
    /**
     * Created on the first event, so a context must be attached then.
     */
    private val analyticsHelper by lazy { AnalyticsHelperManager(requireContext(), App.authentication) }

    /** "documents", "downloads" or "all_files": tells the PDF viewer where the file came from. */
    protected abstract val senderTab: String
    protected abstract val pageListener: DocumentsFragment.DocumentsFragmentListener?

    protected abstract fun getFiles(): List<FileManagerItem>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new adapter is made with each view; its downloads flag comes from senderTab.
        adapter = DocumentsAdapter(requireContext(), senderTab == "downloads").also { it.listener = this }
        view.findViewById<RecyclerView>(R.id.documentsRecycler).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        App.mustReload.observe(viewLifecycleOwner, Observer { load() })
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    protected fun load() {
        // Does nothing without a view, so calls from the observer or from resume at that time are
        // skipped.
        val view = view ?: return
        val files = helper.sort(getFiles())
        // Each row carries the group the sort helper gives it, which the adapter uses for its
        // headers.
        adapter.documents = files.map { DocumentModel(it, helper.getGroup(it, getSize(it))) }.toMutableList()
        view.findViewById<View>(R.id.emptyView).visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDocumentClick(extension: String, filePath: String) {
        val item = FileManagerItem(File(filePath), 0L)
        // Logged before opening, whatever the extension.
        sendEvent()
        when (extension) {
            "pdf" -> open(filePath, item.name)
            "zip" -> unzip(File(filePath))
            in FileManagerItemHelper.VIDEO_EXTENSIONS, in FileManagerItemHelper.AUDIO_EXTENSIONS -> openMedia(item)
            in FileManagerItemHelper.IMAGE_EXTENSIONS -> openImage(item)
            else -> openMsOffice(filePath)
        }
        pageListener?.mustShowRateUs()
    }

    /** Extracts the zip into a folder of its name beside it, then shows that folder. */
    private fun unzip(zip: File) {
        checkUnzippedFileNameInDB(zip.name, requireContext())
        // Example: /Download/a.zip extracts into /Download/a.
        val target = File(zip.parentFile, zip.nameWithoutExtension)
        try {
            ZipInputStream(zip.inputStream()).use { input ->
                generateSequence { input.nextEntry }.forEach { entry ->
                    val file = File(target, entry.name)
                    if (entry.isDirectory) file.mkdirs() else {
                        file.parentFile?.mkdirs()
                        file.outputStream().use { input.copyTo(it) }
                    }
                }
            }
            // Reached only when extraction ended without an IOException.
            onShowUnzippedFile(target.path)
        } catch (e: IOException) {
            Toast.makeText(requireContext(), R.string.files_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    override fun openMsOffice(path: String) = helper.open(requireContext(), FileManagerItem(File(path), 0L), senderTab)

    override fun openMedia(fileManagerItem: FileManagerItem) = helper.open(requireContext(), fileManagerItem, senderTab)

    override fun openImage(fileManagerItem: FileManagerItem) = helper.open(requireContext(), fileManagerItem, senderTab)

    override fun open(path: String, name: String) = helper.open(requireContext(), FileManagerItem(File(path), 0L), senderTab)

    override fun hideGuideBGParent() {
        pageListener?.hideGuideBg()
    }

    // Rows drawn while the guide overlay was up are drawn again.
    override fun hideGuideBG() {
        view?.findViewById<RecyclerView>(R.id.documentsRecycler)?.adapter?.notifyDataSetChanged()
    }

    override fun tooltipShown(): Boolean = false

    /** [fileName] is the path of the unzipped folder; the all-files tab opens its parent with it marked. */
    override fun onShowUnzippedFile(fileName: String) {
        val file = File(fileName)
        // Example: /Download/a becomes parent /Download, with a marked.
        pageListener?.onShowFileInDirectory(file.parent, file.name)
    }

    override fun sendEvent() = analyticsHelper.sendEvent("storage", "open", senderTab)

    override fun rename(fileManagerItem: FileManagerItem, position: Int) =
        helper.rename(requireContext(), fileManagerItem) { adapter.rename(it, position) }

    override fun remove(fileManagerItem: FileManagerItem, position: Int) {
        // The row is removed only if the file was deleted.
        if (File(fileManagerItem.path).delete()) adapter.remove(position)
    }

    override fun share(fileManagerItem: FileManagerItem) = helper.share(requireContext(), fileManagerItem)
}
