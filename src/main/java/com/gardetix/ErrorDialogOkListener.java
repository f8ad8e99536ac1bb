/*
 * Click handler for the OK button of the file-save error dialog; it does nothing itself, and the
 * dialog closes on the button press.
 */
package com.gardetix;

import android.content.DialogInterface;

class ErrorDialogOkListener implements DialogInterface.OnClickListener {
    final SaveFileListener saveFileListener;

    ErrorDialogOkListener(SaveFileListener saveFileListener) {
        this.saveFileListener = saveFileListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) { }
}
