/*
 * Record for a Musica holding the cifra text plus json, tom, afinacao, capo and an Integer
 * codigoCifraOriginal, all null until filled; getters expose afinacao, capo, cifra, musica and
 * tom.
 */
package com.gardetix.modelo.volley;

public class Cifra {

    private Integer codigo = null;
    private Musica musica = null;
    private String cifra = null;
    private String json = null;
    private String tom = null;
    private String afinacao = null;
    private Integer capo = null;
    private Integer codigoCifraOriginal = null;

    public String getAfinacao() {
        return afinacao;
    }

    public Integer getCapo() {
        return capo;
    }

    public String getCifra() {
        return cifra;
    }

    public Musica getMusica() {
        return musica;
    }

    public String getTom() {
        return tom;
    }
}
