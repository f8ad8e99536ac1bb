/*
 * Negative-button handler for the delete confirmation built by DeleteOptionsListener; it only
 * dismisses the dialog and changes no items.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Listener que termina o diálogo
 */
class CancelClickListener implements DialogInterface.OnClickListener {
	private final DeleteOptionsListener owner;

    CancelClickListener(DeleteOptionsListener owner) {
		this.owner = owner;
    }

	@Override public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
