// Stand-in for the PRDownloader library (not served): completion callback of a download request.
package com.prdownloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
