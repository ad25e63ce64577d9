package com.company.product.hypervisors.hpe3par.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Base of the HPE 3PAR discovery operations: the locking, alerting and tenant helpers of every
 * discovery operation.
 */
public abstract class AbstractHpe3ParDiscoveryOperation extends AbstractDiscoveryOperation {
}
