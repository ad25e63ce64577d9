/*
 * Most public methods first check that the generic argument is the Nutanix model type, throwing
 * FeatureNotSupportedException when it is not, and then hand the call to a Nutanix service.
 * Persisted objects passed in by callers are reattached inside GenericResolver read or write units
 * before their relations are followed. Transporter dependencies are found by scanning every
 * TransporterHost and matching the discovery item of the cluster it is deployed on. Operations
 * Nutanix does not offer either throw FeatureNotSupportedException or return fixed results such as
 * null, false or nothing at all.
 */
package com.company.product.hypervisors.nutanix.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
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
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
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
import com.company.product.services.util.lock.LockService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adapts the generic hypervisor discovery contract to the Nutanix AHV discovery service (found for
 * HvType NUTANIX by its class name). On Nutanix the cluster is the host VMs run on. Each
 * NutanixDiscoveryServiceException is rethrown as a HypervisorDiscoveryServiceException; items of
 * another hypervisor type are rejected with FeatureNotSupportedException.
 */
@Component
public class NutanixHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Name passed to FeatureNotSupportedException when a VM is not the Nutanix model type, or when
     * a destroy asks for more than the inventory record.
     */
    private static final String VM_MODEL = "Nutanix virtual machine";

    /**
     * Opens the read and write units (readAndReturn, write) and reattaches entities that callers
     * hand in, so their relations can be read inside a unit.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Does the refresh, existence, running, power, removal and VM listing work for discovery
     * items, clusters and VMs.
     */
    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;

    /**
     * Used only to refresh a single storage container.
     */
    @Autowired
    private StorageContainerService storageContainerService;

    /**
     * Supplies the items left in intermediate statuses and resets their status.
     */
    @Autowired
    private NutanixDiscoveryItemService nutanixDiscoveryItemService;

    /**
     * Tells whether a discovery item's lock is currently held, so orphan handling skips items
     * another refresh is working on.
     */
    @Autowired
    private LockService lockService;

    /**
     * Decides for each transporter host whether it may be removed, and which items block it.
     */
    @Autowired
    private TransporterService transporterService;

    @Override
    public DescribeExceptionResponse describeException(final Throwable t) {
        String description = Utils.getDescription(t);
        DescribeExceptionResponse.EXCEPTION_TYPE exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        // The connection check comes first, so a connection exception whose description also
        // mentions authentication is still classed CONNECTION. The authorization match is a
        // case-sensitive substring test on the description. A null description stays GENERIC
        // unless the exception is a connection exception.
        if (Utils.isConnectionException(t)) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (description != null && description.contains("Authentication failed")) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(exceptionType, description);
    }

    @Override
    public void refresh(final RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo carries the generic request's settings into a new Nutanix request. The cast
            // fails with ClassCastException rather than FeatureNotSupportedException when the item
            // belongs to another hypervisor.
            nutanixDiscoveryService.refresh(request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((NutanixDiscoveryItem) request.getDiscoveryItem()));
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(final RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The generic request's settings are copied into the Nutanix request for all items,
            // and the service takes over from there.
            nutanixDiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest()));
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Items left in an intermediate status (UPDATING...) by a stop are set back and refreshed
     * again; an item still locked by a running refresh is left alone.
     */
    @Override
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        // The reason argument is not passed on. A failing refresh ends the loop, so later items in
        // the list are neither reset nor refreshed in this call.
        try {
            for (NutanixDiscoveryItem di : nutanixDiscoveryItemService.getInIntermediateStatuses()) {
                if (lockService.isLocked(di)) {
                    continue;
                }
                nutanixDiscoveryItemService.setStatus(di, StateInfo.STATUS.NONE);
                RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // The lock check above and this refresh are separate steps, and a refresh may take
                // the lock in between; the request is therefore set to skip on a failed lock.
                request.setSkipOnLockFail(true);
                // Run synchronously, so each item's refresh ends before the next item is reset.
                request.setAsync(false);
                nutanixDiscoveryService.refresh(request);
            }
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(final Storage storage) throws HypervisorDiscoveryServiceException {
        // Only a StorageContainer can be refreshed here; the Storage returned is the one the
        // container service hands back.
        if (!(storage instanceof StorageContainer container)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return storageContainerService.refresh(container);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // toNutanixVm throws FeatureNotSupportedException naming VM_MODEL for a VM of another
            // model.
            return nutanixDiscoveryService.refresh(toNutanixVm(virtualMachine), stopListener);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualHost refresh(final VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        if (!(virtualHost instanceof NutanixCluster cluster)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return nutanixDiscoveryService.refresh(cluster);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Every item is type-checked first; then each discovery item the VMs belong to is read once.
     */
    @Override
    public void refresh(final Collection<SourceItem> sourceItems, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        List<com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine> vms = new ArrayList<>();
        // Every item is checked before any refresh starts, so a collection with even one foreign
        // item refreshes nothing.
        for (SourceItem sourceItem : sourceItems) {
            if (!(sourceItem instanceof com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine vm)) {
                throw new FeatureNotSupportedException();
            }
            vms.add(vm);
        }
        // Ids of discovery items already refreshed in this call. Only the first VM of each item
        // reaches the service: for VMs on items 5, 5 and 7, the first and third are refreshed and
        // the second is skipped.
        List<Long> refreshedItems = new ArrayList<>();
        try {
            for (com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine vm : vms) {
                // The VM may come from outside any unit, so it is reattached in a read unit before
                // its discovery item is reached.
                Long diId = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() throws Exception {
                        return (T) gr.reattach(vm).getDiscoveryItem().getId();
                    }
                });
                if (!refreshedItems.contains(diId)) {
                    nutanixDiscoveryService.refresh(vm, stopListener);
                    refreshedItems.add(diId);
                }
            }
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            return nutanixDiscoveryService.exists(toNutanixVm(virtualMachine));
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        // Unlike toNutanixVm, this check throws FeatureNotSupportedException without the VM_MODEL
        // name.
        if (!(sourceItem instanceof com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine vm)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return nutanixDiscoveryService.isRunning(vm);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public OperationCheckResponse canRemove(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // The service result is returned as it is, with no exception wrapping. A foreign item
        // fails the cast with ClassCastException.
        return nutanixDiscoveryService.canRemove((NutanixDiscoveryItem) discoveryItem);
    }

    /**
     * The transporter VMs deployed on clusters of the item can go with it only when none of them is
     * still needed; the items blocking any of them block the removal.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // Blocking items are gathered from every transporter, not only the first one that is
            // blocked, so the response lists all of them. A null response counts as no objection.
            List<Identifiable> blockingItems = new ArrayList<>();
            for (TransporterHost th : getTransporters((NutanixDiscoveryItem) discoveryItem)) {
                OperationCheckResponse response = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(th));
                if (response != null && !response.isCanProceed()) {
                    blockingItems.addAll(response.getBlockingItems());
                }
            }
            // canProceed is true exactly when nothing blocks; an item with no transporters gives
            // an empty list and true.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (HypervisorDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Uses the same cluster-based lookup as canRemoveDependentTransporters, so both see the
        // same set of transporters.
        return new ListTransporterHostResponse(getTransporters((NutanixDiscoveryItem) discoveryItem));
    }

    /**
     * The transporters whose Nutanix deployment is on a cluster of the item.
     */
    private List<TransporterHost> getTransporters(final NutanixDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    List<TransporterHost> result = new ArrayList<>();
                    // Every TransporterHost in the store is read and compared, so the cost grows
                    // with all transporters and not only with those of this item. Hosts with no
                    // Nutanix deployment, or with a deployment but no cluster, are skipped.
                    for (TransporterHost th : gr.getAll(TransporterHost.class)) {
                        if (th.getNutanixDeploymentInfo() != null && th.getNutanixDeploymentInfo().getCluster() != null
                                && Objects.equals(th.getNutanixDeploymentInfo().getCluster().getDiscoveryItem().getId(), di.getId())) {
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
        // The service result is not wrapped, and the cast fails for items of other hypervisors.
        nutanixDiscoveryService.remove((NutanixDiscoveryItem) request.getDiscoveryItem());
    }

    /**
     * Only the inventory record is removed: deleting VMs on the cluster is not offered for Nutanix.
     */
    @Override
    public void destroyVirtualMachine(final DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        // Any other destroy type, including null, is refused before the VM type is checked.
        if (request.getDestroyType() != DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY) {
            throw new FeatureNotSupportedException(VM_MODEL);
        }
        com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine vm = toNutanixVm(request.getVirtualMachine());
        try {
            gr.write(() -> {
                com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine local = gr.reattach(vm);
                // The VM is marked NOT_FOUND rather than deleted, so its record stays in the store
                // with that condition.
                local.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                gr.save(local);
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void destroyNetwork(final Identifiable targetLu, final String networkUuid) throws HypervisorDiscoveryServiceException {
        // Networks are never destroyed through this integration; every call throws.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(final VirtualHost host) throws HypervisorDiscoveryServiceException {
        if (!(host instanceof NutanixCluster cluster)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    NutanixCluster local = gr.reattach(cluster);
                    // Null when the reattached cluster has no discovery item; otherwise the item's
                    // id as produced by InventoryTypeService.toVid.
                    return local.getDiscoveryItem() == null ? null : (T) InventoryTypeService.toVid(local.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * A Nutanix cluster is itself the host of its VMs.
     */
    @Override
    public Collection<? extends VirtualHost> getClusterContents(final VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        if (!(virtualCluster instanceof NutanixCluster cluster)) {
            throw new FeatureNotSupportedException();
        }
        // Returns an immutable one-element list holding the cluster object that was passed in.
        return Collections.singletonList(cluster);
    }

    @Override
    public void changeVmPowerState(final ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Called only for its type check, so a foreign VM is refused before the service sees
            // the request; the request itself is passed on unchanged.
            toNutanixVm(request.getVirtualMachine());
            nutanixDiscoveryService.changeVmPowerState(request);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshVmPowerState(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // The power state is brought up to date by a full VM refresh with a null stop listener.
        refresh(virtualMachine, null);
    }

    /**
     * Host support logs are collected for vSphere and Hyper-V hosts only.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        // Every call throws, whatever hosts exist.
        throw new FeatureNotSupportedException();
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(final DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        // VM snapshot actions are refused for every request.
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The Nutanix VM list is converted to the interface's List of VirtualMachine.
            return CollectionUtils.convertFrom(nutanixDiscoveryService.getVirtualMachines(request));
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public HostInfo getHostInfoByVid(final String vid) {
        // No host info is looked up; every vid gives null.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(final String vmName, final String vmId) {
        // No VM is ever reported as a temporary VM, whatever the name or id.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(final String storageName, final String storageId) {
        // No storage is ever reported as temporary storage.
        return false;
    }

    /**
     * Left empty, so the call has no effect for any item.
     */
    @Override
    public void refreshStorageDeviceMapping(final DiscoveryItem discoveryItem) {
    }

    /**
     * Narrows a generic VM to the Nutanix model or throws FeatureNotSupportedException naming
     * VM_MODEL. A null argument also throws, since instanceof is false for null.
     */
    private static com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine toNutanixVm(VirtualMachine virtualMachine) {
        if (!(virtualMachine instanceof com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine vm)) {
            throw new FeatureNotSupportedException(VM_MODEL);
        }
        return vm;
    }
}
