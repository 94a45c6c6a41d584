package com.telmerel.app.data;

import com.telmerel.app.data.apiresponses.ErrorContainer;
import com.telmerel.app.data.errors.AuthError;

/**
 * An answer that carries nothing but a possible error.
 */
public class JustResponse extends ErrorContainer<AuthError> {
}
