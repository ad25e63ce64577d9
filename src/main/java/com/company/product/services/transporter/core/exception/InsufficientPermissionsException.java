package com.company.product.services.transporter.core.exception;

/**
 * The user the server deploys or upgrades with lacks the rights the operation needs on the host (e.g. no administrator or sudo rights).
 */
public class InsufficientPermissionsException extends TransporterServiceException {

    public InsufficientPermissionsException() {
        super();
    }

    public InsufficientPermissionsException(String message) {
        super(message);
    }

    public InsufficientPermissionsException(String message, Throwable cause) {
        super(message, cause);
    }
}
