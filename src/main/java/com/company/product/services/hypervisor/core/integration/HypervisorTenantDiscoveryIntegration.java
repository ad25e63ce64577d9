package com.company.product.services.hypervisor.core.integration;

import com.company.product.dto.Pair;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.call.tenant.RemoveDiOutOfLocalTenantRequest;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.InventoryTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.RefreshInventoryTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveVirtualMachineInMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;
import java.util.Set;

/**
 * One hypervisor type's part in multitenancy: copying the master tenant's inventory items assigned to a tenant
 * into the tenant, keeping the copies up to date, and the other way round for machines a tenant creates.
 * Looked up per hypervisor type.
 */
public interface HypervisorTenantDiscoveryIntegration {

    /**
     * The nodes (of an inventory selection) this hypervisor type handles.
     */
    List filterNodes(List nodes) throws Exception;

    /**
     * Makes the tenant's copy of its assigned inventory match the selection.
     */
    void assignInventoryToLocalTenant(InventoryTenantDiscoveryRequest request) throws HypervisorTenantDiscoveryIntegrationException;

    /**
     * The master vids of those machines that the tenant uses (in jobs, monitoring...).
     */
    Set<String> getVmVidInUsedIn(List masterVmVids, String tenantUuid) throws Exception;

    /**
     * The master vids (with their names) of the inventory items the tenant uses, machines left out.
     */
    List<Pair<String, String>> getInventoryVidInUsedExcludeVm(List masterInventoryVids, Tenant tenant) throws Exception;

    void removeVmOutOfMaster(RemoveVirtualMachineInMasterRequest request) throws Exception;

    void refreshVms(List<String> vids, String tenantUuid) throws HypervisorTenantDiscoveryIntegrationException;

    void refreshInventory(RefreshInventoryTenantRequest request) throws HypervisorTenantDiscoveryIntegrationException;

    void updateAssignedVid(UpdateAssignedVidRequest request) throws HypervisorTenantDiscoveryIntegrationException;

    void removeDiReferenceOutOf(RemoveDiOutOfLocalTenantRequest request) throws HypervisorTenantDiscoveryIntegrationException;

    /**
     * A machine a tenant created on its assigned resources (e.g. a replica) gets its item in the master tenant's
     * inventory; returns the tenant's machine, now linked to it.
     */
    <T> T createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws Exception;
}
