/*
 * Extension functions on String for display and URL handling. One turns newline-separated text
 * into bulleted lines, one checks URL validity through URLUtil, and one maps a URL to a short site
 * key by substring matching. When no site matches, that last one falls back to the validity check.
 */
package com.example.savefromNew.extensions

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BulletSpan
import android.content.Context
import android.webkit.URLUtil

fun String.getStringWithBoolets(context: Context): SpannableStringBuilder {
    // The bullet gap is 10 dp converted to pixels, so at density 2.0 it is 20 px, passed to
    // BulletSpan as an Int.
    val bullet = 10 * context.resources.displayMetrics.density
    val lines = this.split("\n")
    val builder = SpannableStringBuilder()
    for ((index, line) in lines.withIndex()) {
        val spannable = SpannableString(line)
        // Each line gets its own span covering exactly its text, so a bullet is drawn for every
        // line.
        spannable.setSpan(BulletSpan(bullet.toInt()), 0, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(spannable)

        // The newline is added back between lines but not after the last, so "a\nb" gives two
        // bulleted lines with one separator.
        if (index < lines.size - 1) {
            builder.append("\n")
        }
    }
    return builder
}

fun String.isUrl(): Boolean {
    return URLUtil.isValidUrl(this)
}

// Short source key for the site in this URL; text that is no URL is returned unchanged
fun String.getUrlKey(): String {
    // Branches are tested top to bottom and the first match wins, so a URL containing both
    // "google." and "youtube." returns "se".
    val name = when {
        this.contains("xvideos.com") || this.contains("xnxx.com") || this.contains("pornhub.com")
                || this.contains("xvideos2.com") || this.contains("txxx.com") || this.contains("anybunny.tv")
                || this.contains("redtube.com") || this.contains("xnxx.tv") || this.contains("pornhubpremium.com")
                || this.contains("youporn.com") || this.contains("xhamster.com") || this.contains("spankbang.com")
                || this.contains("iporntv.net") -> "xxx"
        this.contains("google.") || this.contains("yandex.") || this.contains("bing.") -> "se"
        this.contains("dailymotion.") || this.contains("dai.ly") -> "da"
        this.contains("youtu.") || this.contains("youtube.") -> "101"
        this.contains("facebook.") || this.contains("fb.") -> "fa"
        this.contains("twitter.") || this.contains("//t.co/") -> "tw"
        this.contains("soundcloud.") -> "so"
        this.contains("instagram.") -> "in"
        this.contains("savefrom.") -> "sf"
        this.contains("hotstar.") -> "ho"
        this.contains("tiktok.") -> "ti"
        this.contains("vimeo.") -> "vi"
        // These loose tests match any text containing the substring anywhere, but only text not
        // claimed by an earlier branch reaches them.
        this.contains("bit.") -> "ls"
        this.contains("vk.") -> "vk"
        this.contains("ok.") || this.contains("ok.") -> "ok"

        else -> {
            // Unmatched text that is a valid URL returns "other" through an early return, and any
            // other text is returned as it is.
            if (this.isUrl()) {
                return "other"
            }
            this
        }
    }

    return name
}
