/*
 * Callback taking a parent folder path and a file name to show.
 */
package com.example.savefromNew.interfaceHelper;

public interface OnShowFileInDirectoryListener {
    void onShowFileInDirectory(String parentPath, String fileName);
}
