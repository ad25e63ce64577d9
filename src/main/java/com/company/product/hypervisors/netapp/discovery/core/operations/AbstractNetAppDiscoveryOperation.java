package com.company.product.hypervisors.netapp.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Base of the NetApp discovery operations: the locking, alerting and tenant helpers of every
 * discovery operation.
 */
public abstract class AbstractNetAppDiscoveryOperation extends AbstractDiscoveryOperation {
}
