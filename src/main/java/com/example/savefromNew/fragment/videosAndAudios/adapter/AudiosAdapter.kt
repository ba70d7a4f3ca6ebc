/*
 * Shows the audio files of a storage screen as a RecyclerView list, with an optional horizontal
 * row of active downloads placed above them. The mediaModel setter rebinds the whole list, and
 * getItemCount, getItemViewType and getRealPosition all change their result depending on whether
 * the downloads list is empty. ViewHolder renders each file with its name, artwork, duration and a
 * date header shown once per date group. Taps, long presses and the popup menu go to
 * AudioAdapterListener, and each action also sends an analytics event. updateProgress passes
 * download progress on to the nested DownloadsAdapter.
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
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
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

class AudiosAdapter(
    val context: Context,
    val activity: Activity,
    val downloadAdapterListener: DownloadsAdapter.DownloadAdapterListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val analyticsHelper = AnalyticsHelperManager(
        context, App.authentication
    )
    /**
     * One nested adapter instance is shared by every DownloadsViewHolder, so it holds the
     * downloads list and listener from the most recent bind.
     */
    private val downloadsAdapter: DownloadsAdapter =
        DownloadsAdapter(
            context,
            activity,
            Glide.with(context)
        )
    /**
     * Assigning a new model rebinds every row, so the item count and the downloads row offset are
     * worked out again from the new lists.
     */
    var mediaModel: MediaAdapterModel =
        MediaAdapterModel(listOf(), arrayListOf())
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Formatted once, when the adapter is built, with the same pattern as the item dates so the
     * two can be compared as strings. The label therefore stays fixed at the construction day for
     * as long as the adapter exists.
     */
    private val today = SimpleDateFormat(
        "dd, MMM yyyy",
        Locale.getDefault()
    ).format(
        Date()
    )
    /**
     * Built by subtracting 86,400,000 ms (24 hours) from the current time, then formatted like
     * today.
     */
    private val yesterday = SimpleDateFormat(
        "dd, MMM yyyy",
        Locale.getDefault()
    ).format(
        (Date(
            System.currentTimeMillis() - 1000 * 60 * 60 * 24

        ))
    )

    /**
     * Holds the name of a file whose "new" overlay should fade out. The first bind that matches it
     * sets it back to "", so the fade runs only once.
     */
    var newTitleForAnimation = ""
    var listener: AudioAdapterListener? = null

    inner class DownloadsViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {
            // The listener and list are set again on every bind, so the nested adapter always
            // shows the downloads of the current model.
            downloadsAdapter.setListener(downloadAdapterListener)
            downloadsAdapter.setDownloads(mediaModel.downloads)
            view.findViewById<RecyclerView>(R.id.downloadsRecycler).apply {
                layoutManager = LinearLayoutManager(this@AudiosAdapter.context, RecyclerView.HORIZONTAL, false)
                adapter = downloadsAdapter
            }
        }
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        init {
            // The position is read when the click happens, not when the holder is bound, so it
            // matches the row's current place even after items move.
            view.findViewById<View>(R.id.viewClickAreaItem).setOnClickListener {
                listener?.tooltipShown()
                analyticsHelper.sendEvent(
                    "storage",
                    "play",
                    mediaModel.mediaFiles[getRealPosition()].first.extension,
                    "extension",
                    "storage_file_menu",
                    customParam = "audios",
                    customKey = AnalyticsConstants.STORAGE_PLACE,
                    customParam2 = mediaModel.mediaFiles[getRealPosition()].first.extension,
                    customKey2 = AnalyticsConstants.FILE_FORMAT
                )
                listener?.mediaClicked(mediaModel.mediaFiles[getRealPosition()].first)
            }
        }

        // The downloads row, when present, occupies adapter position 0.
        fun getRealPosition(): Int = if (mediaModel.downloads.isEmpty()) adapterPosition else adapterPosition - 1

        fun bind() {
            // Cleared on every bind because holders are recycled.
            view.findViewById<LinearLayout>(R.id.bannerContainer).removeAllViews()
            // Adapter position 0 is the first row of the list, whatever its view type.
            if (adapterPosition == 0) {
                val adView = AdView(context, "FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50)
                view.findViewById<LinearLayout>(R.id.bannerContainer).addView(adView)
                adView.loadAd()
            }
            val media = mediaModel.mediaFiles[getRealPosition()]
            // The stored value is the number of media files, not counting the downloads row. It is
            // written again on every bind.
            context.getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE)
                .edit()
                .putInt("tab_audio_files", mediaModel.mediaFiles.size)
                .apply()


            if (media.first.name == newTitleForAnimation) {
                newTitleForAnimation = ""
                val layer = view.findViewById<View>(R.id.newFileLayer)
                hideViewWithAnimation(layer)
            } else {
                val layer = view.findViewById<View>(R.id.newFileLayer)
                layer.visibility = View.GONE
            }

            val icon = view.findViewById<ImageView>(R.id.imageViewIcon)
            val name = view.findViewById<TextView>(R.id.text_view_name)
            setData(icon, name, media.first)
            // A header is shown only for the first item of each run of equal dates. For example,
            // dates [A, A, B] show a header at index 0, hide it at 1 and show B at 2. Items with
            // an empty date never get a label.
            if ((getRealPosition() != 0 && mediaModel.mediaFiles[getRealPosition() - 1].date == media.date) ||
                media.date.isEmpty()
            ) {
                // The top item keeps a visible but blank date view, while later items with no date
                // have the view removed.
                if (getRealPosition() == 0) {
                    view.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.date).text = ""
                } else {
                    view.findViewById<TextView>(R.id.date).visibility = View.GONE
                }
            } else {
                view.findViewById<TextView>(R.id.date).visibility = View.VISIBLE

                // Dates equal to the stored today or yesterday strings are replaced by localized
                // words. Any other date is shown as stored.
                view.findViewById<TextView>(R.id.date).text = when (media.date) {
                    today -> context.getString(R.string.today)
                    yesterday -> context.getString(R.string.yesterday)
                    else -> media.date
                }
            }
            view.findViewById<TextView>(R.id.text_view_duration).text =
                getStringTime(mediaModel.mediaFiles[getRealPosition()].first.duration)

            // Both listeners are set again on each bind. They look up the item through
            // getRealPosition when clicked, so recycled holders act on their current row.
            view.findViewById<View>(R.id.viewClickAreaMenu)
                .setOnClickListener { showMenu(it) }
            view.findViewById<View>(R.id.viewClickAreaItem)
                .setOnLongClickListener {
                    showMenu(it)
                    true
                }
        }

        /**
         * Makes the layer visible, waits 3000 ms, fades it from opaque to clear over 1000 ms and
         * then hides it, so it does not come back once the animation ends.
         */
        private fun hideViewWithAnimation(view: View) {
            view.visibility = View.VISIBLE
            val alpha = AlphaAnimation(1.0f, 0.0f)
            alpha.startOffset = 3000
            alpha.duration = 1000
            alpha.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    view.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
            view.startAnimation(alpha)
        }

        /**
         * The file entry is taken when the menu opens, so share, delete and rename act on that
         * entry even if the list changes while the popup is showing.
         */
        fun showMenu(view: View) {
            val item = mediaModel.mediaFiles[getRealPosition()]
            val layoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView = layoutInflater.inflate(R.layout.popup_gallery, null)
            val popupWindow = PopupWindow(
                popupView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                context.resources.getDimensionPixelOffset(R.dimen.gallery_popup_height)
            )
            // A focusable popup takes input focus, which lets it receive key events such as back.
            popupWindow.isFocusable = true
            // Popup elevation is only available from API 21 (Lollipop), so older devices show the
            // popup without a shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.elevation = 10f
            }
            popupWindow.showAsDropDown(view)
            popupView.findViewById<TextView>(R.id.share).setOnClickListener {
                // Passes false for isVideo because every item in this adapter is an audio file.
                listener?.share(item.first, false)
                analyticsHelper.sendEvent(
                    "storage",
                    "file_menu",
                    "share",
                    customKey = AnalyticsConstants.STORAGE_PLACE,
                    customParam = "audios",
                    customParam2 = item.first.extension,
                    customKey2 = AnalyticsConstants.FILE_FORMAT
                )
                popupWindow.dismiss()
            }
            popupView.findViewById<TextView>(R.id.delete).setOnClickListener {
                listener?.remove(item.first)
                analyticsHelper.sendEvent(
                    "storage",
                    "file_menu",
                    "delete",
                    customKey = AnalyticsConstants.STORAGE_PLACE,
                    customParam = "audios",
                    customParam2 = item.first.extension,
                    customKey2 = AnalyticsConstants.FILE_FORMAT
                )
                popupWindow.dismiss()
            }
            popupView.findViewById<TextView>(R.id.edit).setOnClickListener {
                listener?.rename(item.first, false)
                analyticsHelper.sendEvent(
                    "storage",
                    "file_menu",
                    "rename",
                    customKey = AnalyticsConstants.STORAGE_PLACE,
                    customParam = "audios",
                    customParam2 = item.first.extension,
                    customKey2 = AnalyticsConstants.FILE_FORMAT
                )
                popupWindow.dismiss()
            }
        }

        /**
         * Shows minutes and the remaining seconds, padded to two digits. For example, 125,000 ms
         * gives 2 minutes and 125 − 120 = 5 seconds, so "2:05". Hours are not split out: 3,700,000
         * ms gives "61:40".
         */
        private fun getStringTime(duration: Long): CharSequence {
            return String.format(
                "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(
                        duration
                    )
                )
            )
        }

        /**
         * Every image load uses the same transform, a center crop followed by rounded corners
         * sized from gallery_corner.
         */
        private fun setData(image: ImageView, title: TextView, media: FileManagerItem) {
            val transformations = MultiTransformation(
                CenterCrop(),
                RoundedCornersTransformation(
                    context.resources
                        .getDimensionPixelOffset(R.dimen.gallery_corner), 0
                )
            )
            title.text = media.name
            val type = FileManagerItemHelper().getType(media)
            // For audio, the artwork comes from the MediaStore album art. For any other type,
            // Glide loads the file path directly, with the audio icon as placeholder.
            if (type == "audio/*") {
                val uri = getArtUriFromMusicFile(File(media.path))
                if (uri != Uri.EMPTY) {
                    Glide.with(context).load(uri)
                        .placeholder(R.drawable.ic_audio)
                        .apply(RequestOptions.bitmapTransform(transformations))
                        .into(image)
                }
                // The bundled icon is loaded when no album id was found, or when the view still
                // has no drawable right after the artwork request was made.
                if (image.drawable == null || uri == Uri.EMPTY) {
                    Glide.with(context).load(R.drawable.ic_audio)
                        .apply(RequestOptions.bitmapTransform(transformations))
                        .into(image)
                }
            } else {
                Glide.with(context).load(media.path)
                    .placeholder(R.drawable.ic_audio)
                    .apply(RequestOptions.bitmapTransform(transformations))
                    .into(image)
            }
        }

        /**
         * Finds the MediaStore row for this exact absolute path that is flagged as music, reads
         * its ALBUM_ID and appends it to the album-art content URI. When there is no match, no
         * cursor, or a SQLiteException, it returns Uri.EMPTY, which setData checks for.
         */
        private fun getArtUriFromMusicFile(file: File): Uri {
            return try {
                val albumArtUri = Uri.parse("content://media/external/audio/albumart")
                val selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                        MediaStore.Audio.Media.DATA + " = ?"
                val cr = context.contentResolver
                val projection = arrayOf(MediaStore.Audio.Media.ALBUM_ID)
                val cursor = cr.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    arrayOf(file.absolutePath),
                    null
                )
                return if (cursor != null && cursor.count > 0) {
                    // Only the first matching row is used, even if several rows share the path.
                    cursor.moveToFirst()
                    val albumIdIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                    val albumId = cursor.getLong(albumIdIndex)
                    val uri = ContentUris.withAppendedId(albumArtUri, albumId)
                    cursor.close()
                    uri
                } else {
                    cursor?.close()
                    Uri.EMPTY
                }
            } catch (e: SQLiteException) {
                return Uri.EMPTY
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type picks the layout. It must match the casts in onBindViewHolder, which rely
        // on getItemViewType giving the same answer.
        return if (viewType == VideoAndAudioAdapterSections.DOWNLOADS.ordinal) {
            DownloadsViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.recycler_item_downloading,
                    parent,
                    false
                )
            )
        } else {
            ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.recycler_item_gallery_audios,
                    parent,
                    false
                )
            )
        }
    }

    // An extra first row holds the active downloads when there are any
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
        } else {
            (holder as ViewHolder).bind()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 can be the downloads row, and only when downloads exist. Every other
        // position is a media row.
        return if (mediaModel.downloads.isNotEmpty() && position == 0) {
            VideoAndAudioAdapterSections.DOWNLOADS.ordinal
        } else {
            VideoAndAudioAdapterSections.MEDIA.ordinal
        }
    }

    /**
     * Asks the listener to handle its tooltip only while downloads are listed, then forwards the
     * call to the nested adapter no matter what.
     */
    fun updateProgress() {
        if (mediaModel.downloads.isNotEmpty()) {
            listener?.tooltipShown()
        }
        downloadsAdapter.updateProgress()
    }

    interface AudioAdapterListener {
        fun mediaClicked(media: FileManagerItem)
        fun share(fileManagerItem: FileManagerItem, isVideo: Boolean)
        fun remove(fileManagerItem: FileManagerItem)
        fun rename(fileManagerItem: FileManagerItem, isVideo: Boolean)
        /**
         * The Boolean result is ignored at every call site in this adapter.
         */
        fun tooltipShown(): Boolean
    }
}
