package com.company.product.hypervisors.nas.discovery.core.exception;

import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;

/**
 * The transporter assigned to the file share cannot be reached.
 */
public class AssignedTransporterInaccessibleException extends NasDiscoveryServiceException {

    public AssignedTransporterInaccessibleException(final String message) {
        super(message);
    }
}
