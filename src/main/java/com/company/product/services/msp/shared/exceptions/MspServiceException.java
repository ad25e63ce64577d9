/*
 * Thrown when an MSP connection operation fails; each constructor only forwards its message and
 * cause to GenericServiceException.
 */
package com.company.product.services.msp.shared.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An MSP connection operation failed.
 */
public class MspServiceException extends GenericServiceException {

    /**
     * Set explicitly, so the serialized form does not depend on a computed version number.
     */
    private static final long serialVersionUID = 1L;

    public MspServiceException() {
        super();
    }

    public MspServiceException(String message) {
        super(message);
    }

    public MspServiceException(Throwable cause) {
        super(cause);
    }

    public MspServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
