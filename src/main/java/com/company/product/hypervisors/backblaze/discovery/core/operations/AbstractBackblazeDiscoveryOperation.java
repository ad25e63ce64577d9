package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Base of the Backblaze B2 discovery operations: the locking, alerting and tenant helpers of every
 * discovery operation, and the lookups the Backblaze B2 operations share.
 */
public abstract class AbstractBackblazeDiscoveryOperation extends AbstractDiscoveryOperation {

    /**
     * The stored copy of the item, or null when it was removed meanwhile.
     */
    protected BackblazeDiscoveryItem reload(BackblazeDiscoveryItem di) {
        return gr.reattach(di);
    }
}
