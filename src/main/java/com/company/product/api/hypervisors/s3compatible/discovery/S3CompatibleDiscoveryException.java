/*
 * Checked exception of the S3-compatible storage discovery API, built from either a message or an
 * underlying cause.
 */
package com.company.product.api.hypervisors.s3compatible.discovery;

/**
 * A S3-compatible storage discovery API call failed.
 */
public class S3CompatibleDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public S3CompatibleDiscoveryException(String message) {
        super(message);
    }

    public S3CompatibleDiscoveryException(Throwable cause) {
        super(cause);
    }
}
