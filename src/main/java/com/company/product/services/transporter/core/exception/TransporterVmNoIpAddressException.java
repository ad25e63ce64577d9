package com.company.product.services.transporter.core.exception;

/**
 * The VM the transporter was deployed in reports no IP address, so it cannot be reached.
 */
public class TransporterVmNoIpAddressException extends TransporterServiceException {

    public TransporterVmNoIpAddressException() {
        super();
    }

    public TransporterVmNoIpAddressException(String message) {
        super(message);
    }

    public TransporterVmNoIpAddressException(String message, Throwable cause) {
        super(message, cause);
    }
}
