/*
 * Builds a save dialog that cannot be cancelled, made of a file-name field and an AltaDexView for
 * picking the target directory, and reports the chosen full path to an OnSaveFileListener.
 * Instances come from the two static factories, and setDefaultDir and setFileFilter pass straight
 * to the embedded view. They should be called before show(), which picks the title from the
 * filter, starts the view, shows the dialog and then installs the positive-button handler. That
 * handler checks the name, creates the file, checks access, and only then dismisses the dialog and
 * notifies the listener.
 */
package com.altadex;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cydetro.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.util.AppUtils;

import java.io.File;

import org.apache.log4j.Logger;

public class FileListerSaveDialog {
    private static final org.apache.log4j.Logger log = Logger.getLogger(FileListerDialog.class);
    private AlertDialog alertDialog;
    /**
     * Suffix added to the typed name exactly as given, so name "notes" with ".txt" becomes
     * "notes.txt". The theme factory leaves it empty, so the name is used as typed.
     */
    private String extensao;
    private AltaDexView altaDexView;
    private MaterialEditText materialEditTextArquivo;
    private Context context;
    private OnSaveFileListener onSaveFileListener;

    /**
     * Uses the given theme and no extension.
     */
    private FileListerSaveDialog(Context activity, int themeResourceId) {
        this.alertDialog = new AlertDialog.Builder(activity, themeResourceId).create();
        this.extensao = "";
        this.context = activity;
        init(activity);
    }

    /**
     * Uses the default theme and the given extension.
     */
    private FileListerSaveDialog(Context activity, String extensao) {
        this.alertDialog = new AlertDialog.Builder(activity).create();
        this.extensao = extensao;
        this.context = activity;
        init(activity);
    }

    public static FileListerSaveDialog createFileListerDialog(Context activity, int themeResourceId) {
        return new FileListerSaveDialog(activity, themeResourceId);
    }

    public static FileListerSaveDialog createFileListerDialog(Context activity, String extensao) {
        return new FileListerSaveDialog(activity, extensao);
    }

    /**
     * The layout must contain both ids looked up below, or the later calls on these fields fail.
     */
    private void init(Context activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_salvar_arquivo, null);

        materialEditTextArquivo = view.findViewById(R.id.materialEditTextArquivo);

        altaDexView = view.findViewById(R.id.altaDexView);

        this.alertDialog.setView(view);
        this.alertDialog.setCancelable(false);

        // The real click handling is attached in show(), so the dialog does not close on invalid input
        this.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.salvar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Cancel closes the dialog without calling the listener.
        this.alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    public void setDefaultDir(File defaultDir) {
        altaDexView.setDefaultDir(defaultDir);
    }

    public void setDefaultDir(String defaultDir) {
        altaDexView.setDefaultDir(defaultDir);
    }

    public void setFileFilter(FILE_FILTER filter) {
        altaDexView.setFileFilter(filter);
    }

    public void setOnSaveFileListener(OnSaveFileListener onSaveFileListener) {
        this.onSaveFileListener = onSaveFileListener;
    }

    /**
     * Video, image and audio filters throw before anything is shown, so the view is not started
     * and the caller must handle the Exception.
     */
    public void show() throws Exception {
        switch (altaDexView.getFileFilter()) {
            case DIRECTORY_ONLY: {
                this.alertDialog.setTitle(context.getString(R.string.diretorio_default));
                break;
            }
            case VIDEO_ONLY: {
                throw new Exception(context.getString(R.string.funcionalidade_nao_disponivel));
            }
            case IMAGE_ONLY: {
                throw new Exception(context.getString(R.string.funcionalidade_nao_disponivel));
            }
            case AUDIO_ONLY: {
                throw new Exception(context.getString(R.string.funcionalidade_nao_disponivel));
            }
            case COFF_ONLY: {
                this.alertDialog.setTitle(context.getString(R.string.salvar_coff));
                break;
            }
            case DCOFF_ONLY: {
                this.alertDialog.setTitle(context.getString(R.string.salvar_dcoff));
                break;
            }
            default: {
                this.alertDialog.setTitle(context.getString(R.string.selecionar_arquivo));
                break;
            }
        }
        // The view is started before the dialog is shown.
        this.altaDexView.start();
        this.alertDialog.show();

        // getButton returns the button only once the dialog is shown, so the handler is attached
        // after show(). Replacing the button's click listener means each early return below leaves
        // the dialog open.
        this.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String nomeArquivo = materialEditTextArquivo.getText().toString();

                    // Blank or whitespace-only names stop here with a toast. A name that passes is
                    // not trimmed when the path is built.
                    if (nomeArquivo.trim().equals("")) {
                        AppUtils.showToast(context.getString(R.string.digitar_nome_arquivo), context);
                        return;
                    }

                    // Example: selected directory "/sdcard/Docs", name "report" and extension
                    // ".txt" give "/sdcard/Docs/report.txt".
                    String caminhoCompletoArquivo = altaDexView.getSelected().getAbsolutePath() + "/" + nomeArquivo + extensao;

                    File file = new File(caminhoCompletoArquivo);

                    // An existing file is never overwritten.
                    if (file.exists()) {
                        AppUtils.showToast(String.format(context.getString(R.string.arquivo_existente), caminhoCompletoArquivo), context);
                        return;
                    }

                    // On failure, the message names the directory rather than the file.
                    if (!AppUtils.createNewFileSafely(file)) {
                        AppUtils.showToast(String.format(context.getString(R.string.acesso_negado_criar_arquivo), altaDexView.getSelected().getAbsolutePath()), context);
                        return;
                    }

                    // The file already exists on disk here, and these later checks return without
                    // removing it. Write access is checked only under the DCOFF_ONLY filter.
                    if (!file.canWrite() && altaDexView.getFileFilter() == FILE_FILTER.DCOFF_ONLY) {
                        AppUtils.showToast(String.format(context.getString(R.string.acesso_negado_criar_arquivo), caminhoCompletoArquivo), context);
                        return;
                    }

                    // Read access is checked for every filter.
                    if (!file.canRead()) {
                        AppUtils.showToast(String.format(context.getString(R.string.acesso_negado_criar_arquivo), altaDexView.getSelected().getAbsolutePath()), context);
                        return;
                    }

                    // The dialog is dismissed before the listener runs. With no listener set, the
                    // file is created and nothing else happens.
                    alertDialog.dismiss();

                    if (onSaveFileListener != null)
                        onSaveFileListener.OnSaveFile(caminhoCompletoArquivo);
                } catch (Exception ex) {
                    // Any exception is only logged, so the dialog stays open and no toast is
                    // shown.
                    log.error(ex.getMessage(), ex);
                }
            }
        });
    }
}
