/*
 * Binds a list of DownloadObjects to rows that show a Glide thumbnail, a title and a progress bar.
 * setDownloads swaps the list and redraws every row; updateProgress redraws without changing the
 * list, so each bind reads App.downloadedLiveData again. A row click goes to the listener set
 * through setListener.
 */
package com.example.savefromNew.fragment.videosAndAudios.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.model.DownloadObject

/**
 * The horizontal row of downloads in progress above the media lists. The running download shows
 * the progress last posted to App.downloadedLiveData; queued ones show none yet.
 */
class DownloadsAdapter(val context: Context, val activity: Activity, private val requestManager: RequestManager) :
    RecyclerView.Adapter<DownloadsAdapter.ViewHolder>() {

    /**
     * Read at click time, so a listener set after binding still gets clicks; while it is null,
     * clicks are dropped.
     */
    private var adapterListener: DownloadAdapterListener? = null
    private var downloads: List<DownloadObject> = emptyList()

    interface DownloadAdapterListener {
        fun onDownloadClick(downloadObject: DownloadObject)
    }

    fun setListener(listener: DownloadAdapterListener) {
        adapterListener = listener
    }

    /**
     * Keeps the list passed in, not a copy.
     */
    fun setDownloads(downloads: ArrayList<DownloadObject>) {
        this.downloads = downloads
        notifyDataSetChanged()
    }

    fun updateProgress() = notifyDataSetChanged()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(activity.layoutInflater.inflate(R.layout.recycler_item_download, parent, false))

    override fun getItemCount() = downloads.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(downloads[position])

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image = view.findViewById<ImageView>(R.id.downloadImage)
        private val title = view.findViewById<TextView>(R.id.downloadTitle)
        private val progress = view.findViewById<ProgressBar>(R.id.downloadProgress)

        fun bind(download: DownloadObject) {
            // The placeholder shows while the thumbnail loads.
            requestManager.load(download.image).placeholder(R.drawable.video_default).centerCrop().into(image)
            title.text = download.title
            val live = App.downloadedLiveData.value
            // Only the row whose url matches the running download gets its progress, and every
            // other row is set to 0, which matters because holders are reused. E.g. live progress
            // 40 for url A: row A shows 40, row B shows 0.
            progress.progress = if (live != null && live.currentDownloadObject?.url == download.url) live.progress else 0
            itemView.setOnClickListener { adapterListener?.onDownloadClick(download) }
        }
    }
}
