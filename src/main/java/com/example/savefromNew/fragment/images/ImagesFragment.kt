/*
 * Shows the device's images in a three-column grid, with a full-width header row before each group
 * of the current sort. The adapter holds a mixed list in which strings are headers and
 * FileManagerItems are images. The span lookup, the view type and the bind all tell rows apart by
 * that type. The list is rebuilt on resume, on App.mustReload, and after a delete or rename from
 * the popup.
 */
package com.example.savefromNew.fragment.images

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.fragment.BaseFragment
import com.example.savefromNew.helper.FileManagerItemHelper
import com.example.savefromNew.model.FileManagerItem
import kotlinx.android.synthetic.main.fragment_images.*
import java.io.File

/** The images tab: a grid of the device's images under the sort's group headers; tap opens one, long press gives share/delete/rename. */
class ImagesFragment : BaseFragment() {

    interface ImagesFragmentListener {
        fun mustShowRateUs()
    }

    var listener: ImagesFragmentListener? = null
    private val helper = FileManagerItemHelper()
    private val adapter = ImagesAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_images, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imagesRecycler.layoutManager = GridLayoutManager(context, COLUMNS).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Header rows take all COLUMNS spans, and images take one.
                override fun getSpanSize(position: Int) = if (adapter.rows[position] is String) COLUMNS else 1
            }
        }
        imagesRecycler.adapter = adapter
        App.mustReload.observe(viewLifecycleOwner, Observer { load() })
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        if (view == null) return
        val images = helper.sort(helper.getImages(context))
        // groupBy keeps groups in order of first appearance, so the sorted order survives, and an
        // empty group name adds no header. Example: a and b in group X, then c in Y, give X, a, b,
        // Y, c.
        adapter.rows = images.groupBy { helper.getGroup(it, getSize(it)) }.flatMap { (group, items) -> listOfNotNull(group.ifEmpty { null }) + items }
        emptyView.visibility = if (images.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Turns a group equal to today's or yesterday's date string into a word; other groups are
     * shown as they are.
     */
    private fun label(group: String) = when (group) {
        helper.getDate(System.currentTimeMillis()) -> getString(R.string.today)
        // 24 * 3600 * 1000 is one day in milliseconds.
        helper.getDate(System.currentTimeMillis() - 24 * 3600 * 1000) -> getString(R.string.yesterday)
        else -> group
    }

    // Rows drawn while the guide overlay was up are drawn again.
    fun hideGuideBG() = adapter.notifyDataSetChanged()

    private fun showMenu(anchor: View, item: FileManagerItem) {
        val layout = layoutInflater.inflate(R.layout.popup_gallery, null)
        val window = PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, resources.getDimensionPixelSize(R.dimen.gallery_popup_height), true)
        layout.findViewById<View>(R.id.share).setOnClickListener {
            helper.share(requireContext(), item)
            window.dismiss()
        }
        layout.findViewById<View>(R.id.delete).setOnClickListener {
            // The grid reloads only if the file was deleted; the popup closes either way.
            if (File(item.path).delete()) load()
            window.dismiss()
        }
        layout.findViewById<View>(R.id.edit).setOnClickListener {
            // Reloads from the rename callback, which runs after the popup has closed.
            helper.rename(requireContext(), item) { load() }
            window.dismiss()
        }
        window.showAsDropDown(anchor)
    }

    private inner class ImagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /** Group headers (String) each followed by its images. */
        var rows: List<Any> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * 1 marks a header row and 0 an image.
         */
        override fun getItemViewType(position: Int) = if (rows[position] is String) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 1) return object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.recycler_item_image_header, parent, false)) {}
            val view = layoutInflater.inflate(R.layout.recycler_item_image, parent, false)
            // Each cell is as tall as a column is wide; for example, a screen 1080 px wide gives
            // 360 px.
            view.layoutParams.height = parent.resources.displayMetrics.widthPixels / COLUMNS
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = rows[position] as? FileManagerItem
            if (item == null) {
                (holder.itemView as TextView).text = label(rows[position] as String)
                return
            }
            val image = holder.itemView.findViewById<ImageView>(R.id.imageThumb)
            // Glide loads the thumbnail from the path and shows the images icon until the
            // thumbnail is ready.
            Glide.with(image).load(item.path).placeholder(R.drawable.ic_images).centerCrop().into(image)
            holder.itemView.setOnClickListener {
                helper.open(requireContext(), item)
                listener?.mustShowRateUs()
            }
            holder.itemView.setOnLongClickListener {
                showMenu(it, item)
                true
            }
        }
    }

    companion object {
        private const val COLUMNS = 3
    }
}
