/*
 * Adds no state to GenericServiceException. Its four constructors pass a message, a cause, both or
 * neither straight to the superclass, so the type alone marks a failed transporter lookup.
 */
package com.company.product.hypervisors.oraclerman.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Looking up the transporter of an Oracle database host failed.
 */
public class OracleRmanTransporterHostServiceException extends GenericServiceException {

    /**
     * Leaves the message and cause to the superclass defaults.
     */
    public OracleRmanTransporterHostServiceException() {
    }

    public OracleRmanTransporterHostServiceException(final String message) {
        super(message);
    }

    public OracleRmanTransporterHostServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public OracleRmanTransporterHostServiceException(final Throwable cause) {
        super(cause);
    }
}
