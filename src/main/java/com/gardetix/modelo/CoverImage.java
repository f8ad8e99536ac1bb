/*
 * Pairs a decoded Bitmap with its path string. There are no setters, so both values are read back
 * through the getters.
 */
package com.gardetix.modelo;

import android.graphics.Bitmap;

public class CoverImage {
    Bitmap bitmap;
    String path;

    public CoverImage(Bitmap bitmap, String path) {
        this.bitmap = bitmap;
        this.path = path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPath() {
        return path;
    }
}
