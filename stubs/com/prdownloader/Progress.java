// Stand-in for the PRDownloader library (not served): bytes written so far and the total (-1 when unknown).
package com.prdownloader;

public class Progress {
    public long currentBytes;
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
