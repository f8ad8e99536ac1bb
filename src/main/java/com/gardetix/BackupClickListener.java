package com.gardetix;

import android.content.DialogInterface;
import android.os.Environment;

import com.cydetro.R;
import com.altadex.FILE_FILTER;
import com.altadex.FileListerSaveDialog;

import app.cifras.FavoriteType;

/**
 * Shown as the click handler of a dialog. It closes that dialog and opens a save-file picker whose
 * chosen name starts the favorites backup.
 */
class BackupClickListener implements DialogInterface.OnClickListener {
    final ActionBarPrincipal principal;
    final FavoriteType favoriteType;

    BackupClickListener(ActionBarPrincipal principal, FavoriteType favoriteType) {
        this.principal = principal;
        this.favoriteType = favoriteType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The first dialog is closed before the picker opens, so the two are never on screen
            // together.
            dialog.dismiss();

            // Criar dialogo para obter nome do arquivo para onde deseja fazer backup
            FileListerSaveDialog fileListerDialog = FileListerSaveDialog.createFileListerDialog(
                    principal.activity, principal.getString(R.string.extensao_coff));
            // define o listener para ser executado com o botão Save é pressionado.
            fileListerDialog.setOnSaveFileListener(new SaveFileListener(this));
            // define o diretório em que o Save será iniciado
            fileListerDialog.setDefaultDir(Environment.getExternalStorageDirectory().getPath());
            // define o filtro de visibiliade dos arquivos.
            fileListerDialog.setFileFilter(FILE_FILTER.COFF_ONLY);
            // exibe o Dialog
            fileListerDialog.show();

        } catch (Exception e) {
            ActionBarPrincipal.logger.error(e.getMessage(), e);
        }
    }
}
