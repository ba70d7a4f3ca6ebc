package com.example.savefromNew.model

/**
 * Sites shown as bookmarks on the browser home; key is the analytics label of a bookmark click.
 */
enum class BookmarkUrls(val url: String, val key: String, val title: String) {
    INSTAGRAM("https://www.instagram.com/", "instagram", "Instagram"),
    FB("https://m.facebook.com/", "facebook", "Facebook"),
    OK("https://m.ok.ru/", "ok", "OK"),
    VK("https://m.vk.com/", "vkontakte", "VK"),
    SOUNDCLOUD("https://m.soundcloud.com/", "soundcloud", "SoundCloud"),
    VIMEO("https://vimeo.com/", "vimeo", "Vimeo"),
    TIKTOK("https://www.tiktok.com/", "tiktok", "TikTok"),
    TWITTER("https://mobile.twitter.com/", "twitter", "Twitter"),
    YOUTUBE("https://m.youtube.com/", "youtube", "YouTube")
}
