package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;

/**
 * One transporter type's part in multitenancy: copying the master tenant's transporters assigned to a
 * tenant into the tenant, and keeping the copies up to date.
 */
public interface HypervisorTransporterTenantDiscoveryIntegration {

    /**
     * The transporter type this integration handles.
     */
    TransporterHostDto.TYPE getType();

    /**
     * Makes the tenant's copies of its assigned transporters of this type match the selection.
     */
    AssignTransportersPerTypeResponse assignTransporterToLocalTenant(TransporterTenantDiscoveryRequest request)
            throws HypervisorTenantDiscoveryIntegrationException;

    /**
     * Updates the tenant's copy of one master transporter.
     */
    void updateTenantTransporterToLocal(UpdateTenantTransporterRequest request);
}
