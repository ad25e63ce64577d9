package com.company.product.services.sslcertificate.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The server or queue certificate could not be read, checked or installed.
 */
public class SslCertificateServiceException extends GenericServiceException {

    public SslCertificateServiceException(final String message) {
        super(message);
    }

    public SslCertificateServiceException(final Throwable cause) {
        super(cause);
    }
}
