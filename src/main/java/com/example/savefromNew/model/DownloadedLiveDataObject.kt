package com.example.savefromNew.model

/**
 * State of the running download for observers of App.downloadedLiveData: progress in percent,
 * file title, size in bytes and the remaining-time value (ms, or DownloadService.CALCULATING_TIME
 * while unknown).
 */
class DownloadedLiveDataObject(
    val progress: Int,
    val title: String,
    val size: Long,
    val count: Long,
    var currentDownloadObject: DownloadObject
)
