package com.company.product.api.licensing;

/**
 * A licence could not be read, verified, serialized or deserialized.
 */
public class LicensingApiServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicensingApiServiceException(String message) {
        super(message);
    }

    public LicensingApiServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicensingApiServiceException(Throwable cause) {
        super(cause);
    }
}
