/*
 * Holds grouped media rows together with a list of download objects.
 */
package com.example.savefromNew.model

class MediaAdapterModel(val mediaFiles: List<GalleryItem>, val downloads: ArrayList<DownloadObject>)
