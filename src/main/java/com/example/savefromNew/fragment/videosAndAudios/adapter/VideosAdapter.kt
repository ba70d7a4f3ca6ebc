/*
 * Lists media files in a RecyclerView as rows of up to two items each, with an optional leading
 * row that hosts a horizontal list of active downloads. Both lists live in mediaModel, and
 * assigning a new model redraws every row. When downloads exist, every gallery row sits one
 * position lower, and getRealPosition maps an adapter position back to an index in mediaFiles.
 * Each gallery row loads thumbnails with Glide, looks up album art through MediaStore for audio,
 * shows date headers and guide overlays, and opens a popup menu that forwards share, delete and
 * rename to VideoAdapterListener and logs analytics. While the listener reports a shown tooltip,
 * most clicks and menus are suppressed.
 */
package com.example.savefromNew.fragment.videosAndAudios.adapter

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.helper.AnalyticsHelperManager
import com.example.savefromNew.helper.FileManagerItemHelper
import com.example.savefromNew.model.AnalyticsConstants
import com.example.savefromNew.model.FileManagerItem
import com.example.savefromNew.model.GalleryItem
import com.example.savefromNew.model.MediaAdapterModel
import com.example.savefromNew.model.VideoAndAudioAdapterSections
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class VideosAdapter(
    val context: Context,
    val activity: Activity,
    val downloadAdapterListener: DownloadsAdapter.DownloadAdapterListener,
    val itemHeight: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Formatted once in init with the same pattern as the item dates they are compared to, so they
     * reflect the day the adapter was created and are not recomputed later.
     */
    private val today: String
    private val yesterday: String
    /**
     * A single nested adapter is reused on every bind of the downloads row, so updateProgress can
     * reach the same instance that the inner RecyclerView shows.
     */
    private val downloadsAdapter: DownloadsAdapter
    var listener: VideoAdapterListener? = null
    val analyticsHelper: AnalyticsHelperManager
    /**
     * The setter calls notifyDataSetChanged, so replacing the whole model refreshes every row;
     * changing the lists inside it without assigning a new model sends no notification.
     */
    var mediaModel = MediaAdapterModel(emptyList(), arrayListOf())
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Name of a file whose "downloaded" overlay should flash once; bind resets it to empty as soon
     * as a row matches it, so the animation does not repeat on later binds.
     */
    var newTitleForAnimation = ""

    init {
        // The pattern gives a day, a short month name and a year, matching the text format that
        // item.date is compared with when choosing a header label.
        val format = SimpleDateFormat("dd, MMM yyyy", Locale.getDefault())
        today = format.format(Date())
        yesterday = format.format(Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)))
        downloadsAdapter = DownloadsAdapter(context, activity, Glide.with(context))
        analyticsHelper = AnalyticsHelperManager(context, App.authentication)

    }

    /**
     * The view type comes from getItemViewType, so only the downloads row gets the downloading
     * layout and every other row gets the two-column gallery layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VideoAndAudioAdapterSections.DOWNLOADS.ordinal)
            DownloadsViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item_downloading, parent, false)
            )
        else
            ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item_gallery_videos, parent, false)
            )
    }

    /**
     * With 5 rows in mediaFiles and any downloads present, the count is 6 because the downloads
     * row is added at the top; with no downloads it is 5.
     */
    override fun getItemCount(): Int {
        return if (mediaModel.downloads.isEmpty()) {
            mediaModel.mediaFiles.size
        } else {
            mediaModel.mediaFiles.size + 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == VideoAndAudioAdapterSections.DOWNLOADS.ordinal) {
            (holder as DownloadsViewHolder).bind()
        } else (holder as ViewHolder).bind()
    }

    /**
     * Only position 0 can be the downloads row, and only while the downloads list is non-empty.
     */
    override fun getItemViewType(position: Int): Int {
        if (mediaModel.downloads.isNotEmpty() && position == 0) {
            return VideoAndAudioAdapterSections.DOWNLOADS.ordinal
        }
        return VideoAndAudioAdapterSections.MEDIA.ordinal

    }

    /**
     * When downloads exist, the listener's tooltipShown is called first; the nested adapter then
     * refreshes its progress display.
     */
    fun updateProgress() {
        if(mediaModel.downloads.isNotEmpty()){
            listener?.tooltipShown()
        }
        downloadsAdapter.updateProgress()
    }

    /**
     * The menu passes true for isVideo on share and rename. A true result from tooltipShown
     * suppresses clicks and menus in the gallery rows.
     */
    interface VideoAdapterListener {
        fun mediaClicked(fileManagerItem: FileManagerItem)
        fun rename(fileManagerItem: FileManagerItem, isVideo: Boolean)
        fun remove(fileManagerItem: FileManagerItem)
        fun share(fileManagerItem: FileManagerItem, isVideo: Boolean)
        fun tooltipShown(): Boolean
    }

    inner class DownloadsViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Listener, data, a fresh horizontal layout manager and the adapter are set again on every
         * bind, so the inner list always shows the latest downloads from mediaModel.
         */
        fun bind() {
            downloadsAdapter.setListener(downloadAdapterListener)
            downloadsAdapter.setDownloads(mediaModel.downloads)
            view.findViewById<RecyclerView>(R.id.downloadsRecycler)
                .layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            view.findViewById<RecyclerView>(R.id.downloadsRecycler)
                .adapter = downloadsAdapter
        }
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Listeners set here are created once per holder and read the item when the click happens,
         * so they stay correct after the holder is recycled to another position.
         */
        init {
            view.apply {
                findViewById<View>(R.id.leftBg).setOnClickListener {
                    it.visibility = View.GONE
                }
                findViewById<View>(R.id.rightBg).setOnClickListener {
                    it.visibility = View.GONE
                }
                findViewById<ImageView>(R.id.firstImage).setOnClickListener {
                    videoClicked(mediaModel.mediaFiles[getRealPosition()].first)
                }
                findViewById<TextView>(R.id.firstTitle).setOnClickListener {
                    videoClicked(mediaModel.mediaFiles[getRealPosition()].first)
                }
                findViewById<ImageView>(R.id.secondImage).setOnClickListener {
                    // The second item is forced non-null here, but the second image and title are
                    // made GONE by setSecondViewVisibility whenever that item is absent, so they
                    // cannot be clicked then.
                    videoClicked(mediaModel.mediaFiles[getRealPosition()].second!!)
                }
                findViewById<TextView>(R.id.secondTitle).setOnClickListener {
                    videoClicked(mediaModel.mediaFiles[getRealPosition()].second!!)
                }
                // Closing either guide hides it and records in App.authentication that a guide was
                // shown, so later binds can leave it hidden.
                findViewById<ImageView>(R.id.closeLeftGuide).setOnClickListener {
                    findViewById<RelativeLayout>(R.id.watchVideoGuideLeft).visibility = View.GONE
                    App.authentication.rightVideoGuideShown()
                }
                findViewById<ImageView>(R.id.closeRightGuide).setOnClickListener {
                    findViewById<RelativeLayout>(R.id.watchVideoGuideRight).visibility = View.GONE
                    App.authentication.firstVideoGuideShown()
                }
            }
        }

        // The downloads row, when present, occupies adapter position 0.
        fun getRealPosition(): Int = if (mediaModel.downloads.isEmpty())
            /**
             * For example, with a downloads row, adapter position 3 maps to mediaFiles index 2.
             */
            adapterPosition
        else
            adapterPosition - 1

        fun bind() {
            // This compares adapterPosition, not the real position. When a downloads row exists it
            // takes position 0, so then no gallery row gets the banner.
            if (adapterPosition == 0) {
                // The container is emptied first so that rebinding this row does not stack
                // banners, and the else branch clears a banner left over when a recycled holder
                // moves away from position 0.
                view.findViewById<LinearLayout>(R.id.bannerContainer).removeAllViews()
                val adView =
                    AdView(
                        context,
                        "YOUR_FACEBOOK_PLACEMENT_ID",
                        AdSize.BANNER_HEIGHT_50
                    )
                view.findViewById<LinearLayout>(R.id.bannerContainer).addView(adView)
                adView.loadAd()
            }else{
                view.findViewById<LinearLayout>(R.id.bannerContainer).removeAllViews()
            }
            // While the highlighted guide is allowed, the right overlay shows on every row and the
            // left overlay shows on every row except the first gallery row.
            if (App.authentication.canShowHighlightedGuide()) {
                view.findViewById<View>(R.id.rightBg).visibility = View.VISIBLE
                if (getRealPosition() != 0) {
                    view.findViewById<View>(R.id.leftBg).visibility = View.VISIBLE
                } else {
                    view.findViewById<View>(R.id.leftBg).visibility = View.GONE
                }
            } else {
                view.findViewById<View>(R.id.leftBg).visibility = View.GONE
                view.findViewById<View>(R.id.rightBg).visibility = View.GONE
            }
            val item = mediaModel.mediaFiles[getRealPosition()]

            // Each bind stores the total file count, with two per full row, under the
            // tab_video_files key.
            context.getSharedPreferences(
                "shared_prefs_events",
                Context.MODE_PRIVATE
            ).edit()
                .putInt(
                    "tab_video_files",
                    getNumberOfFiles(mediaModel.mediaFiles)
                )
                .apply()

            // Both overlays are reset because holders are recycled and could still show an overlay
            // from another item.
            view.findViewById<View>(R.id.rightDownloadedBg).visibility = View.GONE
            view.findViewById<View>(R.id.leftDownloadedBg).visibility = View.GONE
            // The first column is checked before the second, so at most one overlay flashes per
            // match, and the shared name is cleared so no other row repeats it.
            if (item.first.name == newTitleForAnimation) {
                newTitleForAnimation = ""
                hideViewWithAnimation(view.findViewById(R.id.leftDownloadedBg))
            } else if (item.second?.name == newTitleForAnimation) {
                newTitleForAnimation = ""
                hideViewWithAnimation(view.findViewById(R.id.rightDownloadedBg))
            }
            setData(view.findViewById<ImageView>(R.id.firstImage), view.findViewById(R.id.firstTitle), item.first)
            view.findViewById<RelativeLayout>(R.id.watchVideoGuideRight).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.watchVideoGuideLeft).visibility = View.GONE
            // A row with only one item hides the whole second column, including its menu button.
            if (item.second != null) {
                setSecondViewVisibility(View.VISIBLE)
                setData(view.findViewById<ImageView>(R.id.secondImage), view.findViewById(R.id.secondTitle), item.second!!)
            } else {
                setSecondViewVisibility(View.GONE)
            }
            // The && binds tighter than ||, so the header is skipped when the date is empty or
            // equals the previous row's date. For dates A, A, B, headers show on rows 0 and 2
            // only. The first row with an empty date keeps a visible but blank header.
            if (getRealPosition() != 0 && mediaModel.mediaFiles[getRealPosition() - 1].date == item.date || item.date.isEmpty()) {
                if (getRealPosition() == 0) {
                    view.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.date).text = ""
                } else {
                    view.findViewById<TextView>(R.id.date).visibility = View.GONE
                }

            } else {
                view.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                // Dates equal to today's or yesterday's formatted string get localized labels; any
                // other date is shown as stored.
                view.findViewById<TextView>(R.id.date).text = when (item.date) {
                    today -> context.getString(R.string.today)
                    yesterday -> context.getString(R.string.yesterday)
                    else -> item.date
                }
            }
            // Both thumbnails are forced to the height passed into the adapter, so every row has
            // the same height.
            setHeight(view.findViewById<ImageView>(R.id.firstImage))
            setHeight(view.findViewById<ImageView>(R.id.secondImage))
            // Tapping a menu button opens the popup unless a tooltip is being shown.
            view.findViewById<ImageView>(R.id.firstMenu).setOnClickListener {
                showMenuIfNeededWithoutReturn(it)
            }
            view.findViewById<ImageView>(R.id.secondMenu).setOnClickListener {
                showMenuIfNeededWithoutReturn(it)
            }
            // Long presses go through showMenuIfNeeded, which always returns true, so each long
            // press counts as handled.
            view.findViewById<ImageView>(R.id.firstImage).setOnLongClickListener {
                showMenuIfNeeded(it)
            }
            view.findViewById<TextView>(R.id.firstTitle).setOnLongClickListener {
                showMenuIfNeeded(it)
            }
            view.findViewById<ImageView>(R.id.secondImage).setOnLongClickListener {
                showMenuIfNeeded(it)
            }
            view.findViewById<TextView>(R.id.secondTitle).setOnLongClickListener {
                showMenuIfNeeded(it)
            }
        }

        /**
         * Playback goes ahead when there is no listener, when no tooltip is shown, or when this is
         * the first gallery row, so first-row taps work even while the tooltip is up. With no
         * listener only the analytics event is sent.
         */
        fun videoClicked(item: FileManagerItem) {
            if (listener == null || !listener!!.tooltipShown() || getRealPosition() == 0
            ) {
                analyticsHelper.sendEvent(
                    "storage",
                    "play",
                    item.getExtension(),
                    "extension",
                    "storage_file_menu",
                    customParam = "videos",
                    customKey = AnalyticsConstants.STORAGE_PLACE,
                    customParam2 = item.getExtension(),
                    customKey2 = AnalyticsConstants.FILE_FORMAT
                )
                listener?.mediaClicked(item)
            }
        }

        private fun showMenuIfNeededWithoutReturn(it: View) {
            if (listener == null || !listener!!.tooltipShown()) {
                showMenu(it)
            }
        }

        private fun showMenuIfNeeded(it: View): Boolean {
            if (listener == null || !listener!!.tooltipShown()) {
                showMenu(it)
                return true
            }
            return true
        }

        /**
         * The overlay stays fully visible for the 3000 ms start offset, fades out over 1000 ms,
         * and is then set to GONE so it does not reappear when the animation ends.
         */
        private fun hideViewWithAnimation(view: View) {
            view.visibility = View.VISIBLE
            val mFadeTransition = AlphaAnimation(1f, 0f)
            mFadeTransition.startOffset = 3000
            mFadeTransition.duration = 1000
            mFadeTransition.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    view.visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animation?) {}
            })
            view.startAnimation(mFadeTransition)
        }

        private fun setSecondViewVisibility(visibility: Int) {
            view.findViewById<ImageView>(R.id.secondMenu).visibility = visibility
            view.findViewById<ImageView>(R.id.secondImage).visibility = visibility
            view.findViewById<TextView>(R.id.secondTitle).visibility = visibility
        }

        /**
         * This changes the existing layoutParams in place.
         */
        private fun setHeight(view: View) {
            view.layoutParams.height = itemHeight
        }

        private fun showMenu(it: View) {
            // The row's items are read when the menu opens, so the popup acts on whatever this
            // holder is bound to at that moment.
            val item = mediaModel.mediaFiles[getRealPosition()]
            val inflater =
                context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView: View = inflater.inflate(R.layout.popup_gallery, null)
            val popupWindow = PopupWindow(
                popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                context.resources.getDimensionPixelOffset(R.dimen.gallery_popup_height)
            )
            popupWindow.isFocusable = true
            // setElevation exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.elevation = 10f
            }
            // A click on any of the first column's three views selects the first item; any other
            // view means the second column, which is visible only when that item exists.
            val chosenItem = if (it == view.findViewById<ImageView>(R.id.firstMenu) ||
                it == view.findViewById<ImageView>(R.id.firstImage) ||
                it == view.findViewById<TextView>(R.id.firstTitle)
            ) {
                item.first
            } else item.second!!
            popupWindow.showAsDropDown(it)
            // Each menu action calls the listener, logs the action with the file extension, and
            // dismisses the popup. Rename logs before calling the listener, while share and delete
            // call the listener first.
            popupView.findViewById<TextView>(R.id.share).setOnClickListener { _ ->
                listener?.share(chosenItem, true)
                analyticsHelper.sendEvent(
                    category = "storage",
                    action = "file_menu",
                    label = "share",
                    customParam = "videos",
                    customKey = AnalyticsConstants.STORAGE_PLACE,
                    customParam2 = chosenItem.getExtension(),
                    customKey2 = AnalyticsConstants.FILE_FORMAT
                )
                popupWindow.dismiss()
            }
            popupView.findViewById<TextView>(R.id.delete).setOnClickListener { _ ->
                listener?.remove(chosenItem)
                analyticsHelper.sendEvent(
                    category = "storage",
                    action = "file_menu",
                    label = "delete",
                    customParam = "videos",
                    customKey = AnalyticsConstants.STORAGE_PLACE,
                    customParam2 = chosenItem.getExtension(),
                    customKey2 = AnalyticsConstants.FILE_FORMAT

                )
                popupWindow.dismiss()
            }
            popupView.findViewById<TextView>(R.id.edit).setOnClickListener { _ ->
                analyticsHelper.sendEvent(
                    category = "storage",
                    action = "file_menu",
                    label = "rename",
                    customParam = "videos",
                    customKey = AnalyticsConstants.STORAGE_PLACE,
                    customParam2 = chosenItem.getExtension(),
                    customKey2 = AnalyticsConstants.FILE_FORMAT
                )
                listener?.rename(chosenItem, true)
                popupWindow.dismiss()
            }
        }

        /**
         * Corners are rounded after a center crop, so thumbnails fill the square before being
         * clipped.
         */
        private fun setData(image: ImageView, title: TextView, media: FileManagerItem) {
            val transformations = MultiTransformation(
                CenterCrop(), RoundedCornersTransformation(
                    context.resources.getDimensionPixelOffset(R.dimen.gallery_corner), 0
                )
            )
            title.text = media.getName()
            if (FileManagerItemHelper().getType(media) == "audio/*") {

                // getArtUriFromMusicFile returns Uri.EMPTY when no album art can be found.
                val audioArt = getArtUriFromMusicFile(File(media.getPath()))
                if (audioArt != Uri.EMPTY) {
                    Glide.with(context)
                        .load(audioArt)
                        .placeholder(R.drawable.audi_default)
                        .apply(RequestOptions.bitmapTransform(transformations))
                        .into(image)
                }
                // The default audio image is loaded when there is no art URI, or when the image
                // has no drawable at the moment this check runs.
                if (image.drawable == null || audioArt == Uri.EMPTY) {
                    Glide.with(context)
                        .load(R.drawable.audi_default)
                        .apply(RequestOptions.bitmapTransform(transformations))
                        .into(image)
                }
            } else
                Glide.with(context).load(media.getPath())
                    .placeholder(R.drawable.video_default)
                    .apply(RequestOptions.bitmapTransform(transformations))
                    .into(image)

        }


        /**
         * Queries MediaStore for the ALBUM_ID of a music entry whose DATA column equals the file's
         * absolute path. It then appends that id to the album-art content URI, or returns
         * Uri.EMPTY when no row matches or the query throws SQLiteException.
         */
        private fun getArtUriFromMusicFile(song: File): Uri? {
            val artUri: Uri?
            val albumId: Long?
            val proj = arrayOf(MediaStore.Audio.Media.ALBUM_ID)
            val selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                    MediaStore.Audio.Media.DATA + " = ?"
            try {
                var cur =
                    context.contentResolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        proj,
                        selection,
                        arrayOf(song.absolutePath),
                        null
                    )
                // Only the first matching row is read; a null or empty cursor is closed before
                // returning Uri.EMPTY.
                if (cur != null && cur.count > 0) {
                    cur.moveToFirst()
                    albumId =
                        cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
                    artUri = ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"),
                        albumId
                    )
                } else {
                    cur?.close()
                    return Uri.EMPTY
                }
                cur.close()
            } catch (e: SQLiteException) {
                return Uri.EMPTY
            }
            return artUri

        }

        /**
         * For rows (a, b) and (c, null), the count is 2 + 1 = 3.
         */
        private fun getNumberOfFiles(mediaFiles: List<GalleryItem>): Int {
            var number = 0
            mediaFiles.forEach { number += if (it.second != null) 2 else 1 }
            return number
        }
    }


}
