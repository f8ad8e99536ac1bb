/*
 * Handles the file name chosen in the save dialog by starting a FavoritesTransferTask on the
 * BackupClickListener's principal with that name, the value 0 and the listener's favorite type.
 * When creating or starting the task throws, the error is logged and an alert that cannot be
 * cancelled shows the error-creating-file message with the name filled in. Its OK button uses
 * ErrorDialogOkListener.
 */
package com.gardetix;

import android.app.AlertDialog;

import com.gardetix.modelo.FavoritesTransferTask;
import com.cydetro.R;
import com.altadex.OnSaveFileListener;

class SaveFileListener implements OnSaveFileListener {
    final BackupClickListener backupClickListener;

    SaveFileListener(BackupClickListener backupClickListener) {
        this.backupClickListener = backupClickListener;
    }

    @Override
    public void OnSaveFile(String fileName) {
        try {
            FavoritesTransferTask transferTask = new FavoritesTransferTask
                    (backupClickListener.principal, fileName, 0, backupClickListener.favoriteType);
            transferTask.execute(null, null, null);
        } catch (Exception e) {
            ActionBarPrincipal.logger.error(e.getMessage(), e);
            final AlertDialog.Builder builder = new AlertDialog.Builder(backupClickListener.principal.activity);
            // String.format fills the placeholder of the erro_criar_arquivo resource string with
            // the chosen file name.
            builder.setMessage(String.format(backupClickListener.principal.getString
                            (R.string.erro_criar_arquivo), fileName))
                    .setPositiveButton(backupClickListener.principal.getString(R.string.ok),
                            new ErrorDialogOkListener(this));
            builder.setIcon(R.drawable.icon48x48);
            builder.setTitle(backupClickListener.principal.getString(R.string.backup));
            builder.setCancelable(false);
            builder.show();
        }
    }
}
