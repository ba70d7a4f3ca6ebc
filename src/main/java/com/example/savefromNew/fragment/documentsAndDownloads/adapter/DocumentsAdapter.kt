/*
 * Shows a list of DocumentModel entries, each row having an optional date header, a name, an icon
 * chosen by file extension and a secondary line that depends on the app-wide sort setting. The
 * owner replaces the whole list through the documents setter, which redraws everything; rename and
 * remove update single rows afterwards. Each ViewHolder wires its click handlers once, in its init
 * block. The overflow menu opens a PopupWindow whose share, delete and rename actions are
 * forwarded to the external DocumentAdapterListener, and each action logs an analytics event
 * tagged with downloads or documents and the file extension.
 */
package com.example.savefromNew.fragment.documentsAndDownloads.adapter

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.helper.AnalyticsHelperManager
import com.example.savefromNew.helper.FileManagerItemHelper
import com.example.savefromNew.model.AnalyticsConstants
import com.example.savefromNew.model.DocumentModel
import com.example.savefromNew.model.FileManagerItem
import com.example.savefromNew.model.SortType

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DocumentsAdapter(val context: Context, val isDownloads: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Computed once, when the adapter is built. bind compares each group date string to this by
     * exact equality, so a stored date matches only if it uses the same pattern and the default
     * locale.
     */
    private val today =
        SimpleDateFormat("dd, MMM yyyy", Locale.getDefault()).format(Date())
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms is one day. It fits in Int and is widened to Long when it
     * is subtracted from currentTimeMillis.
     */
    private val yesterday =
        SimpleDateFormat("dd, MMM yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() - 24 * 3600 * 1000))
    /**
     * Stays null until the owner sets it. While it is null, the menu actions only send analytics
     * and dismiss the popup.
     */
    var listener: DocumentAdapterListener? = null
    val analyticsHelper = AnalyticsHelperManager(context, App.authentication)

    /**
     * The setter keeps the caller's list object itself, so later rename and remove calls change
     * that same list. notifyDataSetChanged rebinds every row, so all date headers are worked out
     * again.
     */
    var documents: MutableList<DocumentModel> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycler_item_file_new, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return documents.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bind()
    }

    /**
     * Swaps only the file item and keeps the entry's date, so the header layout cannot change and
     * a single-row refresh is enough.
     */
    fun rename(fileManagerItem: FileManagerItem, position: Int) {
        this.documents[position].document = fileManagerItem
        notifyItemChanged(position)
    }

    /**
     * The caller must pass a valid index. Every later item shifts up by one, and the one now at
     * this position is bound again, so it shows the date header if it now leads its group.
     */
    fun remove(position: Int) {
        this.documents.removeAt(position)
        notifyItemRemoved(position)
        // Example: A and B share a date and A is removed at 0. B moves to 0, and without this
        // rebind its header would stay hidden. The call is skipped when the removed item was the
        // last one.
        if (position < documents.size) notifyItemChanged(position)
    }

    /**
     * Declared inner so it can read the adapter's documents, context, listener and
     * analyticsHelper.
     */
    inner class ViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        init {
            // These listeners are created once per holder and are given the holder itself, not a
            // bound position.
            view.setOnClickListener(ViewHolderClickListener(this))
            view.findViewById<View>(R.id.viewClickAreaMenu)
                .setOnClickListener(ViewHolderMenuListener(this))
            view.setOnLongClickListener(ViewHolderLongClickListener(this))
        }

        /**
         * The model is read when the menu opens. Delete and rename read adapterPosition again when
         * tapped, and if the row is no longer bound that value is RecyclerView.NO_POSITION, which
         * is -1.
         */
        internal fun showMenu(view: View) {
            val model = documents[adapterPosition]
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflating with a null root drops the root's XML layout params. The popup size comes
            // from the constructor instead: wrap-content width and a fixed dimension for the
            // height.
            val layout = inflater.inflate(R.layout.popup_gallery, null)

            val window = PopupWindow(
                layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                context.resources.getDimensionPixelSize(R.dimen.gallery_popup_height)
            )
            // A focusable popup takes focus away from the list, so a back press or an outside
            // touch dismisses it.
            window.isFocusable = true
            // PopupWindow.setElevation exists only from API 21, so older devices show the popup
            // without a shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.elevation = 10f
            }
            window.showAsDropDown(view)

            layout.findViewById<TextView>(R.id.share).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.share(model.document)

                    analyticsHelper.sendEvent(
                        category = "storage",
                        action = "file_menu",
                        label = "share",
                        customParam = if (isDownloads) "downloads" else "documents",
                        customKey = AnalyticsConstants.STORAGE_PLACE,
                        customParam2 = model.document.extension,
                        customKey2 = AnalyticsConstants.FILE_FORMAT
                    )

                    window.dismiss()
                }
            })
            layout.findViewById<TextView>(R.id.delete).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The adapter does not remove the row here. The listener is expected to call
                    // remove with this same position once the file is deleted.
                    listener?.remove(model.document, adapterPosition)

                    analyticsHelper.sendEvent(
                        category = "storage",
                        action = "file_menu",
                        label = "delete",
                        customParam = if (isDownloads) "downloads" else "documents",
                        customKey = AnalyticsConstants.STORAGE_PLACE,
                        customParam2 = model.document.extension,
                        customKey2 = AnalyticsConstants.FILE_FORMAT
                    )

                    window.dismiss()
                }
            })
            layout.findViewById<TextView>(R.id.edit).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.rename(model.document, adapterPosition)
                    analyticsHelper.sendEvent(
                        category = "storage",
                        action = "file_menu",
                        label = "rename",
                        customParam = if (isDownloads) "downloads" else "documents",
                        customKey = AnalyticsConstants.STORAGE_PLACE,
                        customParam2 = model.document.extension,
                        customKey2 = AnalyticsConstants.FILE_FORMAT
                    )

                    window.dismiss()
                }
            })
        }

        /**
         * Reads adapterPosition instead of the position given to onBindViewHolder. The two are
         * equal while binding runs.
         */
        fun bind() {
            val dateView = view.findViewById<TextView>(R.id.date)
            // The date header is shown only on the first item of each non-empty date group
            if (adapterPosition == 0 || (adapterPosition > 0 && documents[adapterPosition - 1].date != documents[adapterPosition].date)) {
                if (documents[adapterPosition].date.isNotEmpty()) {
                    dateView.visibility = View.VISIBLE
                    val text = documents[adapterPosition].date
                    // Today's and yesterday's dates show localized words. Every other date string
                    // is shown as stored.
                    dateView.text =
                        when (text) {
                            today -> context.getString(R.string.today)
                            yesterday -> context.getString(R.string.yesterday)
                            else -> text
                        }
                } else {
                    // A group whose date is empty never shows a header, even at position 0.
                    dateView.visibility = View.GONE
                }
            } else {
                dateView.visibility = View.GONE
            }
            val model = documents[adapterPosition].document

            view.findViewById<TextView>(R.id.textViewName).apply {
                text = model.name
            }


            view.findViewById<ImageView>(R.id.imageViewIcon).apply {
                // A new helper is created on every bind. The icon depends only on the extension.
                setImageResource(FileManagerItemHelper().getIcon(model.extension))
            }

            view.findViewById<TextView>(R.id.textViewModifiedDate).apply {
                // As an expression, this when must cover every SortType. Date sorts show the
                // modified date, name sorts hide the line, and size sorts show the size.
                val text = when (App.authentication.sort) {
                    SortType.DATE -> {
                        visibility = View.VISIBLE
                        this@DocumentsAdapter.context.getString(R.string.modified, FileManagerItemHelper().getDate(model.modifiedDate))
                    }
                    SortType.DATE_DESC -> {
                        visibility = View.VISIBLE
                        this@DocumentsAdapter.context.getString(R.string.modified, FileManagerItemHelper().getDate(model.modifiedDate))
                    }

                    SortType.NAME -> {
                        visibility = View.GONE
                        ""
                    }
                    SortType.NAME_DESC -> {
                        visibility = View.GONE
                        ""
                    }

                    SortType.SIZE -> {
                        visibility = View.VISIBLE

                        // The comparison is strict, so a file of exactly 1 MB, or anything
                        // smaller, is shown in KB.
                        if (model.sizeInMb > 1) {
                            this@DocumentsAdapter.context.getString(
                                R.string.mb_size,
                                model.sizeInMb
                            )
                        } else {
                            this@DocumentsAdapter.context.getString(
                                R.string.kb_size,
                                model.sizeInKb
                            )
                        }
                    }
                    SortType.SIZE_DESC -> {
                        visibility = View.VISIBLE

                        if (model.sizeInMb > 1) {
                            this@DocumentsAdapter.context.getString(
                                R.string.mb_size,
                                model.sizeInMb
                            )
                        } else {
                            this@DocumentsAdapter.context.getString(
                                R.string.kb_size,
                                model.sizeInKb
                            )
                        }
                    }
                }
                // Hidden branches still set an empty string, so a recycled row never keeps text
                // from its previous item.
                setText(text)
            }

        }
    }

    /**
     * Implemented by the adapter's owner. Within the menu code, the adapter calls only share,
     * remove and rename.
     */
    interface DocumentAdapterListener {
        fun onDocumentClick(extension: String, filePath: String)
        fun openMsOffice(path: String)
        fun openMedia(fileManagerItem: FileManagerItem)
        fun openImage(fileManagerItem: FileManagerItem)
        fun open(path: String, name: String)
        fun hideGuideBGParent()
        fun hideGuideBG()
        fun tooltipShown(): Boolean
        fun onShowUnzippedFile(fileName: String)
        fun sendEvent()
        fun rename(fileManagerItem: FileManagerItem, position: Int)
        fun remove(fileManagerItem: FileManagerItem, position: Int)
        fun share(fileManagerItem: FileManagerItem)
    }
}
