/*
 * Maps a URL to a short key for the site it belongs to, using plain substring checks tried in
 * order, where the first match wins. Adult sites share one key and search engines share another.
 * Text that matches nothing gets other when isUrl accepts it and is otherwise returned as it is.
 */
package com.example.savefromNew.helper

import com.example.savefromNew.extensions.isUrl

import kotlin.jvm.JvmStatic

object UrlKeyHelper {

    @JvmStatic
    fun getUrlKey(url: String): String {
        return when {
            // The match is a case-sensitive substring search anywhere in the text, so a host name
            // that appears in a path or query also matches.
            url.contains("xvideos.com") -> "xxx"
            url.contains("xnxx.com") -> "xxx"
            url.contains("pornhub.com") -> "xxx"
            url.contains("xvideos2.com") -> "xxx"
            url.contains("txxx.com") -> "xxx"
            url.contains("anybunny.tv") -> "xxx"
            url.contains("redtube.com") -> "xxx"
            url.contains("xnxx.tv") -> "xxx"
            url.contains("pornhubpremium.com") -> "xxx"
            url.contains("youporn.com") -> "xxx"
            url.contains("xhamster.com") -> "xxx"
            url.contains("spankbang.com") -> "xxx"
            url.contains("iporntv.net") -> "xxx"
            // Fragments that end in a dot match any top-level domain, so each country variant of a
            // search engine maps to se.
            url.contains("google.") -> "se"
            url.contains("yandex.") -> "se"
            url.contains("bing.") -> "se"
            url.contains("dailymotion.") -> "da"
            url.contains("dai.ly") -> "da"
            url.contains("youtu.") -> "101"
            url.contains("youtube.") -> "101"
            url.contains("facebook.") -> "fa"
            url.contains("fb.") -> "fa"
            url.contains("twitter.") -> "tw"
            // The surrounding slashes tie this short host to the start of the authority, so a
            // longer host that merely ends in t.co does not match.
            url.contains("//t.co/") -> "tw"
            url.contains("soundcloud.") -> "so"
            url.contains("instagram.") -> "in"
            url.contains("savefrom.") -> "sf"
            url.contains("hotstar.") -> "ho"
            url.contains("tiktok.") -> "ti"
            url.contains("vimeo.") -> "vi"
            url.contains("bit.") -> "ls"
            url.contains("vk.") -> "vk"
            // facebook. contains ok., so the facebook check must stay above this one or Facebook
            // links would map to ok.
            url.contains("ok.") || url.contains("ok.") -> "ok"
            // Text that is not a URL is returned unchanged
            else -> if (url.isUrl()) "other" else url
        }
    }
}
