/*
 * Callback taking a restarted queued download and its adapter position.
 */
package com.example.savefromNew.interfaceHelper;

import com.example.savefromNew.model.DownloadObject;

public interface OnFileInQueueRestartedListener {
    void onFileInQueueRestarted(DownloadObject downloadObject, int adapterPosition);
}
