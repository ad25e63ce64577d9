package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

/**
 * A network adapter of a machine (in the inventory or in a recovery point).
 */
public interface VmVirtualNic extends Identifiable, Hierarchical {

    /**
     * The id of the adapter within its machine, stable across refreshes.
     */
    String getNicIdentifier();

    String getMac();

    /**
     * The network the adapter is connected to, or null.
     */
    Net getNetwork();
}
