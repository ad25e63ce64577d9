/*
 * Checked exception of the S3-compatible discovery facade and its operations. It usually wraps the
 * underlying failure as its cause.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An S3-compatible storage discovery call (create, update, refresh, removal) failed.
 */
public class S3CompatibleDiscoveryServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public S3CompatibleDiscoveryServiceException() {
        super();
    }

    public S3CompatibleDiscoveryServiceException(String message) {
        super(message);
    }

    /**
     * The form used by the facade, so the original failure stays reachable as the cause.
     */
    public S3CompatibleDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    public S3CompatibleDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
