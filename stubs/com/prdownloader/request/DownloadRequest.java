// Stand-in for the PRDownloader library (not served): one download, written to <dir>/<name>.temp and renamed when done.
package com.prdownloader.request;

import com.prdownloader.Error;
import com.prdownloader.OnCancelListener;
import com.prdownloader.OnDownloadListener;
import com.prdownloader.OnPauseListener;
import com.prdownloader.OnProgressListener;
import com.prdownloader.OnStartOrResumeListener;
import com.prdownloader.PRDownloader;
import com.prdownloader.Progress;
import com.prdownloader.Status;
import com.prdownloader.database.AppDbHelper;
import com.prdownloader.database.DownloadModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    private final String url;
    private final String dirPath;
    private final String fileName;
    /**
     * Rows stay in process memory in this stub, whereas PRDownloader's AppDbHelper writes them to
     * an SQLite database that outlives the process.
     */
    private final AppDbHelper db = new AppDbHelper(null);
    private final Object transferLock = new Object();
    private int downloadId;
    private volatile long downloadedBytes;
    private volatile Status status = Status.UNKNOWN;
    private volatile int generation;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    /** Starts the transfer; a request with downloaded bytes set continues its temp file. Returns the id. */
    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        downloadId = PRDownloader.register(this, downloadId);
        saveRow();
        run();
        return downloadId;
    }

    public synchronized void pause() {
        if (status != Status.RUNNING) return;
        status = Status.PAUSED;
        generation++;
        PRDownloader.postToMain(() -> {
            if (onPauseListener != null) onPauseListener.onPause();
        });
    }

    public synchronized void resume() {
        if (status == Status.PAUSED) run();
    }

    public synchronized void cancel() {
        Status was = status;
        status = Status.CANCELLED;
        generation++;
        PRDownloader.unregister(downloadId);
        db.remove(downloadId);
        if (was != Status.RUNNING) tempFile().delete();
        PRDownloader.postToMain(() -> {
            if (onCancelListener != null) onCancelListener.onCancel();
        });
    }

    private synchronized void run() {
        status = Status.RUNNING;
        final int gen = ++generation;
        PRDownloader.postToMain(() -> {
            if (onStartOrResumeListener != null) onStartOrResumeListener.onStartOrResume();
        });
        PRDownloader.execute(() -> transfer(gen));
    }

    private boolean alive(int gen) {
        return generation == gen && status == Status.RUNNING;
    }

    private File tempFile() {
        return new File(dirPath, fileName + ".temp");
    }

    private void saveRow() {
        db.insert(new DownloadModel(downloadId, url, dirPath, fileName, downloadedBytes));
    }

    private void transfer(int gen) {
        synchronized (transferLock) {
            if (!alive(gen)) return;
            File temp = tempFile();
            HttpURLConnection connection = null;
            try {
                new File(dirPath).mkdirs();
                long offset = temp.exists() ? Math.min(temp.length(), downloadedBytes) : 0;
                String location = url;
                for (int hop = 0; ; hop++) {
                    connection = (HttpURLConnection) new URL(location).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(20000);
                    // Only Range is sent in this stub; PRDownloader also sends the headers set
                    // with the builder's setHeader.
                    if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    int code = connection.getResponseCode();
                    String next = connection.getHeaderField("Location");
                    if (code < 300 || code >= 400 || next == null || hop == 5) break;
                    connection.disconnect();
                    location = new URL(new URL(location), next).toString();
                }
                int code = connection.getResponseCode();
                if (code >= 300) {
                    fail(gen, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                if (code != HttpURLConnection.HTTP_PARTIAL) offset = 0;
                long length = contentLength(connection);
                long total = length < 0 ? -1 : offset + length;
                try (InputStream in = connection.getInputStream();
                     RandomAccessFile out = new RandomAccessFile(temp, "rw")) {
                    out.setLength(offset);
                    out.seek(offset);
                    downloadedBytes = offset;
                    byte[] buffer = new byte[16384];
                    long lastReport = 0;
                    int n;
                    while (alive(gen) && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        downloadedBytes += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= 100) {
                            lastReport = now;
                            reportProgress(total);
                        }
                    }
                }
                if (!alive(gen)) {
                    stopped(temp);
                    return;
                }
                reportProgress(total);
                File target = new File(dirPath, fileName);
                target.delete();
                if (!temp.renameTo(target)) throw new IOException("Cannot rename " + temp + " to " + target);
                finish(gen, null);
            } catch (IOException | RuntimeException e) {
                if (alive(gen)) fail(gen, e.toString());
                else stopped(temp);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    private static long contentLength(HttpURLConnection connection) {
        try {
            return Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void reportProgress(long total) {
        final Progress progress = new Progress(downloadedBytes, total);
        PRDownloader.postToMain(() -> {
            if (onProgressListener != null) onProgressListener.onProgress(progress);
        });
    }

    /** After pause the bytes written are kept for a resume; after cancel the temp file goes. */
    private void stopped(File temp) {
        if (status == Status.CANCELLED) temp.delete();
        else saveRow();
    }

    private void fail(int gen, String message) {
        saveRow();
        finish(gen, new Error(message));
    }

    private synchronized void finish(int gen, Error error) {
        if (generation != gen) return;
        status = Status.UNKNOWN;
        PRDownloader.unregister(downloadId);
        if (error == null) db.remove(downloadId);
        PRDownloader.postToMain(() -> {
            if (onDownloadListener == null) return;
            if (error == null) onDownloadListener.onDownloadComplete();
            else onDownloadListener.onError(error);
        });
    }
}
