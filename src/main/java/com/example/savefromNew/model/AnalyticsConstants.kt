/*
 * Collects the fixed strings and a handful of integers that the app's analytics code reads,
 * grouped loosely by screen and feature. Every member is a const val, so Kotlin inlines each value
 * where it is used, and the text, not the Kotlin name, is what gets passed along. Names and values
 * do not always match in spelling or case, so anything that matches on these should use the value.
 */
package com.example.savefromNew.model

object AnalyticsConstants {
    /**
     * Unlike most values below, these three are camelCase, so code comparing against them must
     * keep that exact case.
     */
    const val EVENT_CATEGORY = "eventCategory"
    const val EVENT_ACTION = "eventAction"
    const val EVENT_LABEL = "eventLabel"

    const val CLICK = "click"
    const val ACCESS = "access"
    const val AGREE = "agree"
    const val DISAGREE = "disagree"
    /**
     * Lower-case names like this one hold the same kind of String as the upper-case ones; the case
     * of a name says nothing about its value.
     */
    const val file_open = "file_open"
    const val history_pick = "history_pick"
    const val settings_max_speed = "settings_max_speed"
    const val settings_cancel = "settings_cancel"
    const val demo = "demo"
    const val NEW = "new"
    const val max_speed = "max_speed"

    const val ADD_SHOW = "add_show"
    const val ADD_CLICK = "add_click"
    const val APP_OUTDATED_SHOW = "app_outdated_show"
    const val APP_OUTDATED_UPDATE = "app_outdated_update"
    const val COPIED_URL_WINDOW = "copiedurl_window"

    const val link_shared = "link_shared"
    const val SEARCH = "search"

    const val STORAGE_SORT_METHOD ="storage_sort_method"
    const val max_quality = "max_quality"
    const val settings_max_quality = "settings_max_quality"
    const val AUDIOS = "audios"
    const val TUTORIAL = "tutorial"
    const val TO_MAIN_SCREEN = "to_main_screen"
    const val notific_click = "notific_click"
    const val notific_show = "notific_show"

    const val DOWNLOAD_QUALITY_CHOIC = "download_quality_choice"
    const val STORAGE_TAP_VIDEO = "storage_tap_video"
    const val STORAGE_TAP_IMAGES = "storage_tap_images"
    const val STORAGE_TAP_AUDIO = "storage_tap_audio"
    const val STORAGE_TAP_FILES = "storage_tap_files"
    const val STORAGE_TAP_DOCUMENTS = "storage_tap_documents"
    const val STORAGE_TAP_DOWNLOADS = "storage_tap_downloads"
    const val STORAGE_FILE_MENU = "storage_file_menu"
    const val APP = "app"
    const val DOWNLOAD_VIDEO = "download_video"
    const val PUSH = "push"
    const val DOWNLOAD_QUALITY_SHOW = "download_quality_show"
    /**
     * These values join words with hyphens instead of underscores, so COPIED_URL_WINDOW_AGREE is
     * copiedurl_window-agree, not copiedurl_window_agree.
     */
    const val COPIED_URL_WINDOW_AGREE = "copiedurl_window-agree"
    const val COPIED_URL_WINDOW_DISAGREE = "copiedurl_window-disagree"
    const val SESSION_START = "session-start"
    const val FIRST_RUN = "first-run"
    const val NOT_CORRECT_LINK = "link-not-processed"
    const val next = "next"
    const val SHARE = "share"

    const val SIZE = "size"
    const val EXTENSION = "extension"
    const val NAME = "name"
    const val DATE = "date"
    const val LAUNCH = "launch"
    const val close = "close"
    const val main_screen_history = "main_screen_history"

    const val BROWSER = "browser"

    const val ERROR = "error"
    const val INSTAGRAM = "instagram"
    const val VKONTAKTE = "vkontakte"
    const val VIMEO = "vimeo"
    const val YOUTUBE = "youtube"
    const val LINK_INSERT = "link_insert"
    const val LINK_ERROR = "link_error"
    const val LINK_NA = "link_na"
    const val LINK_PROCESSED = "link_processed"
    const val onboarding = "onboarding"
    /**
     * Each of the three onboarding screens has a next and a close value, named by screen number;
     * the tutorial set below follows the same pattern.
     */
    const val onboarding_1_screen_next = "onboarding_1_screen_next"
    const val onboarding_1_screen_close = "onboarding_1_screen_close"
    const val onboarding_2_screen_next = "onboarding_2_screen_next"
    const val onboarding_2_screen_close = "onboarding_2_screen_close"
    const val onboarding_3_screen_next = "onboarding_3_screen_next"
    const val onboarding_3_screen_close = "onboarding_3_screen_close"

