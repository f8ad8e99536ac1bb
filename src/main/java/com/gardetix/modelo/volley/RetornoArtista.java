/*
 * Package-visible codigo, nome and letra fields, with getters for codigo and nome only.
 */
package com.gardetix.modelo.volley;

public class RetornoArtista {

    Integer codigo = null;
    String nome = null;
    String letra = null;

    public Integer getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
    }
}
