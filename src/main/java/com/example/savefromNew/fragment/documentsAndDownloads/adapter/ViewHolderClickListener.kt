package com.example.savefromNew.fragment.documentsAndDownloads.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A tap on a document row hands its extension and path to the adapter's listener. */
class ViewHolderClickListener(private val holder: DocumentsAdapter.ViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        val adapter = (holder.view.parent as? RecyclerView)?.adapter as? DocumentsAdapter ?: return
        val position = holder.adapterPosition
        if (position == RecyclerView.NO_POSITION) return
        val document = adapter.documents[position].document
        adapter.listener?.onDocumentClick(document.extension, document.path)
    }
}
