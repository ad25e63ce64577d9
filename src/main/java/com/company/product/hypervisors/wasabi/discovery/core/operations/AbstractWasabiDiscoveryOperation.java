package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Base of the Wasabi discovery operations: the locking, alerting and tenant helpers of every
 * discovery operation, and the lookups the Wasabi operations share.
 */
public abstract class AbstractWasabiDiscoveryOperation extends AbstractDiscoveryOperation {

    /**
     * The stored copy of the item, or null when it was removed meanwhile.
     */
    protected WasabiDiscoveryItem reload(WasabiDiscoveryItem di) {
        return gr.reattach(di);
    }
}
