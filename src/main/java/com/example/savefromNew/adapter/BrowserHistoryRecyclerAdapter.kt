/*
 * Binds each history entry to a row and reports taps through OnHistoryClickListener. The list is
 * read by position and not copied, so the owner must notify the adapter after changing it. A row's
 * title falls back to the URL when the entry has no name.
 */
package com.example.savefromNew.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.savefromNew.R
import com.example.savefromNew.model.BrowserHistoryModel

/**
 * Browser history rows (title and URL). An entry without a URL is the spacer after the last
 * entry and is not clickable.
 */
class BrowserHistoryRecyclerAdapter(
    private val list: ArrayList<BrowserHistoryModel>,
    private val listener: OnHistoryClickListener
) : RecyclerView.Adapter<BrowserHistoryRecyclerAdapter.ViewHolder>() {

    interface OnHistoryClickListener {
        fun onHistoryClick(browserHistoryModel: BrowserHistoryModel?)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.textViewHistoryTitle)
        val url: TextView = view.findViewById(R.id.textViewHistoryUrl)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recycler_item_browser_history, parent, false))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.title.text = if (item.name.isNullOrEmpty()) item.url else item.name
        holder.url.text = item.url
        // Rows are recycled, so both branches are needed. setOnClickListener makes a view
        // clickable even with null, so isClickable is cleared afterwards, and the else branch
        // makes a reused row clickable again.
        if (item.url.isNullOrEmpty()) {
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        } else {
            holder.itemView.setOnClickListener { listener.onHistoryClick(item) }
        }
    }
}
