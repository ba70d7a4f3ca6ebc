/*
 * Callback taking the DownloadObject whose downloaded file was deleted.
 */
package com.example.savefromNew.interfaceHelper;

import com.example.savefromNew.model.DownloadObject;

public interface OnDownloadFileIsDeletedListener {
    void onDownloadFileIsDeleted(DownloadObject downloadObject);
}
