package com.company.product.hypervisors.physical.discovery.core.exception;

import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.i18n.Lang;

/**
 * The machine answering at the address is not the one discovered before.
 */
public class DifferentPhysicalMachineException extends PhysicalDiscoveryServiceException {

    public DifferentPhysicalMachineException(String message) {
        super(message);
    }
}
