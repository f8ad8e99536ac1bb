/*
 * Records the row tapped in the version list into the search screen's selectedVersion, which the
 * Load button reads later.
 */
package com.gardetix;

import android.content.DialogInterface;

class VersionSelectListener implements DialogInterface.OnClickListener {

    private final VersionChoiceDialog dialog;

    VersionSelectListener(VersionChoiceDialog z) {
        dialog = z;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.pesquisa.selectedVersion = which;
    }

}
