/*
 * Shows the waiting and canceled downloads and forwards the row buttons: Delete to
 * OnFileInQueueDeletedListener and Restart to OnFileInQueueRestartedListener. changeDownloadQueue
 * replaces the contents and works out whether every remaining entry is canceled. It tracks the
 * canceled count between calls, so the all-canceled listener hears true only when a new
 * cancellation leaves nothing waiting.
 */
package com.example.savefromNew.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.savefromNew.R
import com.example.savefromNew.interfaceHelper.OnDownloadQueueIsAllCanceledFilesListener
import com.example.savefromNew.interfaceHelper.OnFileInQueueDeletedListener
import com.example.savefromNew.interfaceHelper.OnFileInQueueRestartedListener
import com.example.savefromNew.model.DownloadObject
import kotlinx.android.synthetic.main.queue_item_download.view.*
import kotlin.math.roundToInt

/**
 * Waiting and canceled downloads. The given list is updated in place, so the owner's reference
 * stays current.
 */
class ProcessingFilesRecyclerAdapter(
    queue: ArrayList<DownloadObject>?,
    private val allCanceledListener: OnDownloadQueueIsAllCanceledFilesListener,
    private val deletedListener: OnFileInQueueDeletedListener,
    private val restartedListener: OnFileInQueueRestartedListener
) : RecyclerView.Adapter<ProcessingFilesRecyclerAdapter.ViewHolder>() {

    /**
     * A null queue becomes an empty list owned by this adapter.
     */
    private val queue: ArrayList<DownloadObject> = queue ?: ArrayList()
    /**
     * The baseline for changeDownloadQueue, starting from the entries already canceled.
     */
    private var canceledCount = this.queue.count { it.isCanceled }

    fun changeDownloadQueue(downloadQueue: ArrayList<DownloadObject>) {
        // Copied first, so an update still works when the argument is this same list, which
        // clear() would otherwise empty.
        val items = ArrayList(downloadQueue)
        queue.clear()
        queue.addAll(items)
        notifyDataSetChanged()
        val canceled = queue.count { it.isCanceled }
        // An empty queue never counts as all canceled. For example, [A, B canceled] with a count
        // of 1 becoming [A canceled, B canceled] gives 2 > 1, so true is reported. A later call
        // with the same 2 canceled reports nothing.
        val allCanceled = queue.isNotEmpty() && canceled == queue.size
        // Only a newly canceled file that leaves nothing waiting means that no download runs now.
        if (!allCanceled || canceled > canceledCount) allCanceledListener.onDownloadQueueIsAllCanceled(allCanceled)
        canceledCount = canceled
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.queue_item_download, parent, false))

    override fun getItemCount() = queue.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val downloadObject = queue[position]
        holder.itemView.apply {
            queueItemTitle.text = downloadObject.title
            // Bytes to megabytes of 10^6 with one decimal: 1,234,567 bytes gives 12.35, rounded to
            // 12, so 1.2.
            queueItemSize.text = context.getString(R.string.queue_size_mb, ((downloadObject.filesize / 1000000.0 * 10).roundToInt() / 10.0).toString())
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.queueItemDelete.setOnClickListener {
                // NO_POSITION skips taps on a row that is being removed or rebound.
                if (adapterPosition != RecyclerView.NO_POSITION) deletedListener.onFileInQueueDeleted(queue[adapterPosition])
            }
            view.queueItemRestart.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    restartedListener.onFileInQueueRestarted(queue[adapterPosition], adapterPosition)
                    // Restart also tells the listener that not everything is canceled, without
                    // waiting for the next changeDownloadQueue.
                    allCanceledListener.onDownloadQueueIsAllCanceled(false)
                }
            }
        }
    }
}
