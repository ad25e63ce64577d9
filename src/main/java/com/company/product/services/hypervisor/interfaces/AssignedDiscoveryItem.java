package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.state.Alert;

/**
 * A tenant's copy of a discovery item of the master tenant: it points at the master item through
 * its vid and follows the master item's state.
 */
public interface AssignedDiscoveryItem {

    /**
     * The vid of the master tenant's item this copy was made from.
     */
    String getMasterTenantVid();

    /**
     * Takes over the master item's state: {@code refresh} while it is being refreshed,
     * {@code setInaccessible} when its refresh failed, with the alert of that failure.
     */
    void changeState(boolean refresh, boolean setInaccessible, Alert newAlert);
}
