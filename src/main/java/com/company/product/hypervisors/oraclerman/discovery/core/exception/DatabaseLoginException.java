package com.company.product.hypervisors.oraclerman.discovery.core.exception;

import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;

/**
 * The database refused the login: wrong credentials (ORA-01017) or missing privileges (ORA-01031).
 */
public class DatabaseLoginException extends OracleRmanDiscoveryServiceException {

    public DatabaseLoginException(final String message) {
        super(message);
    }
}
