/*
 * Answer of changePassword, carrying only the inherited error.
 */
package com.telmerel.app.data.apiresponses;

import com.telmerel.app.data.errors.AuthError;

public class ChangePasswordResponse extends ErrorContainer<AuthError> {
}
