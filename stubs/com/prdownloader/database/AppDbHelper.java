// Stand-in for the PRDownloader library (not served): keeps each unfinished request's row in memory, keyed by id.
package com.prdownloader.database;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppDbHelper {
    private static final Map<Integer, DownloadModel> ROWS = new ConcurrentHashMap<>();

    public AppDbHelper(Context context) {
        // Rows live in memory for the life of the process, so no database is opened.
    }

    public DownloadModel find(int id) {
        return ROWS.get(id);
    }

    public void insert(DownloadModel model) {
        ROWS.put(model.getId(), model);
    }

    public void remove(int id) {
        ROWS.remove(id);
    }
}
