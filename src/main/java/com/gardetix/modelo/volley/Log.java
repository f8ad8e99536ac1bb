/*
 * Log entry linking a Usuario and an Evento with a code and a Date; only the user and the event
 * have setters, so codigo and data stay null through this class.
 */
package com.gardetix.modelo.volley;

import java.util.Date;

public class Log {

    private Integer codigo = null;
    private Usuario usuario = null;
    private Evento evento = null;
    private Date data = null;

    public void setEvento(Evento evento) {
        this.evento = evento;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
}
