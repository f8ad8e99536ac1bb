/*
 * User record with a code, a RedeSocial, full, first and last names, id, email, senha and
 * dataCadastro, all null by default. Setters cover the code, email, id, names and social network,
 * while getters exist only for id, nome and redeSocial.
 */
package com.gardetix.modelo.volley;

import java.util.Date;

public class Usuario {

    private Integer codigo = null;
    private RedeSocial redeSocial = null;
    private String nome = null;
    private String primeiroNome = null;
    private String ultimoNome = null;
    private String id = null;
    private String email = null;
    /**
     * senha and dataCadastro have neither a setter nor a getter here, so this class never changes
     * them from null.
     */
    private String senha = null;
    private Date dataCadastro = null;

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public RedeSocial getRedeSocial() {
        return redeSocial;
    }

    public void setCodigo(Integer codigo) {
        this.codigo = codigo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setPrimeiroNome(String primeiroNome) {
        this.primeiroNome = primeiroNome;
    }

    public void setRedeSocial(RedeSocial redeSocial) {
        this.redeSocial = redeSocial;
    }

    public void setUltimoNome(String ultimoNome) {
        this.ultimoNome = ultimoNome;
    }
}
