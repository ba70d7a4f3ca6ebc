package com.example.savefromNew.model

/** One media row: one or two files under the group header [date]. */
class GalleryItem(val first: FileManagerItem, val second: FileManagerItem?, val date: String)
