package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

/**
 * A network (or subnet) machines' NICs connect to.
 */
public interface Net extends Identifiable, Hierarchical {

    /**
     * The network's id on the platform; null for networks that have none.
     */
    default String getUuid() {
        return null;
    }
}
