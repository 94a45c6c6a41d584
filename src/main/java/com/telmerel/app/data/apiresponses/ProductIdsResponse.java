package com.telmerel.app.data.apiresponses;

import com.telmerel.app.data.InAppStorageProduct;
import com.telmerel.app.data.errors.AuthError;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ProductIdsResponse extends ErrorContainer<AuthError> {
    private List<InAppStorageProduct> products;

    @JsonProperty("products")
    public List<InAppStorageProduct> getProducts() {
        return products;
    }

    /**
     * Tells the ErrorContainer base to read errors as AuthError.
     */
    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }
}
