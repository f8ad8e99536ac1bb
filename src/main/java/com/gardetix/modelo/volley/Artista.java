/*
 * Artist record with codigo, Genero, nome, acesso, url and letra fields, all null by default; only
 * codigo, genero, letra and nome have getters, so acesso and url cannot be read through this
 * class.
 */
package com.gardetix.modelo.volley;

public class Artista {

    private Integer codigo = null;
    private Genero genero = null;
    private String nome = null;
    private Integer acesso = null;
    private String url = null;
    private String letra = null;

    public Integer getCodigo() {
        return codigo;
    }

    public Genero getGenero() {
        return genero;
    }

    public String getLetra() {
        return letra;
    }

    public String getNome() {
        return nome;
    }
}
