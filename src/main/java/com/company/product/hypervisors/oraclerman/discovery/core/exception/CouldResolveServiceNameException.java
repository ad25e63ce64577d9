package com.company.product.hypervisors.oraclerman.discovery.core.exception;

import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;

/**
 * The database service name (SID) could not be resolved on the host (ORA-12154).
 */
public class CouldResolveServiceNameException extends OracleRmanDiscoveryServiceException {

    public CouldResolveServiceNameException(final String message) {
        super(message);
    }
}