    const val tutorial_1_screen_next = "tutorial_1_screen_next"
    const val tutorial_1_screen_close = "tutorial_1_screen_close"
    const val tutorial_2_screen_next = "tutorial_2_screen_next"
    const val tutorial_2_screen_close = "tutorial_2_screen_close"
    const val tutorial_3_screen_next = "tutorial_3_screen_next"
    const val tutorial_3_screen_close = "tutorial_3_screen_close"

    const val ACCESS_TO_MEDIA_ALLOW = "access_to_media_allow"
    const val ACCESS_TO_MEDIA_DENY = "access_to_media_deny"
    const val ACTION = "action"
    const val ALLOW = "allow"
    const val CANCEL = "cancel"
    const val CLICK_ICONS = "click_icons"
    const val COPY_TO = "copy_to"
    const val TO_PROCESSED_LINK = "to_processed_link"
    const val DELETE = "delete"
    const val MOVE_TO = "move_to"
    const val OPEN = "open"
    const val OPEN_WITH = "open_with"
    const val RESUME = "resume"
    const val STOP = "stop"
    const val DOCUMENTS = "documents"
    const val DOWNLOADS_IN_PROCESS = "downloads_in_process"
    const val UPDATE = "update"
    /**
     * Int, not String: ERROR_TYPE, STORAGE_PLACE, FILE_SIZE, FILE_FORMAT, QUALITY, TIME and
     * COPY_URL_COUNT are the only Int members, and together they hold 3 through 9 with each number
     * used once.
     */
    const val ERROR_TYPE = 4
    const val DOWNLOADER = "downloader"
    const val VIDACHA = "vidacha"
    const val VIDACHA_QUERY = "vidacha_query"
    const val VIDACHA_LINK = "vidacha_link"
    /**
     * Holds the same string as next, so a value read back can't show which of the two names
     * produced it.
     */
    const val notification = "next"
    const val IMAGES = "images"
    const val QUERY_INSERT = "query_insert"
    const val QUERY_NA = "query_na"
    const val QUERY_PROCESSED = "query_processed"
    /**
     * Each main-screen icon gets its own value, and all of them share the main_screen_icons_
     * prefix, so they can be grouped by that text.
     */
    const val MAIN_SCREEN_ICONS_VK = "main_screen_icons_vk"
    const val MAIN_SCREEN_ICONS_VIMEO = "main_screen_icons_vimeo"
    const val MAIN_SCREEN_ICONS_YT = "main_screen_icons_yt"
    const val MAIN_SCREEN_ICONS_IG = "main_screen_icons_ig"
    const val MAIN_SCREEN_ICONS_FB = "main_screen_icons_fb"
    const val MAIN_SCREEN_STORAGE = "main_screen_storage"
    const val MAIN_SCREEN = "main_screen"
    const val MAIN_SCREEN_BROWSER = "main_screen_browser"
    const val OPEN_FILE = "open_file"
    const val STORAGE = "storage"
    const val FILES = "files"
    const val DOWNLOAD_START = "download_start"
    const val DOWNLOAD_DELETE = "download_delete"
    const val DOWNLOAD_CONTINUE = "download_continue"
    const val DOWNLOAD_CLICK = "download_click"
    const val FILE_MENU = "file_menu"
    const val VIDEOS = "videos"
    const val DENY = "deny"
    const val DOWNLOAD_FINISH = "download_finish"
    const val DOWNLOADS = "downloads"
    const val FACEBOOK = "facebook"
    const val FILE_SIZE = 6
    const val FINISHED = "finished"

    const val REMOVE = "remove"
    const val RENAME = "rename"
    const val SHOW = "show"
    const val SORT = "sort"
    const val STARTED = "started"

    const val file_downloaded = "file_downloaded"

    const val settings_apply = "settings_apply"

    const val OUTDATED = "outdated"
    const val CHANGE_TAB = "change_tab"
    const val TAB_BOTTOM = "tab_bottom"
    const val FILE_FORMAT = 7
    /**
     * A String, while QUALITY below is the Int 8, so the two names can't stand in for each other.
     */
    const val QUALITY_TAG = "quality"
    const val TIME = 9

    const val COPY_URL_COUNT = 3
    const val DOWNLOAD = "download"
    const val PLAY = "play"
    const val QUALITY = 8
    const val STORAGE_PLACE = 5
    /**
     * This is the text true, not the Boolean, so comparing it with a Boolean needs toString() or a
     * parse.
     */
    const val TRUE = "true"

    /**
     * Kotlin names can't begin with a digit, so these names carry a leading underscore that their
     * values omit; o and t pair with each screen number from 1 to 3.
     */
    const val _1_o_screen = "1_o_screen"
    const val _1_t_screen = "1_t_screen"
    const val _2_o_screen = "2_o_screen"
    const val _2_t_screen = "2_t_screen"
    const val _3_o_screen = "3_o_screen"
    const val _3_t_screen = "3_t_screen"
}
