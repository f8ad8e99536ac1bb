/*
 * Search result holding lists of artists, songs and cifras, each null until set; only artists and
 * songs have getters.
 */
package com.gardetix.modelo.volley;

import java.util.List;

public class ResultadoBusca {

    List<Artista> artistas = null;
    List<Musica> musicas = null;
    List<Cifra> cifras = null;

    public List<Artista> getArtistas() {
        return artistas;
    }

    public List<Musica> getMusicas() {
        return musicas;
    }
}
