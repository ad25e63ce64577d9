package com.company.product.services.alarmTracking.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An alarm tracker could not be read, added or removed.
 */
public class AlarmTrackingServiceException extends GenericServiceException {

    public AlarmTrackingServiceException(final Throwable cause) {
        super(cause);
    }
}
