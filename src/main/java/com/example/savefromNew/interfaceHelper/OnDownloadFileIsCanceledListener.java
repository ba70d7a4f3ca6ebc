/*
 * Callback taking the DownloadObject whose download was canceled.
 */
package com.example.savefromNew.interfaceHelper;

import com.example.savefromNew.model.DownloadObject;

public interface OnDownloadFileIsCanceledListener {
    void onDownloadFileIsCanceled(DownloadObject downloadObject);
}
