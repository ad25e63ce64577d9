/*
 * Checked exception declared by every AwsDiscovery method, so callers must catch or rethrow it;
 * its four constructors hand message and cause straight to Exception.
 */
package com.company.product.api.hypervisors.aws.discovery;

/**
 * An AWS discovery API call failed.
 */
public class AwsDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public AwsDiscoveryException() {
        super();
    }

    public AwsDiscoveryException(String message) {
        super(message);
    }

    public AwsDiscoveryException(Throwable cause) {
        super(cause);
    }

    public AwsDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
