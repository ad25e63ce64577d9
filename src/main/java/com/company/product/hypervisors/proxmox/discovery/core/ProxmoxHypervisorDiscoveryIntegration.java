/*
 * Implements HypervisorDiscoveryIntegration for Proxmox VE. Each generic argument is checked or
 * cast to its Proxmox type, handed to ProxmoxDiscoveryService, HostService or
 * VirtualMachineService, and the service's exception is translated. Reads of hosts, storages and
 * transporters run inside GenericResolver closures on reattached entities, and refreshed objects
 * are loaded again by id. Transporter dependency checks collect the transporters whose Proxmox
 * deployment lists a host of the discovery item and ask TransporterService about each. Several
 * contract operations are not offered for Proxmox and either throw FeatureNotSupportedException or
 * return fixed answers.
 */
package com.company.product.hypervisors.proxmox.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adapts the generic hypervisor discovery contract to the Proxmox VE discovery service (found for
 * HvType PROXMOX by its class name). A Proxmox node is the host VMs run on. Each ProxmoxDiscoveryServiceException is rethrown as a
 * HypervisorDiscoveryServiceException; items of another hypervisor type are rejected with
 * FeatureNotSupportedException.
 */
@Component
public class ProxmoxHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Message carried by the FeatureNotSupportedException that toProxmoxVm throws.
     */
    private static final String VM_MODEL = "Proxmox virtual machine";

    /**
     * Runs the read closures, reattaches detached entities and reloads them by id.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private ProxmoxDiscoveryService proxmoxDiscoveryService;

    @Autowired
    private HostService hostService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Asked in canRemoveDependentTransporters whether each transporter of the item may be removed.
     */
    @Autowired
    private TransporterService transporterService;

    @Override
    public DescribeExceptionResponse describeException(final Throwable t) {
        // The description is the same whichever type is chosen; only the classification differs.
        String description = Utils.getDescription(t);
        DescribeExceptionResponse.EXCEPTION_TYPE exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        // A connection exception is classed CONNECTION even when its root cause would also match
        // authorization. The later checks look only at the root cause, and anything else stays
        // GENERIC.
        if (Utils.isConnectionException(t)) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (ProxmoxUtils.isNotAuthorizedException(Utils.getRootCause(t)) || ProxmoxUtils.isAccessForbiddenException(Utils.getRootCause(t))) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(exceptionType, description);
    }

    @Override
    public void refresh(final RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo carries the generic request's settings into the Proxmox request.
            // ProxmoxDiscoveryService.refresh then reads isAsync and the callbacks from this copy.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest());
            serviceRequest.setDiscoveryItem((ProxmoxDiscoveryItem) request.getDiscoveryItem());
            proxmoxDiscoveryService.refresh(serviceRequest);
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(final RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // In synchronous mode the first failing item's exception surfaces here, wrapped once
            // more.
            proxmoxDiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest()));
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            // The reason is passed through to the service unchanged.
            proxmoxDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * A storage is read again with the discovery item of a host that sees it.
     */
    @Override
    public Storage refresh(final Storage storage) throws HypervisorDiscoveryServiceException {
        if (!(storage instanceof ProxmoxStorage proxmoxStorage)) {
            throw new FeatureNotSupportedException();
        }
        try {
            ProxmoxHost[] host = new ProxmoxHost[1];
            gr.read(() -> {
                ProxmoxStorage local = gr.reattach(proxmoxStorage);
                // Takes the first host listed on the storage, or else the first host getByCluster
                // returns for its cluster. Example: a storage with an empty host list and a
                // cluster of nodes n1 and n2 gets whichever node comes first; with no hosts and no
                // cluster it gets null.
                host[0] = local.getHosts() != null && !local.getHosts().isEmpty() ? local.getHosts().get(0)
                        : local.getCluster() == null ? null : hostService.getByCluster(local.getCluster()).stream().findFirst().orElse(null);
            });
            if (host[0] == null) {
                throw new FeatureNotSupportedException("storage " + proxmoxStorage.getName() + " has no host");
            }
            // Refreshing the host refreshes its whole discovery item, which is what rereads the
            // storage; the storage is then loaded again by id.
            proxmoxDiscoveryService.refresh(host[0]);
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) gr.get(ProxmoxStorage.class, proxmoxStorage.getId());
                }
            });
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        } catch (FeatureNotSupportedException e) {
            // Caught ahead of the Exception clause, so the no-host rejection keeps its type
            // instead of being wrapped.
            throw e;
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // toProxmoxVm runs inside the try, but its FeatureNotSupportedException is not one of
            // the caught types and reaches the caller as is.
            return proxmoxDiscoveryService.refresh(toProxmoxVm(virtualMachine), stopListener);
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualHost refresh(final VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        if (!(virtualHost instanceof ProxmoxHost host)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return proxmoxDiscoveryService.refresh(host);
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Every item is type-checked before any refresh starts, so one unsupported item aborts the
     * batch with nothing refreshed.
     */
    @Override
    public void refresh(final Collection<SourceItem> sourceItems, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        // Fully qualified because the generic VirtualMachine interface is imported under the same
        // simple name.
        List<com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine> vms = new ArrayList<>();
        for (SourceItem sourceItem : sourceItems) {
            if (!(sourceItem instanceof com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine vm)) {
                throw new FeatureNotSupportedException();
            }
            vms.add(vm);
        }
        // An empty collection returns without calling the service.
        if (vms.isEmpty()) {
            return;
        }
        try {
            proxmoxDiscoveryService.refresh(vms, stopListener);
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            return proxmoxDiscoveryService.exists(toProxmoxVm(virtualMachine));
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        // Accepts any SourceItem, but only a Proxmox VM gets past this check; the check runs
        // outside the try, so the rejection is not wrapped.
        if (!(sourceItem instanceof com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine vm)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return proxmoxDiscoveryService.isRunning(vm);
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public OperationCheckResponse canRemove(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Covers only the jobs that depend on the item; canRemoveDependentTransporters checks its
        // transporters separately.
        return proxmoxDiscoveryService.canRemove((ProxmoxDiscoveryItem) discoveryItem);
    }

    /**
     * The transporters deployed on hosts of the item can go with it only when none of them is
     * still needed; the items blocking any of them block the removal.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<Identifiable> blockingItems = new ArrayList<>();
            for (TransporterHost th : getTransporters((ProxmoxDiscoveryItem) discoveryItem)) {
                OperationCheckResponse response = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(th));
                // A null answer from TransporterService counts as allowing removal. Blocking items
                // are appended per transporter, so an item blocking two transporters appears twice
                // in the result.
                if (response != null && !response.isCanProceed()) {
                    blockingItems.addAll(response.getBlockingItems());
                }
            }
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (HypervisorDiscoveryServiceException e) {
            // Rethrown as is, so a failure from getTransporters is not wrapped twice.
            throw e;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Lists the same transporters that canRemoveDependentTransporters checks.
        return new ListTransporterHostResponse(getTransporters((ProxmoxDiscoveryItem) discoveryItem));
    }

    /**
     * The transporters whose Proxmox deployment lists a host of the item.
     */
    private List<TransporterHost> getTransporters(final ProxmoxDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // Gathers the item's host ids first, then scans every stored TransporterHost
                    // and keeps those whose Proxmox deployment lists any of them. Example: with
                    // hosts {5, 7}, a transporter deployed to [7, 9] is kept, one deployed to [3]
                    // is not, and one without Proxmox deployment info is skipped.
                    Set<Long> hostIds = new HashSet<>();
                    for (ProxmoxHost host : hostService.getByDiscoveryItem(gr.reattach(di))) {
                        hostIds.add(host.getId());
                    }
                    List<TransporterHost> result = new ArrayList<>();
                    for (TransporterHost th : gr.getAll(TransporterHost.class)) {
                        if (th.getProxmoxDeploymentInfo() != null && th.getProxmoxDeploymentInfo().getProxmoxHosts() != null
                                && th.getProxmoxDeploymentInfo().getProxmoxHosts().stream().anyMatch(h -> hostIds.contains(h.getId()))) {
                            result.add(th);
                        }
                    }
                    return (T) result;
                }
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void remove(final RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // The service checks job dependencies and refuses removal while jobs use the item.
        proxmoxDiscoveryService.remove((ProxmoxDiscoveryItem) request.getDiscoveryItem());
    }

    /**
     * HOST_AND_INVENTORY deletes the VM on its node (it is forgotten with the next refresh),
     * INVENTORY_ONLY only marks it NOT_FOUND.
     */
    @Override
    public void destroyVirtualMachine(final com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest request)
            throws HypervisorDiscoveryServiceException {
        // The type check runs outside the try, so a VM of another hypervisor raises
        // FeatureNotSupportedException unwrapped.
        com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine vm = toProxmoxVm(request.getVirtualMachine());
        try {
            // Any destroy type other than INVENTORY_ONLY, null included, takes the destroy branch.
            if (request.getDestroyType() == com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY) {
                virtualMachineService.setVmCondition(vm, Hierarchical.CONDITION.NOT_FOUND, null);
            } else {
                virtualMachineService.destroyVm(vm);
            }
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The program creates no networks on Proxmox nodes, so there is none to destroy.
     */
    @Override
    public void destroyNetwork(final Identifiable targetLu, final String networkUuid) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * The vid of the host or cluster discovery item the host was found through.
     */
    @Override
    public String getDiFromVirtualHost(final VirtualHost host) throws HypervisorDiscoveryServiceException {
        if (!(host instanceof ProxmoxHost proxmoxHost)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    ProxmoxHost local = gr.reattach(proxmoxHost);
                    // Null when the host has no discovery item; otherwise the vid is built from
                    // that item inside the read.
                    return local.getDiscoveryItem() == null ? null : (T) InventoryTypeService.toVid(local.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(final VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        if (!(virtualCluster instanceof ProxmoxCluster cluster)) {
            throw new FeatureNotSupportedException();
        }
        try {
            List<ProxmoxHost>[] hosts = new List[1];
            // Hosts are looked up on the cluster reattached inside the read and handed out through
            // a one-element array.
            gr.read(() -> hosts[0] = hostService.getByCluster(gr.reattach(cluster)));
            return hosts[0];
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void changeVmPowerState(final ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            proxmoxDiscoveryService.changeVmPowerState(request);
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshVmPowerState(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // Power state is refreshed by a full VM refresh with no stop listener, and the reloaded VM
        // is discarded.
        refresh(virtualMachine, null);
    }

    /**
     * Host support logs are collected for vSphere and Hyper-V hosts only.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Proxmox snapshots are taken by the job actions through the VM service, not by this generic
     * call.
     */
    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(final DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // CollectionUtils.convertFrom turns the Proxmox VM list into the generic
            // VirtualMachine list the contract returns.
            return CollectionUtils.convertFrom(proxmoxDiscoveryService.getVirtualMachines(request));
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Proxmox jobs reach their nodes through ProxmoxHypervisorHostInfo, not the generic HostInfo.
     */
    @Override
    public HostInfo getHostInfoByVid(final String vid) {
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(final String vmName, final String vmId) {
        // No Proxmox VM or storage is ever reported as temporary, whatever name or id is given.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(final String storageName, final String storageId) {
        return false;
    }

    /**
     * Proxmox nodes have no array-backed storage mapping to refresh.
     */
    @Override
    public void refreshStorageDeviceMapping(final DiscoveryItem discoveryItem) {
    }

    /**
     * Shared by the VM refresh, exists and destroyVirtualMachine. It narrows the generic VM or
     * throws FeatureNotSupportedException with VM_MODEL, and null is rejected too, because
     * instanceof is false for null.
     */
    private static com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine toProxmoxVm(VirtualMachine virtualMachine) {
        if (!(virtualMachine instanceof com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine vm)) {
            throw new FeatureNotSupportedException(VM_MODEL);
        }
        return vm;
    }
}
