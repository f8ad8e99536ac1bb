/*
 * Holds one product's SKU, title, description, price and currency as strings, filled either by the
 * five-argument constructor or, for SKU, title and description, through setters after the
 * no-argument constructor.
 */
package com.obnotia.inapp;

public class SkuDetalhe {

	private String sku = null;
	private String titulo = null;
	private String descricao = null;
	private String preco = null;
	private String currency = null;

	public SkuDetalhe(){

	}

	/**
	 * Price and currency can be set only here; with the no-argument constructor they stay null.
	 */
	public SkuDetalhe(String sku, String titulo, String descricao, String preco, String currency) {
		this.sku = sku;
		this.titulo = titulo;
		this.descricao = descricao;
		this.preco = preco;
		this.currency = currency;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getPreco() {
		return preco;
	}

	public String getSku() {
		return sku;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

}
