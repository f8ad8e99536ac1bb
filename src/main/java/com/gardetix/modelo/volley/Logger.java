/*
 * Diagnostic record for one event on a device: user, event, application, date, app version, device
 * id, manufacturer, model, Android API level and a message text. It has setters only, so it is
 * filled field by field, and any field that is never set stays null.
 */
package com.gardetix.modelo.volley;

import java.util.Date;

public class Logger {

    /**
     * No setter exists for codigo, so this class leaves it null.
     */
    private Integer codigo = null;
    private Usuario usuario = null;
    private Evento evento = null;
    private Aplicativo aplicativo = null;
    private Date data = null;
    /**
     * versaoApp and apiAndroid are boxed Integers, so an unset value stays null rather than
     * becoming 0.
     */
    private Integer versaoApp = null;
    private String idDispositivo = null;
    private String fabricante = null;
    private String modelo = null;
    private Integer apiAndroid = null;
    private String mensagem = null;

    public void setApiAndroid(Integer apiAndroid) {
        this.apiAndroid = apiAndroid;
    }

    public void setAplicativo(Aplicativo aplicativo) {
        this.aplicativo = aplicativo;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public void setEvento(Evento evento) {
        this.evento = evento;
    }

    public void setFabricante(String fabricante) {
        this.fabricante = fabricante;
    }

    public void setIdDispositivo(String idDispositivo) {
        this.idDispositivo = idDispositivo;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public void setVersaoApp(Integer versaoApp) {
        this.versaoApp = versaoApp;
    }
}
