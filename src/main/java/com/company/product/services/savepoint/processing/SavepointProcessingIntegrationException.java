/*
 * Declared by getSavepointMetadata and removeSavepoints of the integration interface, so their
 * callers must catch or declare it; each constructor hands its arguments straight to Exception.
 */
package com.company.product.services.savepoint.processing;

/**
 * Checked failure of a hypervisor-specific savepoint processing integration.
 */
public class SavepointProcessingIntegrationException extends Exception {

    public SavepointProcessingIntegrationException() {
        super();
    }

    public SavepointProcessingIntegrationException(String message) {
        super(message);
    }

    public SavepointProcessingIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause given, the message becomes the cause's toString, or null when the cause is
     * null.
     */
    public SavepointProcessingIntegrationException(Throwable cause) {
        super(cause);
    }
}
