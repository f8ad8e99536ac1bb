/*
 * Song record with codigo, Artista, nome, url, versoes and the Integer fields baixo, gaita,
 * bateria, guitarpro and partitura, all null by default; only artista, codigo and nome are
 * readable.
 */
package com.gardetix.modelo.volley;

public class Musica {

    private Integer codigo = null;
    private Artista artista = null;
    private String nome = null;
    private String url = null;
    private Integer versoes = null;
    private Integer baixo = null;
    private Integer gaita = null;
    private Integer bateria = null;
    private Integer guitarpro = null;
    private Integer partitura = null;

    public Artista getArtista() {
        return artista;
    }

    public Integer getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
    }
}
