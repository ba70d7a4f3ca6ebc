/*
 * Holds the FileManagerFragment in a child container and forwards folder requests to it. A request
 * that arrives before the child has a view is stored, and the child takes it once through
 * takePendingFolder when its view is created. The pager sets the listener, and the child reads it
 * to report paths, copy progress and whether Back can go up.
 */
package com.example.savefromNew.fragment.allFiles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.example.savefromNew.R
import com.example.savefromNew.fragment.FileManagerFragment
import com.example.savefromNew.model.FileManagerItem

/** The all-files tab: hosts the FileManagerFragment that browses the external storage folders. */
class AllFilesFragment : Fragment() {

    /**
     * Implemented by the pager's host; FileManagerFragment calls these methods.
     */
    interface AllFilesFragmentListener {
        fun mustShowRateUs()
        fun onFileCopyState(isStart: Boolean)
        fun setFileManagerFragment(fileManagerFragment: FileManagerFragment, path: String?)
        fun onFileCopyOrMove(isCopy: Boolean, fileManagerItem: FileManagerItem?, fragment: FileManagerFragment)
        fun changeCanGoBack(canGoBack: Boolean)
    }

    var listener: AllFilesFragmentListener? = null
    private var pendingFolder: Pair<String, String?>? = null

    /**
     * Null when this fragment is not added, because its child manager cannot be used then.
     */
    private val fileManagerFragment
        get() = if (isAdded) childFragmentManager.findFragmentById(R.id.allFilesContainer) as? FileManagerFragment else null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_all_files, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After a restore the child already exists, so a new one is added only when none is found.
        if (fileManagerFragment == null) {
            childFragmentManager.beginTransaction().add(R.id.allFilesContainer, FileManagerFragment()).commit()
        }
    }

    /** Opens [parentPath] with [fileName] marked; kept until the folder list exists if it doesn't yet. */
    fun getFiles(parentPath: String, fileName: String?) {
        val fragment = fileManagerFragment
        if (fragment?.view != null) fragment.openFolder(parentPath, fileName) else pendingFolder = parentPath to fileName
    }

    /**
     * Returns the pending folder and clears it, so each request is applied once.
     */
    fun takePendingFolder() = pendingFolder.also { pendingFolder = null }
}
