/*
 * Package-visible codigo, nome and RetornoArtista fields, with getters for the code and the name.
 */
package com.gardetix.modelo.volley;

public class RetornoMusica {

    Integer codigo = null;
    String nome = null;
    RetornoArtista retornoArtista = null;

    public Integer getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
    }
}
