/*
 * Callback taking the DownloadObject removed from the download queue.
 */
package com.example.savefromNew.interfaceHelper;

import com.example.savefromNew.model.DownloadObject;

public interface OnFileInQueueDeletedListener {
    void onFileInQueueDeleted(DownloadObject downloadObject);
}
