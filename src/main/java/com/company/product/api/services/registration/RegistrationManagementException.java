package com.company.product.api.services.registration;

/**
 * A registration request of the web console failed.
 */
public class RegistrationManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistrationManagementException() {
        super();
    }

    public RegistrationManagementException(String message) {
        super(message);
    }

    public RegistrationManagementException(Throwable cause) {
        super(cause);
    }

    public RegistrationManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
