package com.company.product.hypervisors.office365.discovery.core.exception;

/**
 * The edited settings of a discovery item point at another Microsoft 365 account than the one
 * it was added with.
 */
public class DifferentOffice365AccountException extends Office365DiscoveryServiceException {

    public DifferentOffice365AccountException() {
        super("The settings refer to a different Microsoft 365 account");
    }
}
