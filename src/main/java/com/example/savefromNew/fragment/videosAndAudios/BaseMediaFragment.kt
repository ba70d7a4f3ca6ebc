/*
 * Lists the video or audio files found on storage, choosing the mode from the is_video argument
 * that newInstance sets (videos when there are no arguments). load() scans, sorts and groups the
 * files, builds a MediaAdapterModel with the matching downloads, and pushes it into whichever
 * adapter onViewCreated created; it runs on resume, when App.mustReload fires, and after a delete
 * or rename. Changes to App.downloadedLiveData or App.downloadedQueue go through refreshDownloads,
 * which reloads only when the download list changed or a download finished. guideShown ties the
 * guide overlay to the host's MediaFragmentListener.
 */
package com.example.savefromNew.fragment.videosAndAudios

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.fragment.BaseFragment
import com.example.savefromNew.fragment.BrowserFragment
import com.example.savefromNew.fragment.videosAndAudios.adapter.AudiosAdapter
import com.example.savefromNew.fragment.videosAndAudios.adapter.DownloadsAdapter
import com.example.savefromNew.fragment.videosAndAudios.adapter.VideosAdapter
import com.example.savefromNew.helper.FileManagerItemHelper
import com.example.savefromNew.model.DownloadObject
import com.example.savefromNew.model.FileManagerItem
import com.example.savefromNew.model.GalleryItem
import com.example.savefromNew.model.MediaAdapterModel
import kotlinx.android.synthetic.main.fragment_media.*
import java.io.File

/**
 * The videos tab (two files a row) or the audios tab (one a row): media on the device grouped
 * under the current sort's headers, with the downloads in progress of that kind as the first row.
 * The videos tab also runs the highlighted guide while Authentication allows it.
 */
