/*
 * True only when external storage is mounted with read and write access.
 */
package com.example.savefromNew.model;

import android.os.Environment;

public class CheckForSDCard {

    public boolean isSDCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
