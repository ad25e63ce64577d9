/*
 * Implements the generic hypervisor discovery calls for vSphere. Generic items are narrowed to the
 * VMware model types and handed to VmwareDiscoveryService. EsxHostService supplies cluster
 * contents, TransporterService judges whether transporters can be removed, and GenericResolver
 * loads host data. Most methods follow one pattern: check or cast the argument, call the service,
 * and wrap its exception. Several methods give fixed answers: no generic host info, no temporary
 * VMs or storage, no network destroy, and an empty storage mapping refresh.
 */
package com.company.product.hypervisors.vmware.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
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
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adapts the generic hypervisor discovery contract to the VMware vSphere discovery service (found
 * for HvType VMWARE by its class name). Each VmwareDiscoveryServiceException is rethrown as a
 * HypervisorDiscoveryServiceException; items of another hypervisor type are rejected with
 * FeatureNotSupportedException.
 */
@Component
public class VmwareHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Message given to FeatureNotSupportedException when a generic VM is not a VMware model VM.
     */
    private static final String VM_MODEL = "VMware virtual machine";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private TransporterService transporterService;

    @Override
    public DescribeExceptionResponse describeException(final Throwable t) {
        // The connection test runs first, so a throwable that matches both the connection and the
        // authorization checks is reported as CONNECTION. A throwable that matches neither stays
        // GENERIC. The description comes from Utils.getDescription in every case.
        DescribeExceptionResponse.EXCEPTION_TYPE exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        if (Utils.isConnectionException(t) || VmwareUtils.isServiceUnavailableException(t)) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (VmwareUtils.isNotAuthorizedException(t)) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(exceptionType, Utils.getDescription(t));
    }

    @Override
    public void refresh(final RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo fills the VMware request from the generic one and returns it, so
            // setDiscoveryItem can be chained. The item is set afterwards as the VMware subtype.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((VmwareDiscoveryItem) request.getDiscoveryItem());
            vmwareDiscoveryService.refresh(serviceRequest);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(final RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The same copy pattern without an item: the generic settings go onto a fresh
            // RefreshAllDiscoveryItemsRequest.
            vmwareDiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest()));
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            // The state change reason is passed through unchanged.
            vmwareDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(final Storage storage) throws HypervisorDiscoveryServiceException {
        try {
            // The storage goes to the service as the generic interface, with no narrowing here.
            return vmwareDiscoveryService.refresh(storage);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // toVmwareVm narrows the VM first, so a null or non-VMware VM fails with
            // FeatureNotSupportedException before the service is called.
            return vmwareDiscoveryService.refresh(toVmwareVm(virtualMachine), stopListener);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualHost refresh(final VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        // The pattern match binds esxHost for the call below. A null host also fails instanceof
        // and is rejected.
        if (!(virtualHost instanceof EsxHost esxHost)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return vmwareDiscoveryService.refresh(esxHost);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Every item is type-checked before any refresh starts, so one unsupported item aborts the
     * batch with nothing refreshed.
     */
    @Override
    public void refresh(final Collection<SourceItem> sourceItems, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        List<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine> vms = new ArrayList<>();
        for (SourceItem sourceItem : sourceItems) {
            if (!(sourceItem instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm)) {
                throw new FeatureNotSupportedException();
            }
            vms.add(vm);
        }
        // An empty input, or one that yields no VMs, never reaches the service.
        if (vms.isEmpty()) {
            return;
        }
        try {
            vmwareDiscoveryService.refresh(vms, stopListener);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // Narrowed the same way as refresh. Whether the VM exists is decided by the service.
            return vmwareDiscoveryService.exists(toVmwareVm(virtualMachine));
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        // Only VMware model VMs can be asked, and a null item is rejected as unsupported.
        if (!(sourceItem instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return vmwareDiscoveryService.isRunning(vm);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public OperationCheckResponse canRemove(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // There is no try here, so anything the service throws reaches the caller unchanged.
        return vmwareDiscoveryService.canRemove((VmwareDiscoveryItem) discoveryItem);
    }

    /**
     * The transporters running in VMs of the vCenter/host can go with it only when none of them
     * is still needed; the items blocking any of them block the removal.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<Identifiable> blockingItems = new ArrayList<>();
            // Each transporter from getVmAgentsByDi is asked separately. Blocking items from every
            // refusing transporter are collected, so a single answer lists all of them.
            for (TransporterHost th : vmwareDiscoveryService.getVmAgentsByDi((VmwareDiscoveryItem) discoveryItem)) {
                OperationCheckResponse response = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(th));
                // A null response counts as no objection.
                if (response != null && !response.isCanProceed()) {
                    blockingItems.addAll(response.getBlockingItems());
                }
            }
            // canProceed follows from the collected list. Two transporters, one reporting blocking
            // items A and B, give [A, B] and false. With no refusals the list is empty and the
            // result is true.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (HypervisorDiscoveryServiceException e) {
            // Rethrown as is so it is not wrapped a second time. Every other throwable, errors
            // included, is wrapped below.
            throw e;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Uses the same transporter lookup as the removal check, but returns the transporters
        // without asking whether they can go.
        return new ListTransporterHostResponse(vmwareDiscoveryService.getVmAgentsByDi((VmwareDiscoveryItem) discoveryItem));
    }

    @Override
    public void remove(final RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // A cast only, with no wrapping, so exceptions from the service propagate unchanged.
        vmwareDiscoveryService.remove((VmwareDiscoveryItem) request.getDiscoveryItem());
    }

    /**
     * BOTH removes the VM from the host and from the inventory, INVENTORY_ONLY only forgets it.
     */
    @Override
    public void destroyVirtualMachine(final com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest request)
            throws HypervisorDiscoveryServiceException {
        try {
            // Any destroy type other than INVENTORY_ONLY, null included, maps to
            // HOST_AND_INVENTORY, so the VM is then removed from the host as well.
            DestroyVirtualMachineRequest serviceRequest = new DestroyVirtualMachineRequest()
                    .setVirtualMachine(toVmwareVm(request.getVirtualMachine()))
                    .setDestroyType(request.getDestroyType() == com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY
                            ? DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY
                            : DestroyVirtualMachineRequest.DESTROY_TYPE.HOST_AND_INVENTORY);
            vmwareDiscoveryService.destroyVirtualMachine(serviceRequest);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Networks are not created by the program on vSphere, so there is none to destroy.
     */
    @Override
    public void destroyNetwork(final Identifiable targetLu, final String networkUuid) throws HypervisorDiscoveryServiceException {
        // Every call throws, whatever the target or network uuid.
        throw new FeatureNotSupportedException();
    }

    /**
     * The vid of the vCenter (or ESXi) discovery item the host was found through.
     */
    @Override
    public String getDiFromVirtualHost(final VirtualHost host) throws HypervisorDiscoveryServiceException {
        if (!(host instanceof EsxHost esxHost)) {
            throw new FeatureNotSupportedException();
        }
        try {
            // The host is reattached inside a GenericResolver read call, and its discovery item is
            // read from that copy rather than from the object passed in.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    EsxHost local = gr.reattach(esxHost);
                    // A host without a discovery item yields null. The unchecked cast lets the
                    // closure's generic return carry the vid String.
                    return local.getDiscoveryItem() == null ? null : (T) InventoryTypeService.toVid(local.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            // Catching Exception wraps every checked or runtime failure from the read, not only
            // discovery errors.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(final VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        if (!(virtualCluster instanceof Cluster cluster)) {
            throw new FeatureNotSupportedException();
        }
        try {
            // Hosts come back ordered by hostname. Any exception here is wrapped, not only the
            // service's own.
            return esxHostService.getClusterContentsOrderByHostname(cluster);
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void changeVmPowerState(final ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The generic request goes to the service as is, with no narrowing of the VM it names.
            vmwareDiscoveryService.changeVmPowerState(request);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshVmPowerState(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // Narrowed first, so only a VMware model VM gets its power state refreshed.
            vmwareDiscoveryService.refreshVmPowerState(toVmwareVm(virtualMachine));
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            // Collects support information for all known hosts, with no argument to narrow.
            return vmwareDiscoveryService.collectSupportInformationForHosts();
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(final DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The request and response pass through unchanged, apart from exception wrapping.
            return vmwareDiscoveryService.doVmSnapshotAction(request);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // CollectionUtils.convertFrom turns the service's VMware VM list into the generic list
            // type this contract returns.
            return CollectionUtils.convertFrom(vmwareDiscoveryService.getVirtualMachines(request));
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * VMware jobs reach their hosts through VmwareHypervisorHostInfo, not the generic HostInfo, so
     * there is no generic host info for a vid.
     */
    @Override
    public HostInfo getHostInfoByVid(final String vid) {
        return null;
    }

    /**
     * VMware jobs keep no temporary VMs or datastores the inventory would have to hide.
     */
    @Override
    public boolean isUsedAsTemporaryVm(final String vmName, final String vmId) {
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(final String storageName, final String storageId) {
        // Same answer as for VMs: no storage is ever reported as temporary, whatever its name or
        // id.
        return false;
    }

    /**
     * Storage device mapping (storage snapshots of arrays behind datastores) is refreshed with the
     * discovery of the vCenter itself; nothing is kept apart here.
     */
    @Override
    public void refreshStorageDeviceMapping(final DiscoveryItem discoveryItem) {
    }

    private static com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine toVmwareVm(VirtualMachine virtualMachine) {
        // Shared by the VM methods above. instanceof also rejects null, so a null VM fails the
        // same way, with the VM_MODEL message.
        if (!(virtualMachine instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm)) {
            throw new FeatureNotSupportedException(VM_MODEL);
        }
        return vm;
    }
}
