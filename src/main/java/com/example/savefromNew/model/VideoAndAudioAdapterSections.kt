package com.example.savefromNew.model

/** View types of the media lists; the ordinals are used as view type ids. */
enum class VideoAndAudioAdapterSections { DOWNLOADS, MEDIA }
