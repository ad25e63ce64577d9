/*
 * Checked exception declared by every CredentialManagement method, so callers must catch or
 * rethrow it; all constructors pass their arguments unchanged to Exception.
 */
package com.company.product.api.services.credential;

/**
 * A credential API call failed.
 */
public class CredentialManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public CredentialManagementException() {
        super();
    }

    public CredentialManagementException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString(), or null when the cause is
     * null.
     */
    public CredentialManagementException(Throwable cause) {
        super(cause);
    }

    public CredentialManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
