// Stand-in for the PRDownloader library (not served): callback of a download request.
package com.prdownloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
