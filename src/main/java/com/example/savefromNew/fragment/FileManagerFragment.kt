/*
 * Browses the external storage one folder at a time and lets the user open files, create folders
 * and copy or move files. The fragment sits inside AllFilesFragment and reaches that fragment's
 * listener on every use. It tells the listener its current path, and whether Back can go up, on
 * each folder change and each resume. A copy or move starts from a row's menu and is handed to the
 * listener; pasteFile then writes the file into currentDir. load rebuilds the whole list from
 * disk, and App.mustReload also triggers it.
 */
package com.example.savefromNew.fragment

import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.fragment.allFiles.AllFilesFragment
import com.example.savefromNew.helper.FileManagerItemHelper
import com.example.savefromNew.model.FileManagerItem
import kotlinx.android.synthetic.main.fragment_file_manager.*
import java.io.File

/**
 * One folder of the external storage: folders first, then files, each in the current sort. A
 * folder opens in place; a file opens, or its menu starts a copy/move that the host pastes back
 * through pasteFile. Reports the folder depth to the all-files listener.
 */
class FileManagerFragment : BaseFragment() {
    private val helper = FileManagerItemHelper()
    /**
     * Upper bound for goBack, and the folder where Back is reported as unavailable.
     */
    private val root: File = Environment.getExternalStorageDirectory()
    /**
     * The folder listed now; openFolder and onResume report changes to it to the listener.
     */
    private var currentDir: File = root
    /**
     * Name of the entry to highlight and scroll to: goBack sets it to the folder just left,
     * pasteFile to the pasted file, and opening a folder from the list clears it.
     */
    private var markedName: String? = null
    private val adapter = FilesAdapter()
    /**
     * Looked up on every use, so it is null whenever the parent is not an AllFilesFragment, and
     * the calls on it are then skipped.
     */
    private val listener get() = (parentFragment as? AllFilesFragment)?.listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_file_manager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        filesRecycler.layoutManager = LinearLayoutManager(context)
        filesRecycler.adapter = adapter
        (parentFragment as? AllFilesFragment)?.takePendingFolder()?.let { (path, name) ->
            currentDir = File(path)
            markedName = name
        }
        // Reloads whenever the shared flag emits; the observer is tied to the view's lifecycle, so
        // it stops with the view.
        App.mustReload.observe(viewLifecycleOwner, Observer { load() })
    }

    override fun onResume() {
        super.onResume()
        // Loads again on each return because files may have changed while another page was shown,
        // then registers this fragment with the listener again.
        load()
        listener?.setFileManagerFragment(this, currentDir.path)
        listener?.changeCanGoBack(currentDir != root)
    }

    // Another tab is shown now, so Back must not walk these folders.
    override fun onPause() {
        super.onPause()
        listener?.changeCanGoBack(false)
    }

    /**
     * Switches to path, reloads, and tells the listener the new path and whether Back can go up
     * (false only at the storage root).
     */
    fun openFolder(path: String, fileName: String?) {
        currentDir = File(path)
        markedName = fileName
        load()
        listener?.setFileManagerFragment(this, currentDir.path)
        listener?.changeCanGoBack(currentDir != root)
    }

    /** Goes one folder up, unless already at the storage root; returns whether it did. */
    fun goBack(): Boolean {
        val parent = currentDir.parentFile
        if (currentDir == root || parent == null) return false
        // Example: from <root>/Music/Rock this opens <root>/Music with Rock highlighted.
        openFolder(parent.path, currentDir.name)
        return true
    }

    fun createDirectoryClicked() {
        helper.askName(requireContext(), R.string.new_folder, "") {
            // mkdirs returns false when the name already exists or creation fails, and then
            // nothing is opened; on success the list reloads with the new folder marked.
            if (File(currentDir, it).mkdirs()) openFolder(currentDir.path, it)
        }
    }

    /** Copies or moves [item] into this folder, under a numbered name if that name is taken. */
    fun pasteFile(isCopy: Boolean, item: FileManagerItem) {
        val source = File(item.path)
        var target = File(currentDir, source.name)
        var copyNumber = 1
        // A copy never takes an existing name. A move keeps looking only while the target is a
        // different existing file, so moving a file into its own folder leaves target equal to
        // source. Example: copying an item titled a with extension txt into a folder that holds
        // a.txt and a(1).txt gives a(2).txt.
        while (target.exists() && (isCopy || target != source)) {
            target = File(currentDir, if (item.extension.isEmpty()) "${item.title}($copyNumber)" else "${item.title}($copyNumber).${source.extension}")
            copyNumber++
        }
        // The listener is told that the copy starts and ends around the work, which runs on the
        // calling thread.
        listener?.onFileCopyState(true)
        // Same file means a move into its own folder, and then nothing on disk is touched.
        if (target != source) {
            if (isCopy) {
                source.copyRecursively(target)
            } else if (!source.renameTo(target) && source.copyRecursively(target)) {
                source.deleteRecursively()
            }
        }
        listener?.onFileCopyState(false)
        // Reloads with the pasted entry marked.
        openFolder(currentDir.path, target.name)
    }

    private fun load() {
        if (view == null) return
        // Hidden dot-entries are left out, and a null result from listFiles shows as an empty
        // folder. Folders and files are sorted separately and then joined, so folders come first
        // whatever the sort.
        val (folders, files) = currentDir.listFiles().orEmpty().filter { !it.name.startsWith(".") }.partition { it.isDirectory }
        adapter.items = helper.sort(folders.map { FileManagerItem(it, 0L) }) + helper.sort(files.map { FileManagerItem(it, 0L) })
        currentPath.text = currentDir.path
        emptyView.visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
        // Scrolls to the marked name when it is in the list; otherwise the scroll position is left
        // as it is.
        adapter.items.indexOfFirst { it.name == markedName }.takeIf { it >= 0 }?.let { filesRecycler.scrollToPosition(it) }
    }

    /**
     * Item id 0 is copy and 1 is move, which is why isCopy is itemId == 0.
     */
    private fun showMenu(anchor: View, item: FileManagerItem) {
        PopupMenu(requireContext(), anchor).apply {
            menu.add(0, 0, 0, R.string.files_copy)
            menu.add(0, 1, 1, R.string.files_move)
            setOnMenuItemClickListener {
                listener?.onFileCopyOrMove(it.itemId == 0, item, this@FileManagerFragment)
                true
            }
            show()
        }
    }

    private inner class FilesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Every assignment redraws all rows; no diffing is done.
         */
        var items: List<FileManagerItem> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.recycler_item_file_manager, parent, false)) {}

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val view = holder.itemView
            // Checked on disk at bind time; a folder row shows its date instead of a size, and it
            // gets no menu.
            val isFolder = File(item.path).isDirectory
            view.findViewById<ImageView>(R.id.fileIcon).setImageResource(if (isFolder) R.drawable.ic_folder else helper.getIcon(item.extension))
            view.findViewById<TextView>(R.id.fileName).text = item.name
            view.findViewById<TextView>(R.id.fileInfo).text = when {
                isFolder -> helper.getDate(item.modifiedDate)
                // Sizes above 1 MB are shown in MB, smaller ones in KB.
                item.sizeInMb > 1 -> getString(R.string.mb_size, item.sizeInMb)
                else -> getString(R.string.kb_size, item.sizeInKb)
            }
            view.setBackgroundColor(if (item.name == markedName) ContextCompat.getColor(view.context, R.color.files_marked) else Color.TRANSPARENT)
            view.findViewById<View>(R.id.fileMenu).apply {
                // Folders get no menu, so only files can be copied or moved.
                visibility = if (isFolder) View.GONE else View.VISIBLE
                setOnClickListener { showMenu(it, item) }
            }
            view.setOnClickListener {
                if (isFolder) {
                    openFolder(item.path, null)
                } else {
                    // Files open with all_files as the sender, and then the listener's
                    // mustShowRateUs is called.
                    helper.open(requireContext(), item, "all_files")
                    listener?.mustShowRateUs()
                }
            }
        }
    }
}
