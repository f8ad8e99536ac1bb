/*
 * Code-and-name value for an event, built empty or from both values through the second
 * constructor.
 */
package com.gardetix.modelo.volley;

public class Evento {

    private Integer codigo = null;
    private String nome = null;

    public Evento() {
        super();
    }

    public Evento(Integer codigo, String nome) {
        this.codigo = codigo;
        this.nome = nome;
    }
}
