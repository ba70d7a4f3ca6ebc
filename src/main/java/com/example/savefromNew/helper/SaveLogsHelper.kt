/*
 * Appends each analytics event as a JSON object to an array kept as one string in
 * SharedPreferences, and reads the events back as text lines. saveLogs reads the whole array, adds
 * one entry and writes it back with apply, so each call rewrites the full log.
 */
package com.example.savefromNew.helper

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps a log of sent analytics events as a JSON array under one key of the given preferences.
 */
class SaveLogsHelper {

    fun saveLogs(
        prefs: SharedPreferences,
        time: String,
        event: String,
        value: String?,
        parameter: String?,
        category: String,
        action: String,
        label: String,
        dimen: String?,
        dimenValue: String?,
        secondValue: String?,
        secondParameter: String?
    ) {
        val entry = JSONObject()
            .put("time", time)
            .put("event", event)
            .put("category", category)
            .put("action", action)
            .put("label", label)
        // Null optional fields are left out, so getLogs shows only the fields an event had.
        mapOf(
            "value" to value, "parameter" to parameter, "dimen" to dimen, "dimenValue" to dimenValue,
            "secondValue" to secondValue, "secondParameter" to secondParameter
        ).forEach { (key, v) -> if (v != null) entry.put(key, v) }
        // A missing key starts a new empty array.
        val logs = JSONArray(prefs.getString(LOGS_KEY, "[]"))
        logs.put(entry)
        prefs.edit().putString(LOGS_KEY, logs.toString()).apply()
    }

    /** One line per saved event, newest first. */
    fun getLogs(prefs: SharedPreferences): List<String> {
        val logs = JSONArray(prefs.getString(LOGS_KEY, "[]"))
        // Walks the array from the end, so the last saved event comes first; e.g. 3 entries give
        // indexes 2, 1, 0.
        return (logs.length() - 1 downTo 0).map { i ->
            val entry = logs.getJSONObject(i)
            // Time and event form the first line; the other keys follow, comma-separated, in the
            // order keys() returns them.
            entry.keys().asSequence().filter { it != "time" && it != "event" }
                .joinToString(", ", "${entry.getString("time")}  ${entry.getString("event")}\n") { "$it: ${entry.getString(it)}" }
        }
    }

    companion object {
        private const val LOGS_KEY = "shared_prefs_logs"
    }
}
