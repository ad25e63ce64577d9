/*
 * OracleRmanExecuteScriptService.executeCommand throws this type: with a message when no
 * transporter is present, and as a wrapper around any other failure. The four constructors pass
 * straight through to GenericServiceException.
 */
package com.company.product.hypervisors.oraclerman.rman;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Running an RMAN or SQL*Plus script on a database host failed.
 */
public class OracleRmanExecuteScriptServiceException extends GenericServiceException {

    public OracleRmanExecuteScriptServiceException() {
    }

    public OracleRmanExecuteScriptServiceException(final String message) {
        super(message);
    }

    public OracleRmanExecuteScriptServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public OracleRmanExecuteScriptServiceException(final Throwable cause) {
        super(cause);
    }
}
