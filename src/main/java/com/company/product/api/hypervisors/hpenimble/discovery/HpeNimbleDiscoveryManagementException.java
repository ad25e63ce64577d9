/*
 * Checked exception declared by every HpeNimbleDiscoveryManagement method except
 * getDiscoveryItems, which throws nothing; callers of the rest must catch or rethrow it, and the
 * constructors pass message and cause to Exception.
 */
package com.company.product.api.hypervisors.hpenimble.discovery;

/**
 * An HPE Nimble discovery API call failed.
 */
public class HpeNimbleDiscoveryManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public HpeNimbleDiscoveryManagementException() {
        super();
    }

    public HpeNimbleDiscoveryManagementException(String message) {
        super(message);
    }

    public HpeNimbleDiscoveryManagementException(Throwable cause) {
        super(cause);
    }

    public HpeNimbleDiscoveryManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
