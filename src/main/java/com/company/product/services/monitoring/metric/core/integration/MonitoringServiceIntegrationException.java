package com.company.product.services.monitoring.metric.core.integration;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A hypervisor's monitoring integration failed; the cause is the original failure.
 */
public class MonitoringServiceIntegrationException extends GenericServiceException {

    public MonitoringServiceIntegrationException(final String message) {
        super(message);
    }

    public MonitoringServiceIntegrationException(final Throwable cause) {
        super(cause);
    }
}
