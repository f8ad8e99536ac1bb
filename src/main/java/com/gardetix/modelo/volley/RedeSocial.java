/*
 * Code-and-name value for a social network, either empty or filled by the two-argument
 * constructor; only the code can be read.
 */
package com.gardetix.modelo.volley;

public class RedeSocial {

    private Integer codigo = null;
    private String nome = null;

    public RedeSocial() {
        super();
    }

    public RedeSocial(Integer codigo, String nome) {
        this.codigo = codigo;
        this.nome = nome;
    }

    public Integer getCodigo() {
        return codigo;
    }
}
