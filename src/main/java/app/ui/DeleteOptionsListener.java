/*
 * Handles a choice from a delete options list for the item at a given position in
 * NavegacaoFragment. It then opens a non-cancellable yes/cancel confirmation whose yes handler
 * depends on the chosen option: 0 removes that single item, 1 enters selection mode, and 2 deletes
 * the selected items. Failures are logged and shown as a toast.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cydetro.R;

import app.util.AppUtils;

/**
 * Listener acionado quando uma opção é selecionada
 */
class DeleteOptionsListener implements DialogInterface.OnClickListener {
	final int position;
	final NavegacaoFragment fragment;

    DeleteOptionsListener(NavegacaoFragment fragment, int position) {
		this.fragment = fragment;
		this.position = position;
    }

	@Override public void onClick(DialogInterface dialog, int which) {
		try {
			dialog.dismiss();

			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
			builder.setIcon(R.drawable.icon48x48);
			builder.setTitle(fragment.getString(R.string.excluir));
			builder.setMessage(fragment.getString(R.string.excluir_dados));
			builder.setCancelable(false);

			builder.setNegativeButton(fragment.getString(R.string.cancelar), new CancelClickListener(this));

			switch (which) {
			case 0:
				builder.setPositiveButton(fragment.getString(R.string.sim), new RemoveItemListener(this));
				break;
			case 1:
				builder.setPositiveButton(fragment.getString(R.string.sim), new ShowPanelListener(this));
				break;
			case 2:
				builder.setPositiveButton(fragment.getString(R.string.sim), new DeleteTaskListener(this));
				break;

			// Any other index gets no positive button, so the confirmation offers only cancel.
			default:
				break;
			}

			builder.show();

		} catch (Exception e) {
            NavegacaoFragment.log.error(e.getMessage(), e);

            AppUtils.showToast(fragment.activity.getString(R.string.problema_funcionalidade), fragment.activity);
		}
	}
}
