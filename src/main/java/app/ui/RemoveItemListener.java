package app.ui;

import android.content.DialogInterface;

/**
 * Listener acionado quando é pressionado sim para remover item
 */
class RemoveItemListener implements DialogInterface.OnClickListener {
	private final DeleteOptionsListener owner;

    RemoveItemListener(DeleteOptionsListener owner) {
		this.owner = owner;
    }

	@Override public void onClick(DialogInterface dialog, int which) {
		// Removes the single item at the position captured when the options dialog opened.
		owner.fragment.deleteItem(owner.position);
	}
}
