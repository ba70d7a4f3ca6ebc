/*
 * Wraps one preferences file with typed getters and setters. Every write uses apply, so reads see
 * the new value at once while the disk write happens in the background. The install id is created
 * on first construction and reused afterwards. The guide and rate-us flags only ever go from false
 * to true here.
 */
package com.example.savefromNew.auth

import android.content.Context
import com.example.savefromNew.model.SortType
import java.util.UUID

/**
 * Per-install settings kept in shared preferences: install id, sort order, last seen file dates per
 * tab and the "already shown" flags of the rate-us dialog and the guides.
 */
class Authentication(context: Context) {
    private val prefs = context.getSharedPreferences("authentication", Context.MODE_PRIVATE)

    val id: String = prefs.getString("id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }

    /**
     * Defaults to DATE_DESC when nothing is stored; a stored name that matches no SortType makes
     * valueOf throw.
     */
    var sort: SortType
        get() = SortType.valueOf(prefs.getString("sort", null) ?: SortType.DATE_DESC.name)
        set(value) = prefs.edit().putString("sort", value.name).apply()

    /**
     * Each tab's date is 0 until one is saved for it.
     */
    val dateVideos: Long get() = prefs.getLong("date_videos", 0)
    val dateAudios: Long get() = prefs.getLong("date_audios", 0)
    val dateImages: Long get() = prefs.getLong("date_images", 0)
    val dateDocs: Long get() = prefs.getLong("date_docs", 0)

    fun setDateOfVideos(date: Long) = putLong("date_videos", date)
    fun setDateOfAudios(date: Long) = putLong("date_audios", date)
    fun setDateOfImages(date: Long) = putLong("date_images", date)
    fun setDateOfDocs(date: Long) = putLong("date_docs", date)

    fun rateUsShown() = setFlag("rate_us_shown")
    fun canShowRateUs(): Boolean = !prefs.getBoolean("rate_us_shown", false)
    fun highlightedGuideShown() = setFlag("highlighted_guide_shown")
    fun canShowHighlightedGuide(): Boolean = !prefs.getBoolean("highlighted_guide_shown", false)
    fun rightVideoGuideShown() = setFlag("right_video_guide_shown")
    fun firstVideoGuideShown() = setFlag("first_video_guide_shown")

    private fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    private fun setFlag(key: String) = prefs.edit().putBoolean(key, true).apply()
}
