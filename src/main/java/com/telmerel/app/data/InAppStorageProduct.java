/*
 * Jackson fills the three fields from the server's JSON and skips any others; the getters only
 * hand them out.
 */
package com.telmerel.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A cloud storage plan the server offers for in-app purchase.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InAppStorageProduct {

	/** The store's product id. */
	@JsonProperty("product_id")
	private String productId;
	/** In GB. */
	@JsonProperty("storage_size")
	private int storageSize;
	/**
	 * Kept as the server's text; nothing here turns it into a number.
	 */
	@JsonProperty("price")
	private String price;

	public String getProductId() {
		return productId;
	}

	public int getStorageSize() {
		return storageSize;
	}

	public String getPrice() {
		return price;
	}
}
