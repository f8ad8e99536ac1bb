/*
 * Opens the song screen for the cifra version chosen in VersionChoiceDialog. It reads the index
 * from the search screen's selectedVersion, passes the cifra text, tuning, capo, key and artist
 * data as extras, and then shows a loading toast.
 */
package com.gardetix;

import android.content.DialogInterface;
import android.content.Intent;

import com.gardetix.modelo.volley.Cifra;
import com.cydetro.R;

import app.util.AppUtils;
import app.util.SessionHolder;

class VersionLoadListener implements DialogInterface.OnClickListener {

    private final VersionChoiceDialog dialog;

    VersionLoadListener(VersionChoiceDialog z) {
        dialog = z;
    }

    public void onClick(DialogInterface dia, int i) {

        Cifra song = (Cifra) dialog.results.get(dialog.pesquisa.selectedVersion);

        Intent intent = new Intent(dialog.pesquisa.activity,
                SessionHolder.getInstance().getSession().getSongActivity());
        intent.putExtra("nomeArtista", song.getMusica().getArtista().getNome());
        // Genre is optional, so nomeGenero is sent only when the artist has one.
        if (song.getMusica().getArtista().getGenero() != null) {
            intent.putExtra("nomeGenero", song.getMusica().getArtista().getGenero().getNome());
        }
        intent.putExtra("letraArtista", song.getMusica().getArtista().getLetra());
        intent.putExtra("nomeMusica", song.getMusica().getNome());
        intent.putExtra("cifra", song.getCifra());
        intent.putExtra("afinacao", song.getAfinacao());
        intent.putExtra("capo", song.getCapo());
        intent.putExtra("tom", song.getTom());
        // The version number is sent 1-based as text, so index 2 gives "3". openCifra sends an
        // empty string when there is only one version.
        intent.putExtra("versaoCifra", String.valueOf(dialog.pesquisa.selectedVersion + 1));

        dialog.pesquisa.startActivity(intent);

        AppUtils.showToast(dialog.pesquisa
                .getResources().getString(R.string.carregando_musica), dialog.pesquisa);

    }

}
