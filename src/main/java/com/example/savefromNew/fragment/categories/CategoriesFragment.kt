/*
 * Hosts a tabbed pager of storage categories and shows, on the video, audio, image and document
 * tabs, a badge with the number of files newer than a date stored per category. Each onStart
 * counts those files on IO threads, combines the four results and redraws the custom tab views on
 * the main thread. Selecting a badged tab clears its badge and stores its newest file date, so the
 * next count starts from there. Child pages call back into this fragment, which keeps some state
 * (back handling, the current file manager page) and forwards the rest to the host activity. It
 * also runs the guide overlay, the sort and search buttons, and analytics events for sorting and
 * tab clicks.
 */
package com.example.savefromNew.fragment.categories

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.fragment.FileManagerFragment
import com.example.savefromNew.fragment.SearchFragment
import com.example.savefromNew.fragment.allFiles.AllFilesFragment
import com.example.savefromNew.fragment.categories.adapter.CategoriesFragmentPager
import com.example.savefromNew.fragment.documentsAndDownloads.DocumentsFragment
import com.example.savefromNew.fragment.documentsAndDownloads.DownloadsFragment
import com.example.savefromNew.fragment.images.ImagesFragment
import com.example.savefromNew.fragment.videosAndAudios.BaseMediaFragment
import com.example.savefromNew.helper.AnalyticsHelperManager
import com.example.savefromNew.helper.FileManagerItemHelper
import com.example.savefromNew.helper.GetDirectoryHelper
import com.example.savefromNew.helper.SortPopupMenuHelper
import com.example.savefromNew.interfaceHelper.OnShowFileInDirectoryListener
import com.example.savefromNew.model.BadgeCount
import com.example.savefromNew.model.CategoriesBadges
import com.example.savefromNew.model.FileManagerItem
import com.example.savefromNew.model.MediaTypes
import com.example.savefromNew.model.SortType
import com.google.android.material.tabs.TabLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.custom_tab.view.*
import kotlinx.android.synthetic.main.fragment_categories.view.*

import java.util.Calendar

/**
 * Implements the child page listeners so the pager's pages can report to this fragment; most
 * callbacks go straight on to the host listener.
 */
