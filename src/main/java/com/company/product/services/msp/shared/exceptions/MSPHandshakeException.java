/*
 * Thrown when the handshake with the MSP console fails. Its four constructors pass the message and
 * cause straight to GenericServiceException.
 */
package com.company.product.services.msp.shared.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The handshake with the MSP console failed.
 */
public class MSPHandshakeException extends GenericServiceException {

    /**
     * A fixed serial version keeps the serialized form stable across recompiles.
     */
    private static final long serialVersionUID = 1L;

    public MSPHandshakeException() {
        super();
    }

    public MSPHandshakeException(String message) {
        super(message);
    }

    public MSPHandshakeException(Throwable cause) {
        super(cause);
    }

    public MSPHandshakeException(String message, Throwable cause) {
        super(message, cause);
    }
}
