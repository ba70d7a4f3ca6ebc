// Stand-in for the PRDownloader library (not served): the stored row of a download request.
package com.prdownloader.database;

/**
 * Five fixed fields; PRDownloader's row also keeps ETag, total bytes, last-modified time.
 */
public class DownloadModel {
    private final int id;
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final long downloadedBytes;

    public DownloadModel(int id, String url, String dirPath, String fileName, long downloadedBytes) {
        this.id = id;
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.downloadedBytes = downloadedBytes;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }
}
