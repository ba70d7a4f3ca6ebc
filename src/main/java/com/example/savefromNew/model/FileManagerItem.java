package com.example.savefromNew.model;

import java.io.File;
import java.util.Locale;

/**
 * A file (or folder) as the file screens list it: extension in lower case, title is the name
 * without its extension, duration in ms (0 when unknown or not media).
 */
public class FileManagerItem {
    private final String name;
    private final String path;
    private final String extension;
    private final String title;
    private final long duration;
    private final long modifiedDate;
    private final long size;

    public FileManagerItem(File file, long duration) {
        name = file.getName();
        path = file.getAbsolutePath();
        int dot = name.lastIndexOf('.');
        extension = dot > 0 && !file.isDirectory() ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        title = extension.isEmpty() ? name : name.substring(0, dot);
        this.duration = duration;
        modifiedDate = file.lastModified();
        size = file.length();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getExtension() {
        return extension;
    }

    public String getTitle() {
        return title;
    }

    public long getDuration() {
        return duration;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public long getSize() {
        return size;
    }

    public double getSizeInMb() {
        return size / (1024.0 * 1024.0);
    }

    public long getSizeInKb() {
        return size / 1024;
    }
}
