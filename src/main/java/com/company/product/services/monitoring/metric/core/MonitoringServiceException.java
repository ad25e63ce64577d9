package com.company.product.services.monitoring.metric.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Monitoring data could not be collected, saved, read or removed.
 */
public class MonitoringServiceException extends GenericServiceException {

    public MonitoringServiceException(final String message) {
        super(message);
    }

    public MonitoringServiceException(final Throwable cause) {
        super(cause);
    }
}
