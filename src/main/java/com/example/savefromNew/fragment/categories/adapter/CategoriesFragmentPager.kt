/*
 * Supplies the six pages to a ViewPager and wires each page to the host as its listener. getItem
 * only builds a fresh fragment. instantiateItem sets the listener and keeps a reference to each
 * page so the host can reach it later. The title and icon arrays are read by position, so they
 * must stay in the same order as getItem.
 */
package com.example.savefromNew.fragment.categories.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.example.savefromNew.R
import com.example.savefromNew.fragment.allFiles.AllFilesFragment
import com.example.savefromNew.fragment.categories.CategoriesFragment
import com.example.savefromNew.fragment.documentsAndDownloads.DocumentsFragment
import com.example.savefromNew.fragment.documentsAndDownloads.DownloadsFragment
import com.example.savefromNew.fragment.images.ImagesFragment
import com.example.savefromNew.fragment.videosAndAudios.BaseMediaFragment

/**
 * The six pages of the files screen: 0 videos, 1 audios, 2 images, 3 documents, 4 downloads,
 * 5 all files. Only the shown page is resumed; each page reports to [host].
 */
class CategoriesFragmentPager(fm: FragmentManager, private val context: Context, private val host: CategoriesFragment) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Each reference stays null until its page has been instantiated.
     */
    var videosFragment: BaseMediaFragment? = null
        private set
    var audiosFragment: BaseMediaFragment? = null
        private set
    var imagesFragment: ImagesFragment? = null
        private set
    var documentsFragment: DocumentsFragment? = null
        private set
    var allFilesFragment: AllFilesFragment? = null
        private set

    /**
     * Must match the sizes of TITLES and IMAGES.
     */
    override fun getCount() = 6

    override fun getItem(position: Int): Fragment = when (position) {
        // true builds the videos page and false the audios page.
        0 -> BaseMediaFragment.newInstance(true)
        1 -> BaseMediaFragment.newInstance(false)
        2 -> ImagesFragment()
        3 -> DocumentsFragment()
        4 -> DownloadsFragment()
        else -> AllFilesFragment()
    }

    // Also called for pages restored by the fragment manager, so listeners and references are set for those too.
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        when (fragment) {
            is BaseMediaFragment -> {
                fragment.listener = host
                // Both media pages have one type, so the position tells them apart.
                if (position == 0) videosFragment = fragment else audiosFragment = fragment
            }
            is ImagesFragment -> {
                fragment.listener = host
                imagesFragment = fragment
            }
            is DocumentsFragment -> {
                fragment.listener = host
                documentsFragment = fragment
            }
            is DownloadsFragment -> fragment.listener = host
            is AllFilesFragment -> {
                fragment.listener = host
                allFilesFragment = fragment
            }
        }
        return fragment
    }

    /**
     * The position indexes TITLES directly; for example 4 gives tab_downloads.
     */
    override fun getPageTitle(position: Int): CharSequence = context.getString(TITLES[position])

    fun getPageImage(position: Int): Int = IMAGES[position]

    companion object {
        private val TITLES = intArrayOf(R.string.tab_videos, R.string.tab_audios, R.string.tab_images, R.string.tab_documents, R.string.tab_downloads, R.string.tab_all_files)
        private val IMAGES = intArrayOf(R.drawable.ic_videos, R.drawable.ic_audio, R.drawable.ic_images, R.drawable.ic_documents, R.drawable.ic_downloads, R.drawable.ic_all_files)
    }
}
