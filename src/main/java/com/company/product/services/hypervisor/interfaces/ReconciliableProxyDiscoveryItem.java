package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

/**
 * Proxy-aware item that can be assigned to a tenant. It keeps the previous proxy vid and a
 * pending-changes flag for reconciliation.
 */
public interface ReconciliableProxyDiscoveryItem extends Identifiable, ProxyTransporterAware, CanAssignToTenant {

    /**
     * Gets the previous proxy VID
     *
     * @return the previous proxy VID
     */
    String getProxyTransporterVidPrevious();

    /**
     * Checks if there are pending changes, which can affect the
     * current proxy transporter settings
     *
     * @return <code>true</code> - if there are pending changes, <code>false</code> - otherwise
     */
    boolean hasPendingChanges();

    /**
     * Checks if the proxy transporter got finally set
     *
     * @return <code>true</code> - if the current proxy transporter got finally set, <code>false</code> - otherwise
     */
    default boolean isProxyTransporterSettled() {
        // By default the proxy counts as settled. Implementors that settle it later must override
        // this.
        return true;
    }
}
