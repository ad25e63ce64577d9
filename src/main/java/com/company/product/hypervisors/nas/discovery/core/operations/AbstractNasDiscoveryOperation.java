package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the NAS discovery operations: the locking, alerting and tenant helpers of every
 * discovery operation, and the state changes of NAS discovery items.
 */
public abstract class AbstractNasDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    protected NasDiscoveryItemService nasDiscoveryItemService;
}
