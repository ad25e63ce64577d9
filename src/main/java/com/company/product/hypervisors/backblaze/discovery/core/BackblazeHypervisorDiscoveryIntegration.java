/*
 * Adapts the generic hypervisor discovery contract to Backblaze. Refresh, refresh-all, remove
 * checks, removal and orphan refresh all go through BackblazeDiscoveryService, which is the only
 * shared state. Before each delegated call, generic requests are copied into Backblaze request
 * types and generic discovery items are cast to BackblazeDiscoveryItem. Calls about virtual
 * machines, hosts, clusters, power state, snapshots, networks and storage throw
 * FeatureNotSupportedException. Most remaining calls return fixed empty, false or null results, or
 * do nothing.
 */
package com.company.product.hypervisors.backblaze.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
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
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackblazeHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Target of every delegated call; no other state is kept here.
     */
    @Autowired
    private BackblazeDiscoveryService backblazeDiscoveryService;

    @Override
    public void refresh(final RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo moves the generic request's fields into a new Backblaze request, and then the
            // discovery item is attached. The cast requires a BackblazeDiscoveryItem; any other
            // type raises ClassCastException, which this catch does not handle.
            final RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                .setDiscoveryItem((BackblazeDiscoveryItem) request.getDiscoveryItem());
            // For an async request, refresh failures go to the request's failure callback rather
            // than reaching this catch; only queuing or inline failures arrive here.
            backblazeDiscoveryService.refresh(serviceRequest);
        } catch (BackblazeDiscoveryServiceException e) {
            // Rewraps the service exception in the generic exception type that this contract
            // declares.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(final RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // No discovery item is set here; only the copied generic fields reach the refresh-all
            // operation.
            final RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            backblazeDiscoveryService.refreshAll(serviceRequest);
        } catch (BackblazeDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(final Storage storage) throws HypervisorDiscoveryServiceException {
        // Storage refresh is not offered for this type.
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine,
                                  final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refresh(final Collection<SourceItem> sourceItems,
                        final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        // backblaze does not support underlying source items, ignore
    }

    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // Every virtual machine is reported as absent, whatever its content.
        return false;
    }

    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        // Every source item is reported as not running.
        return false;
    }

    @Override
    public OperationCheckResponse canRemove(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // The cast requires a Backblaze item; the service's answer is returned unchanged.
        return backblazeDiscoveryService.canRemove((BackblazeDiscoveryItem) discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(
            final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Built from an empty list, null and true without looking at the item, so the answer is
        // the same for every discovery item.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(
            final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void remove(final RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // Only the request's discovery item is used, cast to the Backblaze type; no other request
        // fields are read. Exceptions from the remove operation pass through unchanged.
        backblazeDiscoveryService.remove((BackblazeDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(
            final DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshOrphanedDiscoveryItems(
            final MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            // Service failures are rewrapped in the generic exception, as in refresh.
            backblazeDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (BackblazeDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(final Throwable cause) {
        // Callers get null for every cause, so they must handle the absence of a description.
        return null;
    }

    @Override
    public VirtualHost refresh(final VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        // Host refresh, host-to-discovery lookup and cluster contents all throw, because this type
        // has no hosts.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(final VirtualHost host) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(
            final VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void changeVmPowerState(
            final ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        // Power-state changes and refreshes are not offered, matching the unsupported virtual
        // machine calls.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshVmPowerState(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        // Returns a response holding an empty host info list rather than null, so callers can
        // iterate over it without a check.
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(
            final DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        // Snapshot actions are not offered.
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(
            final GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        // Every request gets an empty list, not an exception, unlike the other virtual machine
        // calls.
        return Collections.emptyList();
    }

    @Override
    public void destroyNetwork(
            final Identifiable targetLu,
            final String networkUuid) throws HypervisorDiscoveryServiceException {
        // Network teardown is not offered.
        throw new FeatureNotSupportedException();
    }

    /**
     * Intentionally empty, so the call succeeds and changes nothing for any discovery item.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
    }

    @Override
    public HostInfo getHostInfoByVid(final String vid) throws HypervisorDiscoveryServiceException {
        // Returns null for any vid, so callers must expect a missing host.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(final String vmName, final String vmId) {
        return false; // no tmp vm on discovery for backblaze
    }

    @Override
    public boolean isUsedAsTemporaryStorage(final String storageName, final String storageId) {
        return false; // no tmp storage on discovery for backblaze
    }

}
