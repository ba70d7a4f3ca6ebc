package com.example.savefromNew.fragment.documentsAndDownloads.adapter

import android.view.View

/** The row's menu button opens the share/delete/rename popup. */
class ViewHolderMenuListener(private val holder: DocumentsAdapter.ViewHolder) : View.OnClickListener {
    override fun onClick(v: View) = holder.showMenu(v)
}