class BaseMediaFragment : BaseFragment(), VideosAdapter.VideoAdapterListener, AudiosAdapter.AudioAdapterListener,
    DownloadsAdapter.DownloadAdapterListener {

    /**
     * Implemented by the host; showGuideBg and hideGuideBg drive the guide overlay, and
     * mustShowRateUs is called after each opened file.
     */
    interface MediaFragmentListener {
        fun showGuideBg()
        fun hideGuideBg()
        fun changeTab()
        fun mustShowRateUs()
    }

    /**
     * Set by the host; while it is null, the guide and rate prompts are skipped without error.
     */
    var listener: MediaFragmentListener? = null
    private val helper = FileManagerItemHelper()
    /**
     * Read from the arguments on each access; without arguments the fragment acts as the videos
     * tab.
     */
    private val isVideo get() = arguments?.getBoolean(ARG_IS_VIDEO) ?: true
    private var videosAdapter: VideosAdapter? = null
    private var audiosAdapter: AudiosAdapter? = null
    /**
     * Last model pushed to the adapter: onResume reads its mediaFiles to decide on the guide, and
     * refreshDownloads compares its downloads by url.
     */
    private var model = MediaAdapterModel(emptyList(), arrayListOf())
    /**
     * True while the guide overlay is up; mediaClicked and tooltipShown read it, and hideGuideBG
     * clears it.
     */
    private var guideShown = false

    companion object {
        private const val ARG_IS_VIDEO = "is_video"

        @JvmStatic
        fun newInstance(isVideo: Boolean) = BaseMediaFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_IS_VIDEO, isVideo) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_media, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mediaRecycler.layoutManager = LinearLayoutManager(context)
        // Only one of videosAdapter and audiosAdapter is set, so the null-safe calls elsewhere
        // reach just the adapter in use.
        mediaRecycler.adapter = if (isVideo) {
            // The last argument is 3/8 of the screen width in pixels, e.g. 1080 * 3 / 8 = 405 with
            // integer division.
            VideosAdapter(requireContext(), requireActivity(), this, resources.displayMetrics.widthPixels * 3 / 8)
                .also { it.listener = this; videosAdapter = it }
        } else {
            AudiosAdapter(requireContext(), requireActivity(), this).also { it.listener = this; audiosAdapter = it }
        }
        // Observers are bound to viewLifecycleOwner, so they stop with the view; LiveData also
        // delivers its current value on start, which can trigger load or refreshDownloads right
        // away.
        App.mustReload.observe(viewLifecycleOwner, Observer { load() })
        App.downloadedLiveData.observe(viewLifecycleOwner, Observer { refreshDownloads() })
        App.downloadedQueue.observe(viewLifecycleOwner, Observer { refreshDownloads() })
    }

    override fun onResume() {
        super.onResume()
        // load runs before the guide check, so the check sees the freshly scanned files.
        load()
        // The guide is only for the videos tab, needs at least one row, is skipped while
        // guideShown is already true, and runs only while Authentication allows it.
        if (isVideo && !guideShown && model.mediaFiles.isNotEmpty() && App.authentication.canShowHighlightedGuide()) {
            guideShown = true
            listener?.showGuideBg()
        }
    }

    private fun load() {
        // Returns early when there is no view, since emptyView belongs to the inflated layout.
        if (view == null) return
        // Sorting first matters because groupBy keeps first-seen order for both keys and items, so
        // headers and rows follow the sort.
        val files = helper.sort(if (isVideo) helper.getVideos(context) else helper.getAudios(context))
        // Videos pair up within a group: a group of 5 files gives rows (1,2), (3,4), (5,null), and
        // a pair never crosses a header. Audios get one file per row.
        val rows = files.groupBy { helper.getGroup(it, getSize(it)) }.flatMap { (group, items) ->
            if (isVideo) items.chunked(2) { GalleryItem(it[0], it.getOrNull(1), group) } else items.map { GalleryItem(it, null, group) }
        }
        model = MediaAdapterModel(rows, getDownloads())
        // The tab that lists the file just downloaded highlights its row once.
        App.newFileName.takeIf { name -> files.any { it.name == name } }?.let {
            // Clearing it stops later loads from highlighting the row again; a name that matches
            // none of this tab's files is left for the tab that lists it.
            App.newFileName = ""
            videosAdapter?.newTitleForAnimation = it
            audiosAdapter?.newTitleForAnimation = it
        }
        videosAdapter?.mediaModel = model
        audiosAdapter?.mediaModel = model
        // The empty view shows only when there are neither files nor downloads of this kind.
        emptyView.visibility = if (rows.isEmpty() && model.downloads.isEmpty()) View.VISIBLE else View.GONE
    }

    /** The running download (while under 100 %) and the queued ones that belong to this tab. */
    private fun getDownloads(): ArrayList<DownloadObject> {
        // At progress 100 the running download counts as done and is left out, so it appears among
        // the files instead of the downloads.
        val current = App.downloadedLiveData.value?.takeIf { it.progress < 100 }?.currentDownloadObject
        // Running download first, then the queue; distinctBy keeps the first copy when the running
        // one is also queued. The format picks the tab, e.g. MP3 gives .mp3, then mp3, then tab 1,
        // so it shows only under audios; an unknown format gives "" and tab 4, so it shows in
        // neither tab.
        return ArrayList((listOfNotNull(current) + App.downloadedQueue.value.orEmpty()).distinctBy { it.url }
            .filter { helper.getGalleryTabType(helper.getFormat(it).removePrefix(".")) == if (isVideo) 0 else 1 })
    }

    // A finished or newly started download changes the lists; otherwise only the progress moves.
    private fun refreshDownloads() {
        // The url lists are compared in order, so a reordered queue also counts as a change and
        // triggers a full load.
        if (App.downloadedLiveData.value?.progress == 100 || getDownloads().map { it.url } != model.downloads.map { it.url }) {
            load()
        } else {
            videosAdapter?.updateProgress()
            audiosAdapter?.updateProgress()
        }
    }

    /**
     * Rebinding every row lets the adapters read tooltipShown() again, which is now false.
     */
    fun hideGuideBG() {
        guideShown = false
        videosAdapter?.notifyDataSetChanged()
        audiosAdapter?.notifyDataSetChanged()
    }

    override fun mediaClicked(media: FileManagerItem) {
        // Clicking while the guide is up records it in Authentication and asks the host to hide
        // the overlay before the file opens.
        if (guideShown) {
            App.authentication.highlightedGuideShown()
            listener?.hideGuideBg()
        }
        helper.open(requireContext(), media)
        listener?.mustShowRateUs()
    }

    override fun share(fileManagerItem: FileManagerItem, isVideo: Boolean) = helper.share(requireContext(), fileManagerItem)

    override fun remove(fileManagerItem: FileManagerItem) {
        // Reloads only when delete returned true; a failed delete leaves the list as it was.
        if (File(fileManagerItem.path).delete()) load()
    }

    /**
     * The renamed item passed to the callback is ignored, since load rescans storage anyway.
     */
    override fun rename(fileManagerItem: FileManagerItem, isVideo: Boolean) = helper.rename(requireContext(), fileManagerItem) { load() }

    /**
     * Lets adapter rows know whether the guide overlay is up.
     */
    override fun tooltipShown(): Boolean = guideShown

    // The queue screen belongs to the host activity, which shows it for the browser too.
    override fun onDownloadClick(downloadObject: DownloadObject) {
        (activity as? BrowserFragment.BrowserFragmentListener)?.showDownloads()
    }
}
