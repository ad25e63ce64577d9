package com.company.product.api.services.sslcertificate;

/**
 * An SSL certificate request of the web console failed.
 */
public class SSLCertificateManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSLCertificateManagementException(String message) {
        super(message);
    }

    public SSLCertificateManagementException(Throwable cause) {
        super(cause);
    }
}
