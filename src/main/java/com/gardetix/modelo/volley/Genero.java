/*
 * Genre record with a code and a name; only the name can be read, and it is null until set.
 */
package com.gardetix.modelo.volley;

public class Genero {

    private Integer codigo = null;
    private String nome = null;

    public String getNome() {
        return nome;
    }
}
