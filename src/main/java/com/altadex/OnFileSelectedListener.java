package com.altadex;

import java.io.File;

/**
 * Told of the file the user picked in a FileListerDialog, with its full path.
 */
public interface OnFileSelectedListener {
    void onFileSelected(File file, String path);
}
