/*
 * Maps a BookmarkUrls value to its url string; the when has no else branch, so it compiles only
 * while every BookmarkUrls value has a branch here.
 */
package com.example.savefromNew.model

import com.example.savefromNew.auth.Authentication

class BookmarkUrlsHelper(private val authentication: Authentication) {

    fun getUrl(url: BookmarkUrls): String {
        // Each branch returns the url of the same entry it matched, so the result always equals
        // url.url.
        return when (url) {
            BookmarkUrls.INSTAGRAM -> BookmarkUrls.INSTAGRAM.url
            BookmarkUrls.FB -> BookmarkUrls.FB.url
            BookmarkUrls.OK -> BookmarkUrls.OK.url
            BookmarkUrls.VK -> BookmarkUrls.VK.url
            BookmarkUrls.SOUNDCLOUD -> BookmarkUrls.SOUNDCLOUD.url
            BookmarkUrls.VIMEO -> BookmarkUrls.VIMEO.url
            BookmarkUrls.TIKTOK -> BookmarkUrls.TIKTOK.url
            BookmarkUrls.TWITTER -> BookmarkUrls.TWITTER.url
            BookmarkUrls.YOUTUBE -> BookmarkUrls.YOUTUBE.url
        }
    }

}
