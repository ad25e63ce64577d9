package com.company.product.hypervisors.nas.discovery.core.exception;

import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;

/**
 * The edited path of a discovery item points at another file share than the one it was added with.
 */
public class DifferentNasException extends NasDiscoveryServiceException {

    public DifferentNasException() {
        super("The settings refer to a different file share");
    }
}
