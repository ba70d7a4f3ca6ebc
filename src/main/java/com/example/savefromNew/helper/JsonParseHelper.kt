/*
 * Parses the script's JSON result and reports once to the listener, on the calling thread: a list
 * of groups, or null when a JSONException occurs. parseJSON splits the top value into objects, and
 * parseGroup turns each object's url array into DownloadObjects that share the object's title,
 * duration, thumb and host.
 */
package com.example.savefromNew.helper

import com.example.savefromNew.model.DownloadObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Turns the script result (one object or an array of them) into one list of DownloadObjects per
 * object that has a "url" array.
 */
class JsonParseHelper(private val listener: OnJSONParseFinishedListener) {

    interface OnJSONParseFinishedListener {
        fun onJSONParseFinished(list: ArrayList<ArrayList<DownloadObject>>?)
    }

    fun parseJSON(data: String, host: String) {
        val groups = try {
            // nextValue reads only the first value; a plain string or number falls to else and
            // yields null.
            val objects = when (val json = JSONTokener(data).nextValue()) {
                is JSONArray -> (0 until json.length()).map { json.getJSONObject(it) }
                is JSONObject -> listOf(json)
                else -> throw JSONException("No JSON object in the result")
            }
            // Objects without a url array are dropped, so a result made only of such objects gives
            // an empty list, not null.
            objects.mapNotNullTo(ArrayList()) { parseGroup(it, host) }
        } catch (e: JSONException) {
            null
        }
        listener.onJSONParseFinished(groups)
    }

    private fun parseGroup(json: JSONObject, host: String): ArrayList<DownloadObject>? {
        val urls = json.optJSONArray("url") ?: return null
        val meta = json.optJSONObject("meta")
        // Without meta, title and duration are empty strings.
        val title = meta?.optString("title") ?: ""
        val duration = meta?.optString("duration") ?: ""
        val image = json.optString("thumb")
        return (0 until urls.length()).mapTo(ArrayList()) {
            val item = urls.getJSONObject(it)
            // getString throws when an entry has no url, and that JSONException makes the whole
            // result null.
            DownloadObject(item.getString("url"), host, item.optString("name"), item.optString("subname"),
                    item.optBoolean("no_audio"), title, image, item.optLong("size"), duration, false)
        }
    }
}
