package com.gardetix.modelo;

/**
 * One subscription offer as the subscription screens list it: the store's title, description,
 * price and product id, and a discount text (null when there is none).
 */
public class SubscriptionItem {
	int id;
	String title;
	String description;
	String price;
	String sku;
	String discount;

	public SubscriptionItem(int id, String title, String description, String price, String sku, String discount) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.price = price;
		this.sku = sku;
		this.discount = discount;
	}

	public String getTitulo() {
		return title;
	}

	public String getDescricao() {
		return description;
	}

	public String getPreco() {
		return price;
	}

	public String getSku() {
		return sku;
	}
}
