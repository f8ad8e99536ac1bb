/*
 * Yes-button handler that passes the adapter's currently selected items to a new DeleteItemsTask
 * and executes it; if building or starting the task throws, an error toast is shown and the
 * exception is logged.
 */
package app.ui;

import android.content.DialogInterface;

import com.gardetix.modelo.DeleteItemsTask;
import com.cydetro.R;

/**
 * Listener executado quando sim é pressionado para
 * excluir os itens
 */
class DeleteTaskListener implements DialogInterface.OnClickListener {
	private final DeleteOptionsListener owner;

    DeleteTaskListener(DeleteOptionsListener owner) {
		this.owner = owner;
    }

	@Override public void onClick(DialogInterface dialog, int which) {
		try {
			DeleteItemsTask task = new DeleteItemsTask(owner.fragment.getContext(), owner.fragment.adapter.getSelectedItems());
			task.execute(null, null, null);

		} catch (Exception e) {
			owner.fragment.showToast(owner.fragment.getString(R.string.problema_excluir_item));
            NavegacaoFragment.log.error(e.getMessage(), e);
		}
	}
}
