package com.company.product.services.autoupdate.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An automatic update (check, schedule, product or transporter update) could not be done.
 */
public class AutoUpdateServiceException extends GenericServiceException {

    public AutoUpdateServiceException(final String message) {
        super(message);
    }

    public AutoUpdateServiceException(final Throwable cause) {
        super(cause);
    }
}
