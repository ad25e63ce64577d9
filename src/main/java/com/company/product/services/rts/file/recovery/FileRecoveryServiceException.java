/*
 * Signals a failed file recovery to a server; each constructor passes its message and cause
 * unchanged to the generic service exception it extends.
 */
package com.company.product.services.rts.file.recovery;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A file recovery to a server failed.
 */
public class FileRecoveryServiceException extends GenericServiceException {

    public FileRecoveryServiceException() {
        super();
    }

    public FileRecoveryServiceException(String message) {
        super(message);
    }

    public FileRecoveryServiceException(Throwable cause) {
        super(cause);
    }

    public FileRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
