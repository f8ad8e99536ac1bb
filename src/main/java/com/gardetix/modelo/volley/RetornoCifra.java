/*
 * Package-visible codigo, trechoMusica, RetornoArtista and RetornoMusica fields, with no
 * accessors.
 */
package com.gardetix.modelo.volley;

public class RetornoCifra {

    Integer codigo = null;
    String trechoMusica = null;
    RetornoArtista artista = null;
    RetornoMusica musica = null;
}
