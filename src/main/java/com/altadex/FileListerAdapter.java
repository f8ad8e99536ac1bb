/*
 * Keeps one folder's listing in files and rebuilds it whenever a folder is opened, starting from
 * defaultDir when start or goToDefault is called. open fills the list, accepts and hasType apply
 * fileFilter to plain files, and onBindViewHolder draws each row and wires its tap back into open
 * or into selected. selected is the shared state that getSelected exposes to the owner of the
 * list, which FileListerDialog reads when OK is pressed.
 */
package com.altadex;

import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rows of an AltaDexView: ".." for the parent of the folder shown, then its folders and the
 * files that the filter lets through, folders first, by name. A tap on a folder opens it and
 * selects it; a tap on a file selects the file.
 */
class FileListerAdapter extends RecyclerView.Adapter<FileListerAdapter.FileViewHolder> {

    private final AltaDexView altaDexView;
    /**
     * A filter set after a listing is built takes effect only at the next open.
     */
    private FILE_FILTER fileFilter = FILE_FILTER.ALL_FILES;
    private File defaultDir = Environment.getExternalStorageDirectory();
    /**
     * Holds the opened folder after open and the tapped file after a tap; only a file is ever
     * highlighted.
     */
    private File selected;
    private File parent;
    private final List<File> files = new ArrayList<>();

    FileListerAdapter(AltaDexView altaDexView) {
        this.altaDexView = altaDexView;
    }

    FILE_FILTER getFileFilter() {
        return fileFilter;
    }

    void setFileFilter(FILE_FILTER fileFilter) {
        this.fileFilter = fileFilter;
    }

    File getSelected() {
        return selected;
    }

    void setDefaultDir(File defaultDir) {
        this.defaultDir = defaultDir;
    }

    void goToDefault() {
        open(defaultDir);
    }

    void start() {
        goToDefault();
    }

    private void open(File dir) {
        // Selecting the folder itself means getSelected returns a directory until a file is
        // tapped, and FileListerDialog's OK button ignores a directory.
        selected = dir;
        parent = dir.getParentFile();
        files.clear();
        // At the root getParentFile is null, so the list starts directly with the children.
        if (parent != null) {
            files.add(parent);
        }
        List<File> children = new ArrayList<>();
        // listFiles returns null for a folder that cannot be read, which leaves only the ".." row.
        File[] list = dir.listFiles();
        if (list != null) {
            for (File file : list) {
                if (!file.isHidden() && accepts(file)) {
                    children.add(file);
                }
            }
        }
        // Folders come before files, then names are compared ignoring case: folders music and Docs
        // with file a.txt come out as Docs, music, a.txt.
        Collections.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        files.addAll(children);
        // The whole list changed, so every row is rebound and the view goes back to the top.
        notifyDataSetChanged();
        altaDexView.scrollToPosition(0);
    }

    private boolean accepts(File file) {
        // Folders always pass, even under DIRECTORY_ONLY, so the user can still walk down the
        // tree.
        if (file.isDirectory()) {
            return true;
        }
        switch (fileFilter) {
            case DIRECTORY_ONLY:
                return false;
            case IMAGE_ONLY:
                return hasType(file, "image/");
            case VIDEO_ONLY:
                return hasType(file, "video/");
            case AUDIO_ONLY:
                return hasType(file, "audio/");
            case COFF_ONLY:
                return AppUtils.hasCoffExtension(file.getName());
            case DCOFF_ONLY:
                return AppUtils.hasDcoffExtension(file.getName());
            case TXT_ONLY:
                return AppUtils.hasTxtExtension(file.getName());
            default:
                return true;
        }
    }

    private static boolean hasType(File file, String prefix) {
        // The type is guessed from the file name alone; a name with no known type gives null and
        // the file is rejected.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null && type.startsWith(prefix);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        // This platform layout supplies the text1 view and an activated state, which is used to
        // highlight the selected file.
        View row = LayoutInflater.from(group.getContext()).inflate(android.R.layout.simple_list_item_activated_1, group, false);
        return new FileViewHolder(row);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        final File file = files.get(position);
        // The parent check keeps a first child from showing as ".." when the opened folder has no
        // parent.
        if (position == 0 && file.equals(parent)) {
            holder.name.setText("..");
        } else {
            holder.name.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        holder.itemView.setActivated(file.equals(selected) && !file.isDirectory());
        // The listener is set on every bind because holders are recycled and must act on the file
        // they show now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (file.isDirectory()) {
                    open(file);
                } else {
                    // Only the highlight changes, and rebinding all rows clears it from the
                    // previously selected file.
                    selected = file;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        FileViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
        }
    }
}
