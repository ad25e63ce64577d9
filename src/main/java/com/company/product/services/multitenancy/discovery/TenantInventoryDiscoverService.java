/*
 * Finds the tenants whose stored inventory JSON refers to a master item and fans work out to them
 * through that item type's integration. Lookups run under the master system account over all
 * tenants, parsing each tenant's inventory reference into a map of node lists. The per-tenant
 * calls then refresh, remove or change the state of the tenants' copies, logging each tenant's
 * failure and going on to the next. A refresh runs either on the caller's thread or as a queued
 * task that reports its outcome through the request. A missing integration is ignored, except when
 * creating a machine on the master.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.call.tenant.ChangeStateForLocalDIsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshInventoryTenantsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RemoveDiOutOfLocalTenantRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.RefreshInventoryTenantRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.constants.CommonConstants;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the tenants' copies of the master tenant's inventory in step with the master: refreshes, state changes
 * and removals of master items reach the tenants the items are assigned to; machines a tenant creates on assigned
 * resources reach the master. The hypervisor-specific work is done by each type's
 * {@link HypervisorTenantDiscoveryIntegration}.
 */
@Service
public class TenantInventoryDiscoverService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    /**
     * The tenants whose assigned inventory holds the master item {@code vid} (as a root or inside a root).
     */
    public List<Tenant> listTenantUsedVid(final String vid) throws MultitenancyServiceException {
        // Tenants are listed under the master system account. Any failure, a bad inventory JSON
        // included, is wrapped in MultitenancyServiceException.
        try {
            return new RunAsClosure() {
                @Override
                public <T> T execute() {
                    List<Tenant> result = new ArrayList<>();
                    for (Tenant tenant : gr.getAll(Tenant.class)) {
                        if (containsVid(tenant, vid)) {
                            result.add(tenant);
                        }
                    }
                    return (T) result;
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Converts the item to its vid and reuses the vid lookup.
     */
    public List<Tenant> listTenantUsedDi(DiscoveryItem di) throws MultitenancyServiceException {
        return listTenantUsedVid(InventoryTypeService.toVid(di));
    }

    /**
     * The tenants that use the cluster or a machine in it.
     */
    public List<Tenant> listTenantUsedCluster(final Cluster cluster) throws MultitenancyServiceException {
        final String clusterVid = InventoryTypeService.toVid(cluster);
        try {
            return new RunAsClosure() {
                @Override
                public <T> T execute() {
                    List<Tenant> result = new ArrayList<>();
                    for (Tenant tenant : gr.getAll(Tenant.class)) {
                        Map inventories = parse(tenant);
                        if (inventories == null) {
                            continue;
                        }
                        for (Object nodes : inventories.values()) {
                            // A tenant is added once a matching hypervisor list is found and is
                            // not checked further. Map values that are not lists are skipped, and
                            // NodeUtils.hasClusterItem is given the resolver.
                            if (nodes instanceof List && NodeUtils.hasClusterItem((List) nodes, clusterVid, gr)) {
                                result.add(tenant);
                                break;
                            }
                        }
                    }
                    return (T) result;
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Refreshes the tenants' copies of a master item: of the tenant named, else of every tenant that has it.
     */
    public void refreshTenantInventory(final RefreshInventoryTenantsRequest request) throws MultitenancyServiceException {
        // Async requests are queued as a task under the master system account and report success
        // or failure on the request; the synchronous path throws to the caller instead.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.mt.task.refresh.inventory.name"), BasicAccountInfo.createMasterSystem(),
                    factory -> {
                        try {
                            doRefresh(request);
                            request.success();
                        } catch (Throwable t) {
                            request.failure(t);
                        }
                    });
        } else {
            doRefresh(request);
        }
    }

    /**
     * A refresh of a master item ended: its copies in the tenants take over its state and alert.
     */
    public void changeStateForDIsInTenant(final ChangeStateForLocalDIsRequest request) throws MultitenancyServiceException {
        if (request.isRefresh()) {
            return; // the copies change once the refresh is over
        }
        // The entity class comes from the vid's type info and is used to find the copy in each
        // tenant whose masterTenantVid equals the master vid.
        final String vid = request.getDiscoverItemVid();
        final Class<?> clazz = InventoryTypeService.getTypeInfoFromVid(vid).getClazz();
        for (Tenant tenant : listTenantUsedVid(vid)) {
            try {
                // Runs under each tenant's system account in turn; a failure in one tenant is
                // logged and the remaining tenants are still handled.
                new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        Object local = gr.getSingleByAttribute(clazz, null, "masterTenantVid", vid);
                        // Only copies that are DiscoveryItems with state info change. A failed
                        // refresh makes them INACCESSIBLE, any other end makes them OK, and the
                        // request's alert is copied as is, null included.
                        if (local instanceof DiscoveryItem di && di.getStateInfo() != null) {
                            di.getStateInfo().setState(request.isRefreshFailed() ? Stateful.STATE.INACCESSIBLE : Stateful.STATE.OK);
                            di.getStateInfo().setAlert(request.getAlert());
                            gr.save(di.getStateInfo());
                        }
                        return null;
                    }
                }.runAsSystem(tenant.getUuid());
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * A master item was removed: it leaves the inventories of the tenants that had it.
     */
    public void removeDiReferenceOut(RemoveDiOutOfLocalTenantRequest request) throws MultitenancyServiceException {
        // Without an integration for the type, nothing is removed and no error is raised.
        HypervisorTenantDiscoveryIntegration integration = integration(request.getHvType());
        if (integration == null) {
            return;
        }
        for (Tenant tenant : listTenantUsedVid(request.getVid())) {
            try {
                // A fresh request for each tenant carries the same vid, transporter host and type,
                // with that tenant's UUID.
                integration.removeDiReferenceOutOf(new RemoveDiOutOfLocalTenantRequest(request.getVid(),
                        request.getTransporterHostMasterVid(), tenant.getUuid(), request.getHvType()));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Unlike the other methods, a missing integration is an error here; the integration's result
     * is returned as whatever type T the caller expects, unchecked.
     */
    public <T> T createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws MultitenancyServiceException {
        HypervisorTenantDiscoveryIntegration integration = integration(request.getHvType());
        if (integration == null) {
            throw new MultitenancyServiceException("No tenant inventory support for " + request.getHvType());
        }
        try {
            return integration.createVirtualMachineFromLocalToMaster(request);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * A null type or a missing integration is ignored; failures inside the integration are
     * wrapped.
     */
    public void updateAssignedVid(UpdateAssignedVidRequest request) throws MultitenancyServiceException {
        HypervisorTenantDiscoveryIntegration integration = integration(request.getHvType());
        if (integration == null) {
            return;
        }
        try {
            integration.updateAssignedVid(request);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * The hypervisor type is taken from the vid itself, which selects the integration used for the
     * refresh.
     */
    private void doRefresh(RefreshInventoryTenantsRequest request) throws MultitenancyServiceException {
        String vid = request.getDiscoverItemVid();
        HypervisorTenantDiscoveryIntegration integration = integration(InventoryTypeService.getTypeInfoFromVid(vid).getHvType());
        if (integration == null) {
            return;
        }
        List<String> tenantUuids = new ArrayList<>();
        // An empty tenant UUID or "0" means every tenant using the vid. "0" with a vid held by
        // tenants t1 and t2 refreshes both, while "t3" refreshes only t3, without checking that t3
        // holds the vid.
        if (StringUtils.isNotEmpty(request.getTenantUuid()) && !"0".equals(request.getTenantUuid())) {
            tenantUuids.add(request.getTenantUuid());
        } else {
            for (Tenant tenant : listTenantUsedVid(vid)) {
                tenantUuids.add(tenant.getUuid());
            }
        }
        // A failed refresh for one tenant is logged and does not stop the others.
        for (String tenantUuid : tenantUuids) {
            try {
                integration.refreshInventory(new RefreshInventoryTenantRequest().setDiscoverItemMasterVid(vid).setTenantUuid(tenantUuid));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * A null type yields null, which callers treat as no integration.
     */
    private HypervisorTenantDiscoveryIntegration integration(CommonConstants.HvType hvType) {
        if (hvType == null) {
            return null;
        }
        return integrationLocatorService.getIntegrations(HypervisorTenantDiscoveryIntegration.class).get(hvType);
    }

    /**
     * A tenant holds the vid when the vid is a discovery item in any list or is among all vids
     * collected from that list, which covers items inside a root.
     */
    private boolean containsVid(Tenant tenant, String vid) {
        Map inventories = parse(tenant);
        if (inventories == null) {
            return false;
        }
        for (Object nodes : inventories.values()) {
            if (nodes instanceof List list && (NodeUtils.hasDiscoveryItem(list, vid) || NodeUtils.collectAllVids(list).contains(vid))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a tenant with no inventory reference or blank JSON; callers take null as
     * holding nothing.
     */
    private static Map parse(Tenant tenant) {
        TenantInventoryReference reference = tenant.getTenantInventoryReference();
        String json = reference != null ? reference.getJsonInventories() : null;
        return StringUtils.isBlank(json) ? null : SerializationUtils.getSharedGsonInstance().fromJson(json, Map.class);
    }
}
