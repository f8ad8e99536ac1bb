package com.altadex;

/**
 * Told of the file a FileListerSaveDialog created, by its full path.
 */
public interface OnSaveFileListener {
    void OnSaveFile(String fullPath);
}
