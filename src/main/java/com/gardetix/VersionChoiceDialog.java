/*
 * Builds the dialog for picking one of several cifra versions of a server song;
 * ActionBarPesquisa.openCifra runs it on the UI thread. VersionSelectListener stores the tapped
 * row in the screen's selectedVersion. The Load button opens that version through
 * VersionLoadListener, and Cancel only closes the dialog. The back key cannot dismiss it, because
 * it is not cancelable.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.cydetro.R;

import java.util.List;

class VersionChoiceDialog implements Runnable {

    final ActionBarPesquisa pesquisa;
    final List results;

    VersionChoiceDialog(ActionBarPesquisa m, List list) {
        pesquisa = m;
        results = list;
    }

    public void run() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                pesquisa.activity);
        dialog.setIcon(R.drawable.icon48x48);
        dialog.setTitle(pesquisa.getString(R.string.selecione_versao));

        final ArrayAdapter<String> resultsAdapter = new ArrayAdapter<String>(
                pesquisa.activity,
                android.R.layout.select_dialog_singlechoice
        );

        // Labels use only the 1-based number, so three versions give rows for 1, 2 and 3.
        for (int i = 0; i < results.size(); i++) {
            resultsAdapter.add(String.format(pesquisa.getString(R.string
                            .versao_base),
                    i + 1
            ));
        }

        // Row 0 starts checked.
        dialog.setSingleChoiceItems(resultsAdapter, 0, new VersionSelectListener(this));

        dialog.setPositiveButton(pesquisa.getString(R.string.carregar),
                new VersionLoadListener(this));
        dialog.setNegativeButton(pesquisa.getString(R.string.cancelar),
                new VersionCancelListener(this));

        dialog.setIcon(R.drawable.icon48x48);
        dialog.setCancelable(false);
        dialog.show();

    }
}
