package com.altadex;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cydetro.R;

import java.io.File;

/**
 * Open dialog: the user walks the folders in the list and picks a file that the filter lets
 * through; the listener gets it once the dialog is closed with OK.
 */
public class FileListerDialog {
    private AlertDialog alertDialog;
    private AltaDexView altaDexView;
    private Context context;
    private OnFileSelectedListener onFileSelectedListener;

    private FileListerDialog(Context activity) {
        this.context = activity;
        this.altaDexView = new AltaDexView(activity);
        this.alertDialog = new AlertDialog.Builder(activity).create();
        this.alertDialog.setView(altaDexView);
        this.alertDialog.setCancelable(false);
        // The real click handling is attached in show(), so the dialog stays open until a file is
        // chosen.
        this.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), (DialogInterface.OnClickListener) null);
        this.alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    public static FileListerDialog createFileListerDialog(Context activity) {
        return new FileListerDialog(activity);
    }

    public void setDefaultDir(String defaultDir) {
        altaDexView.setDefaultDir(defaultDir);
    }

    public void setFileFilter(FILE_FILTER filter) {
        altaDexView.setFileFilter(filter);
    }

    public void setOnFileSelectedListener(OnFileSelectedListener onFileSelectedListener) {
        this.onFileSelectedListener = onFileSelectedListener;
    }

    public void show() {
        this.alertDialog.setTitle(context.getString(R.string.selecionar_arquivo));
        this.altaDexView.start();
        this.alertDialog.show();

        this.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = altaDexView.getSelected();
                // A folder is opened, not chosen.
                if (file == null || file.isDirectory()) {
                    return;
                }
                alertDialog.dismiss();
                if (onFileSelectedListener != null)
                    onFileSelectedListener.onFileSelected(file, file.getAbsolutePath());
            }
        });
    }
}