class CategoriesFragment : Fragment(),
    BaseMediaFragment.MediaFragmentListener,
    DownloadsFragment.DownloadsFragmentListener,
    AllFilesFragment.AllFilesFragmentListener,
    ImagesFragment.ImagesFragmentListener,
    OnShowFileInDirectoryListener, DocumentsFragment.DocumentsFragmentListener {

    /**
     * Holds the stored per-category dates that badge counts compare against, and the guide-shown
     * flag set from canGoBack.
     */
    private val authentication = App.authentication
    /**
     * Set by child pages through changeCanGoBack and returned by canGoBack() whenever the guide is
     * not showing.
     */
    private var canGoBack = true
    /**
     * The host activity, set in onAttach and cleared in onDetach; every call uses ?. so callbacks
     * after detach are dropped.
     */
    private var listener: CategoriesPagerFragmentListener? = null
    /**
     * Replaced in onStart because a disposed CompositeDisposable disposes anything added to it at
     * once, so the one disposed in onStop cannot be reused.
     */
    private var disposable = CompositeDisposable()
    /**
     * Null until the first combined count arrives; while null, initTabs shows no badges.
     */
    private var categoriesBadges: CategoriesBadges? = null
    /**
     * Set when a file manager page reports itself; until then the new-folder button does nothing.
     */
    private var fileManagerFragment: FileManagerFragment? = null
    /**
     * True while the guide overlay is up; makes canGoBack() consume the back press to close it.
     */
    private var isGuideMode = false
    /**
     * Set on every unselect and consumed in onTabSelected, so a click event is sent only when
     * another tab was left first; reselecting sends nothing.
     */
    private var isChanged = false
    private lateinit var analyticsHelper: AnalyticsHelperManager

    /**
     * The host must implement this, or onAttach throws.
     */
    interface CategoriesPagerFragmentListener {
        fun showSearchFragment(fragment: SearchFragment)
        fun mustShowRateUs()
        fun removeBadge()
        fun showBrowser()
        fun onFileCopyState(isStart: Boolean)
        fun setFileManagerFragment(fileManagerFragment: FileManagerFragment, path: String?)
        fun onFileCopyOrMove(isCopy: Boolean, fileManagerItem: FileManagerItem?, fragment: FileManagerFragment)
        fun showGuideBg()
        fun hideGuideBg()
    }

    /**
     * Built in onViewCreated only when a context is present; getCustomTab and the guide methods
     * read it afterwards.
     */
    private lateinit var adapter: CategoriesFragmentPager

    companion object {

        @JvmStatic
        fun newInstance(): CategoriesFragment {
            return CategoriesFragment()

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_categories, container, false)

    /**
     * Counts are recomputed on every start, so badges reflect files added while the fragment was
     * stopped.
     */
    override fun onStart() {
        super.onStart()
        disposable = CompositeDisposable()
        getFiles()
    }

    override fun onStop() {
        super.onStop()
        // A count still running is dropped, so it never reaches a view that is gone; the next
        // start counts again.
        disposable.dispose()
    }

    /**
     * Order matters: the adapter must be set before setupWithViewPager creates the tabs, and
     * initTabs needs the adapter for titles and images.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let { context ->
            analyticsHelper = AnalyticsHelperManager(context, authentication)

            adapter = CategoriesFragmentPager(childFragmentManager, context, this)
            view.viewPager.adapter = adapter

            view.tabs.setupWithViewPager(view.viewPager)
            // On this first pass no tab has a custom view yet, so each one gets a freshly inflated
            // view.
            initTabs()
            // Runs before the tab listener below is added, so this opening selection sends no
            // click event.
            openTabDownloadedFile()

            view.sort.setOnClickListener {

                val listener = object : SortPopupMenuHelper.SortListener {
                    override fun sort(sortType: SortType) {
                        // Nothing here applies sortType to data; posting to App.mustReload is the
                        // only effect besides the analytics event.
                        App.mustReload.postValue(Unit)
                        analyticsHelper.sendEvent(
                            "storage",
                            "sort",
                            when (sortType) {
                                // Both directions map to one label, so the event does not record
                                // ascending or descending.
                                SortType.NAME, SortType.NAME_DESC -> "name"
                                SortType.DATE, SortType.DATE_DESC -> "date"
                                SortType.SIZE, SortType.SIZE_DESC -> "size"
                            }, firebaseKey = "storage_sort_method"
                        )

                    }

                }

                SortPopupMenuHelper(context, App.authentication, listener).createPopupMenu(it).showPopupMenu()
            }

            view.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {

                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    isChanged = true
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Redraws every tab so colors follow the selection and the newly selected
                    // tab's badge is cleared and its date stored.
                    initTabs()

                    // Position 5 is the all-files tab (the search and analytics mappings below
                    // treat it so); the new-folder button is shown only there.
                    if (tab == requireView().tabs.getTabAt(5)) {
                        requireView().newFolder.visibility = View.VISIBLE
                    } else {
                        requireView().newFolder.visibility = View.GONE
                    }

                    if (isChanged) {
                        isChanged = false
                        when (tab?.position) {
                            0 -> analyticsHelper.sendEvent(
                                "storage",
                                "click",
                                "videos",
                                firebaseKey = "storage_tap_video"
                            )
                            1 -> analyticsHelper.sendEvent(
                                "storage",
                                "click",
                                "audios",
                                firebaseKey = "storage_tap_audio"
                            )
                            2 -> analyticsHelper.sendEvent(
                                "storage",
                                "click",
                                "images",
                                firebaseKey = "storage_tap_images"
                            )
                            3 -> analyticsHelper.sendEvent(
                                "storage",
                                "click",
                                "documents",
                                firebaseKey = "storage_tap_documents"
                            )
                            4 -> analyticsHelper.sendEvent(
                                "storage",
                                "click",
                                "downloads",
                                firebaseKey = "storage_tap_downloads"
                            )
                            5 -> analyticsHelper.sendEvent("storage", "click", "files", firebaseKey = "storage_tap_files")
                        }
                    }

                }

            })
        }

        // Swallow clicks so they don't reach the views behind the guide overlay
        requireView().guideBg.setOnClickListener { }

        // Delegates to whichever file manager page last reported itself through
        // setFileManagerFragment.
        view.newFolder.setOnClickListener {
            fileManagerFragment?.createDirectoryClicked()
        }

        view.search.setOnClickListener {
            analyticsHelper.sendEvent("storage", "search")
            // The search scope follows the selected tab; position 5, or any other unmatched
            // position, searches all files. The search fragment reports back to this fragment,
            // which lets onShowFileInDirectory jump to the result.
            listener?.showSearchFragment(SearchFragment.newInstance(when (requireView().tabs.selectedTabPosition) {
                0 -> MediaTypes.VIDEO
                1 -> MediaTypes.AUDIO
                2 -> MediaTypes.IMAGES
                3 -> MediaTypes.DOCUMENTS
                4 -> MediaTypes.DOWNLOADS
                else -> MediaTypes.ALL_FILES
            }).apply { listener = this@CategoriesFragment })
        }

    }

    private fun getAction(sort: SortType): String {
        return when (sort) {
            SortType.NAME, SortType.NAME_DESC -> "sort_by_name"
            SortType.DATE, SortType.DATE_DESC -> "sort_by_date"
            SortType.SIZE, SortType.SIZE_DESC -> "sort_by_size"

        }
    }

    /**
     * Walks every tab: an existing custom view is recolored and given its badge, a missing one is
     * created. Only positions 0 to 3 can get a badge; downloads and all files always pass null.
     */
    private fun initTabs() {
        if (requireView().tabs == null) {
            return
        }

        for (i in 0 until requireView().tabs.tabCount) {
            if (requireView().tabs.getTabAt(i)?.customView != null) {
                updateCustomTab(requireView().tabs.getTabAt(i)!!.customView!!,
                        isSelected = requireView().tabs.getTabAt(i)?.isSelected ?: false,
                        countOfBadges = when (i) {
                            0 -> {
                                categoriesBadges?.videoBadge
                            }
                            1 -> {
                                categoriesBadges?.audiosBadge
                            }
                            2 -> {
                                categoriesBadges?.imagesBadge
                            }
                            3 -> {
                                categoriesBadges?.docsBadge
                            }
                            else -> {
                                null
                            }
                        })
            } else {
                requireView().tabs.getTabAt(0)?.setIcon(R.drawable.ic_videos)
                requireView().tabs.getTabAt(i)?.customView = getCustomTab(i, requireView().tabs.getTabAt(i)?.isSelected ?: false)
            }
        }
    }

    /**
     * Inflates a tab view with the adapter's title and image for this position; it starts without
     * a badge, which appears on a later initTabs pass once counts exist.
     */
    private fun getCustomTab(position: Int, isSelected: Boolean = false): View {
        val v = LayoutInflater.from(context).inflate(R.layout.custom_tab, null)
        v.tabTitle.text = adapter.getPageTitle(position)
        v.tabImage.setImageResource(adapter.getPageImage(position))
        updateCustomTab(v, isSelected)

        return v
    }

    /**
     * Selected tabs use the primary color, others gray. The badge is hidden when there is no count
     * or it is zero. A selected tab with new files hides its badge, zeroes the count and stores
     * lastItemDate for that category. Example: stored video date 1000, files dated 900, 1200 and
     * 1500 give count 2 and lastItemDate 1500; selecting tab 0 stores 1500, so the next count is 0
     * until a newer file appears.
     */
    private fun updateCustomTab(view: View, isSelected: Boolean = false, countOfBadges: BadgeCount? = null) {
        val color = if (isSelected) ContextCompat.getColor(view.context, R.color.colorPrimary)
        else ContextCompat.getColor(view.context, R.color.custom_gray_1)

        if (countOfBadges == null || countOfBadges.countOfNewFiles == 0) {
            view.badge.visibility = View.GONE

        } else {
            view.badge.visibility = View.VISIBLE
            view.badge.text = countOfBadges.countOfNewFiles.toString()
            if (isSelected) {
                view.badge.visibility = View.GONE

                // Zeroes the count in the shared object held by categoriesBadges, so later
                // initTabs calls keep the badge hidden until getFiles replaces it.
                countOfBadges.countOfNewFiles = 0

                // Only the selected tab reaches this branch, so the selected position is also the
                // position of the tab being drawn.
                when (requireView().tabs.selectedTabPosition) {
                    0 -> authentication.setDateOfVideos(countOfBadges.lastItemDate)
                    1 -> authentication.setDateOfAudios(countOfBadges.lastItemDate)
                    2 -> authentication.setDateOfImages(countOfBadges.lastItemDate)
                    3 -> authentication.setDateOfDocs(countOfBadges.lastItemDate)
                }
            }
        }

        view.tabImage.setColorFilter(color)
        view.tabTitle.setTextColor(color)
    }

    /**
     * Builds four one-shot pipelines, each emitting Unit, moving to the IO scheduler, counting,
     * then returning to the main thread. combineLatest emits only after all four have emitted, and
     * each emits once, so the subscriber runs at most once per start. If the context is gone, the
     * filter drops the Unit, that pipeline never emits, and no badges update.
     */
    private fun getFiles() {
        //countOfNewVideos
        val countOfNewVideosO = Observable.just(Unit).observeOn(Schedulers.io()).filter {
            context != null
        }.map {
            val videos = FileManagerItemHelper().getVideos(context).sortedByDescending { it.size }.sortedByDescending { it.title }

            // Only files strictly newer than the stored date count; a file dated exactly the
            // stored date is treated as seen.
            val videosCountO = videos.filter { it.modifiedDate > authentication.dateVideos }

            // lastItemDate is the newest modification date; with no files it is the current time,
            // so selecting the tab then stores the present moment.
            BadgeCount(videosCountO.size, videos.maxOfOrNull { it.modifiedDate }
                    ?: Calendar.getInstance().timeInMillis)

        }.observeOn(AndroidSchedulers.mainThread())

        //countOfNewAudios
        val countOfNewAudiosO = Observable.just(Unit).observeOn(Schedulers.io()).filter {
            context != null
        }.map {
            val audios = FileManagerItemHelper().getAudios(context).sortedByDescending { it.size }.sortedByDescending { it.title }

            val audiosCountO = audios.filter { it.modifiedDate > authentication.dateAudios }

            BadgeCount(audiosCountO.size, audios.maxOfOrNull { it.modifiedDate }
                    ?: Calendar.getInstance().timeInMillis)

        }.observeOn(AndroidSchedulers.mainThread())

        //countOfNewImages
        val countOfNewImagesO = Observable.just(Unit).observeOn(Schedulers.io()).filter {
            context != null
        }.map {
            val images = FileManagerItemHelper().getImages(context).sortedByDescending { it.size }.sortedByDescending { it.title }

            val imagesCountO = images.filter { it.modifiedDate > authentication.dateImages }

            BadgeCount(imagesCountO.size, images.maxOfOrNull { it.modifiedDate }
                    ?: Calendar.getInstance().timeInMillis)

        }.observeOn(AndroidSchedulers.mainThread())

        //countOfNewDocs
        val countOfNewDocsO = Observable.just(Unit).observeOn(Schedulers.io()).filter {
            context != null
        }.map {
            // Documents are found by scanning two directory levels above external storage rather
            // than through FileManagerItemHelper like the other three.
            val docs = GetDirectoryHelper().findDocuments(Environment.getExternalStorageDirectory().parentFile.parentFile)
                    .sortedByDescending { it.title }

            val docsCountO = docs.filter { it.modifiedDate > authentication.dateDocs }

            BadgeCount(docsCountO.size, docs.maxOfOrNull { it.modifiedDate }
                    ?: Calendar.getInstance().timeInMillis)

        }.observeOn(AndroidSchedulers.mainThread())

        // Results are stored first and then drawn, because initTabs reads categoriesBadges.
        Observables.combineLatest(countOfNewVideosO, countOfNewAudiosO, countOfNewImagesO, countOfNewDocsO) { videos, audios, images, docs ->
            CategoriesBadges(videos, audios, images, docs)
        }.subscribe {
            categoriesBadges = it
            initTabs()
        }.addTo(disposable)

    }

    /**
     * Picks the first tab from values in the "shared_prefs_events" preferences. A nonzero
     * finished-files value selects the tab whose index is stored as the downloaded file type
     * (default 0); otherwise an open-zip or open-directory flag selects the all-files tab. Nothing
     * here clears those values.
     */
    private fun openTabDownloadedFile() {
        val sharedPrefs = activity?.getSharedPreferences("shared_prefs_events", 0)

        if (sharedPrefs?.getInt("shared_prefs_finished_files_badges", 0) != 0) {
            val typeOfTypeFile = sharedPrefs?.getInt("downloaded_file_type", 0)
            requireView().tabs.getTabAt(typeOfTypeFile!!)?.select()

        } else {
            val isOpeningExtracted = sharedPrefs?.getBoolean("open_zip_file", false)
            val isOpeningDirectory = sharedPrefs?.getBoolean("open_directory", false)

            if (isOpeningExtracted == true) {
                requireView().tabs.getTabAt(5)?.select()
            } else if (isOpeningDirectory == true) {
                requireView().tabs.getTabAt(5)?.select()
            }
        }
    }


    /**
     * Fails fast when the host cannot receive the forwarded callbacks.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CategoriesPagerFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement CategoriesPagerFragmentListener")
        }

    }


    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This and the following callbacks pass child events straight to the host; after onDetach they
     * do nothing.
     */
    override fun mustShowRateUs() {
        listener?.mustShowRateUs()
    }

    override fun removeBadge() {
        listener?.removeBadge()
    }

    override fun showBrowser() {
        listener?.showBrowser()
    }

    override fun onFileCopyState(isStart: Boolean) {
        listener?.onFileCopyState(isStart)
    }

    override fun onFileCopyOrMove(isCopy: Boolean, fileManagerItem: FileManagerItem?, fragment: FileManagerFragment) {
        listener?.onFileCopyOrMove(isCopy, fileManagerItem, fragment)

    }

    /**
     * Only stored here; read by canGoBack() when the guide is not showing.
     */
    override fun changeCanGoBack(canGoBack: Boolean) {
        this.canGoBack = canGoBack
    }

    /**
     * Kept for the new-folder button and also passed on to the host.
     */
    override fun setFileManagerFragment(fileManagerFragment: FileManagerFragment, path: String?) {
        this.fileManagerFragment = fileManagerFragment
        listener?.setFileManagerFragment(fileManagerFragment, path)

    }

    /**
     * Moves to the next tab; on the last tab getTabAt returns null and nothing happens.
     */
    override fun changeTab() {
        requireView().tabs.getTabAt(requireView().tabs.selectedTabPosition + 1)?.select()
    }

    /**
     * Switches to the all-files tab and asks its page to list parentPath with fileName; if that
     * page does not exist yet in the adapter, only the tab switch happens.
     */
    override fun onShowFileInDirectory(parentPath: String?, fileName: String?) {
        requireView().tabs.getTabAt(5)?.select()
        adapter.allFilesFragment?.getFiles(parentPath!!, fileName)
    }

    /**
     * Enters guide mode and locks paging. The one-second fade-in, the visible overlay and the host
     * notice happen only on API 21 and above.
     */
    override fun showGuideBg() {
        isGuideMode = true
        requireView().viewPager.setDisable(true)
        if (Build.VERSION.SDK_INT >= 21) {
            val anim = AlphaAnimation(0.0f, 1.0f)
            anim.duration = 1000
            requireView().guideBg.startAnimation(anim)
            requireView().guideBg.visibility = View.VISIBLE
            listener?.showGuideBg()
        }
    }

    /**
     * Leaves guide mode and unlocks paging at once. The remaining steps run only if the overlay is
     * not already GONE: child pages hide their own guides, and on API 21 and above the overlay
     * fades out over one second and becomes GONE when the animation ends.
     */
    override fun hideGuideBg() {
        isGuideMode = false
        requireView().viewPager.setDisable(false)

        if (requireView().guideBg.visibility != View.GONE) {
            sendStorageEvent("tab_video", "mp4", "shading_play")
            adapter.documentsFragment?.hideGuideBG()
            adapter.videosFragment?.hideGuideBG()
            adapter.audiosFragment?.hideGuideBG()
            adapter.imagesFragment?.hideGuideBG()

            if (Build.VERSION.SDK_INT >= 21) {
                val anim = AlphaAnimation(1f, 0f)
                anim.duration = 1000
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {
                        requireView().guideBg.visibility = View.GONE
                    }

                    override fun onAnimationStart(animation: Animation) {

                    }

                })
                requireView().guideBg.startAnimation(anim)

                listener?.hideGuideBg()
            }
        }
    }

    /**
     * While the guide is up, back is consumed: the guide is marked as shown, the overlay and the
     * child guides are hidden, and false is returned. Otherwise the value last reported by a child
     * page is returned.
     */
    fun canGoBack(): Boolean {
        return if (isGuideMode) {
            authentication.highlightedGuideShown()
            hideGuideBg()
            adapter.videosFragment?.hideGuideBG()
            adapter.audiosFragment?.hideGuideBG()
            adapter.imagesFragment?.hideGuideBG()

            false
        } else canGoBack
    }

    private fun sendStorageEvent(tabName: String, fileType: String, event: String) {
    }
}
