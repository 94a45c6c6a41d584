/*
 * Reads two hand-written JSON bodies with a plain Jackson ObjectMapper: a product list, whose
 * product_id and storage_size fields map onto the getters, and an error body. Each check confirms
 * that the other field stays null.
 */
package com.telmerel.app.data.apiresponses;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ProductIdsResponseTest {

	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	public void readsProductsAndError() throws Exception {
		ProductIdsResponse products = mapper.readValue("{\"products\":[{\"product_id\":\"storage_10\",\"storage_size\":10,\"price\":\"1.99\"},"
				+ "{\"product_id\":\"storage_50\",\"storage_size\":50,\"price\":\"4.99\"}]}", ProductIdsResponse.class);
		assertNull(products.getError());
		assertEquals(2, products.getProducts().size());
		assertEquals("storage_50", products.getProducts().get(1).getProductId());
		// storage_size is read as the number 50; price, a string in the JSON, is not checked.
		assertEquals(50, products.getProducts().get(1).getStorageSize());

		ProductIdsResponse error = mapper.readValue("{\"error\":{\"code\":401,\"message\":\"not authorized\"}}", ProductIdsResponse.class);
		// A body with no products key gives null, not an empty list.
		assertNull(error.getProducts());
		assertEquals(401, error.getError().getCode());
	}
}
