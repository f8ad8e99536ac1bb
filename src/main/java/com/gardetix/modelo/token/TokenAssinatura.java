/*
 * Pairs a user token with an Assinatura; the token can only be set, and the Assinatura has no
 * setter here and starts null.
 */
package com.gardetix.modelo.token;

import com.gardetix.modelo.volley.Assinatura;

public class TokenAssinatura {
	private TokenUsuario tokenUsuario = null;
	private Assinatura assinatura = null;

	public Assinatura getAssinatura() {
		return assinatura;
	}

	public void setTokenUsuario(TokenUsuario tokenUsuario) {
		this.tokenUsuario = tokenUsuario;
	}
}
