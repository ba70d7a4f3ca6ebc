// Stand-in for the PRDownloader library (not served): state of a download request.
package com.prdownloader;

public enum Status {
    RUNNING, PAUSED, CANCELLED, UNKNOWN
}
