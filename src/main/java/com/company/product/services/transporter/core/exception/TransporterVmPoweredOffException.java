package com.company.product.services.transporter.core.exception;

/**
 * The VM the transporter was deployed in is powered off, so it cannot be reached.
 */
public class TransporterVmPoweredOffException extends TransporterServiceException {

    public TransporterVmPoweredOffException() {
        super();
    }

    public TransporterVmPoweredOffException(String message) {
        super(message);
    }

    public TransporterVmPoweredOffException(String message, Throwable cause) {
        super(message, cause);
    }
}
