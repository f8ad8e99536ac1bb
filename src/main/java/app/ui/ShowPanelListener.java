package app.ui;

import android.content.DialogInterface;
import android.view.View;

/**
 * Listener rodado quando é pressionado sim para iniciar o modo de
 * apagar itens
 */
class ShowPanelListener implements DialogInterface.OnClickListener {
	private final DeleteOptionsListener owner;

    ShowPanelListener(DeleteOptionsListener owner) {
		this.owner = owner;
    }

	@Override public void onClick(DialogInterface dialog, int which) {
		// Only enters selection mode and shows the panel. Nothing is deleted until a later
		// confirmation.
		owner.fragment.adapter.setSelectionMode(true);
		owner.fragment.deleteLayout.setVisibility(View.VISIBLE);
	}
}
