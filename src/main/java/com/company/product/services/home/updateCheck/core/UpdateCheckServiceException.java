/*
 * Checked failure of the update check, carrying a message, a cause or both;
 * SignatureNotValidException extends it, so handlers of this type also receive signature refusals.
 */
package com.company.product.services.home.updateCheck.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The update check or a package download failed.
 */
public class UpdateCheckServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * This form leaves both the message and the cause unset.
     */
    public UpdateCheckServiceException() {
        super();
    }

    public UpdateCheckServiceException(String message) {
        super(message);
    }

    public UpdateCheckServiceException(Throwable cause) {
        super(cause);
    }

    public UpdateCheckServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
