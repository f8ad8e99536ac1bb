/*
 * A vertical RecyclerView that passes every setting and query to a FileListerAdapter it builds for
 * itself. All three constructors run init(), which sets the layout manager and creates the adapter
 * but does not attach it. start() attaches the adapter and then starts it, so the default
 * directory and filter should be set before start().
 */
package com.altadex;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

class AltaDexView extends RecyclerView {

    private FileListerAdapter adapter;

    public AltaDexView(Context context) {
        super(context);
        init();
    }

    public AltaDexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AltaDexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // The adapter receives this view at creation, so setters called before start() already
        // reach it.
        adapter = new FileListerAdapter(this);
    }


    FILE_FILTER getFileFilter() {
        return this.adapter.getFileFilter();
    }

    File getSelected() {
        return this.adapter.getSelected();
    }

    void goToDefaultDir() {
        this.adapter.goToDefault();
    }

    void setDefaultDir(File defaultDir) {
        this.adapter.setDefaultDir(defaultDir);
    }

    /**
     * Wraps the path in a File and defers to the File overload.
     */
    void setDefaultDir(String defaultDir) {
        setDefaultDir(new File(defaultDir));
    }

    void setFileFilter(FILE_FILTER filter) {
        this.adapter.setFileFilter(filter);
    }

    /**
     * The adapter is attached before it is started.
     */
    void start() {
        setAdapter(this.adapter);
        this.adapter.start();
    }
}
