/*
 * Kinds of file listing: per media type, downloads, or all files.
 */
package com.example.savefromNew.model

enum class MediaTypes { VIDEO, AUDIO, IMAGES, DOCUMENTS, DOWNLOADS, ALL_FILES }
