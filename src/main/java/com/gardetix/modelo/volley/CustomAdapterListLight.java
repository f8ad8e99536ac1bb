/*
 * Subclass of SongListAdapter whose protected constructor passes only null, zero or false to the
 * superclass.
 */
package com.gardetix.modelo.volley;

import com.gardetix.modelo.SongListAdapter;

public class CustomAdapterListLight extends SongListAdapter {

    protected CustomAdapterListLight() {
        super(null, 0, 0, null, false, false, null);
    }
}
