/*
 * Code-and-name value for an application, either empty with both fields null or filled by the
 * two-argument constructor.
 */
package com.gardetix.modelo.volley;

public class Aplicativo {

    private Integer codigo = null;
    private String nome = null;

    public Aplicativo() {
        super();
    }

    public Aplicativo(Integer codigo, String nome) {
        this.codigo = codigo;
        this.nome = nome;
    }
}
