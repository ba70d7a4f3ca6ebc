/*
 * Callback reporting, as a boolean, whether all queued downloads were canceled.
 */
package com.example.savefromNew.interfaceHelper;

public interface OnDownloadQueueIsAllCanceledFilesListener {
    void onDownloadQueueIsAllCanceled(boolean isCanceled);
}
