/*
 * Groups a Cifra, its Musica, a second Cifra in cifraOriginal and a palavrasCifra string, with no
 * accessors.
 */
package com.gardetix.modelo.volley;

public class CifraBusca {

    private Cifra cifra = null;
    private Musica musica = null;
    private Cifra cifraOriginal = null;
    private String palavrasCifra = null;
}
