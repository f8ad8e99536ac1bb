/*
 * Handles the Cancel button of the cifra version dialog: it only dismisses the dialog and leaves
 * selectedVersion unchanged.
 */
package com.gardetix;

import android.content.DialogInterface;

class VersionCancelListener implements DialogInterface.OnClickListener {

    private final VersionChoiceDialog versionChoiceDialog;

    VersionCancelListener(VersionChoiceDialog z) {
        versionChoiceDialog = z;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
