// Stand-in for the PRDownloader library (not served): a small working HTTP downloader.
package com.prdownloader;

import android.content.Context;
import android.os.Handler;

import com.prdownloader.request.DownloadRequest;
import com.prdownloader.request.DownloadRequestBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {
    private static final Map<Integer, DownloadRequest> REQUESTS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "prdownloader");
        t.setDaemon(true);
        return t;
    });
    private static Handler mainHandler;

    private PRDownloader() {
    }

    public static void initialize(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static Status getStatus(int downloadId) {
        DownloadRequest request = REQUESTS.get(downloadId);
        return request == null ? Status.UNKNOWN : request.getStatus();
    }

    public static void pause(int downloadId) {
        DownloadRequest request = REQUESTS.get(downloadId);
        if (request != null) request.pause();
    }

    public static void resume(int downloadId) {
        DownloadRequest request = REQUESTS.get(downloadId);
        if (request != null) request.resume();
    }

    public static void cancel(int downloadId) {
        DownloadRequest request = REQUESTS.get(downloadId);
        if (request != null) request.cancel();
    }

    // Used by DownloadRequest: request registry, worker threads and main-thread delivery.
    public static int register(DownloadRequest request, int downloadId) {
        // Ids come from a counter starting at 1 in this stub, unlike PRDownloader, which hashes
        // url, directory and file name, so the same download always gets the same id.
        int id = downloadId != 0 ? downloadId : NEXT_ID.getAndIncrement();
        REQUESTS.put(id, request);
        return id;
    }

    public static void unregister(int downloadId) {
        REQUESTS.remove(downloadId);
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void postToMain(Runnable callback) {
        mainHandler.post(callback);
    }
}
