package com.example.savefromNew.fragment.documentsAndDownloads.adapter

import android.view.View

/** A long press on a row opens the same popup as its menu button. */
class ViewHolderLongClickListener(private val holder: DocumentsAdapter.ViewHolder) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        holder.showMenu(v)
        return true
    }
}
