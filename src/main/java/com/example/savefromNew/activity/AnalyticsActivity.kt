/*
 * Shows the saved event log in a plain list. SaveLogsHelper reads it from the same preferences
 * file that MainActivity keeps the badge count in. The list's empty view appears when nothing is
 * logged, and the back button only finishes the activity.
 */
package com.example.savefromNew.activity

import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.example.savefromNew.R
import com.example.savefromNew.helper.SaveLogsHelper
import kotlinx.android.synthetic.main.activity_analytics.*

/**
 * Lists the analytics events saved by SaveLogsHelper, newest first.
 */
class AnalyticsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics)
        val prefs = getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE)
        logsList.emptyView = emptyLogs
        logsList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, SaveLogsHelper().getLogs(prefs))
        logsBack.setOnClickListener { finish() }
    }
}
