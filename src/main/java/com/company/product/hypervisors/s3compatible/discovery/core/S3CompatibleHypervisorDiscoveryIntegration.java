/*
 * Adapts the generic hypervisor discovery contract to S3-compatible discovery items by delegating
 * to the injected S3CompatibleDiscoveryService. refresh, refreshAll and
 * refreshOrphanedDiscoveryItems turn the generic call into the service's own call and rewrap
 * S3CompatibleDiscoveryServiceException as HypervisorDiscoveryServiceException. canRemove and
 * remove cast the generic item to S3CompatibleDiscoveryItem and pass it straight through. Calls
 * about virtual machines, hosts, clusters, networks, storage and snapshots either throw
 * FeatureNotSupportedException or return fixed empty, false or null answers, so callers must be
 * ready for both.
 */
package com.company.product.hypervisors.s3compatible.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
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

/**
 * Spring creates this as a bean; the service is injected into a field, so an instance built with
 * new has a null service and every delegating method fails with NullPointerException.
 */
@Component
public class S3CompatibleHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * The class keeps no other state; every call that does real work goes through this one
     * service.
     */
    @Autowired
    private S3CompatibleDiscoveryService s3CompatibleDiscoveryService;

    @Override
    public void refresh(final RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo is handed the new service request and returns it typed as such, so
            // setDiscoveryItem can chain on it; the cast throws ClassCastException for an item of
            // another type, and the catch below does not handle that.
            final RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((S3CompatibleDiscoveryItem) request.getDiscoveryItem());

            s3CompatibleDiscoveryService.refresh(serviceRequest);
        } catch (final S3CompatibleDiscoveryServiceException e) {
            // Callers of the generic interface see only HypervisorDiscoveryServiceException, with
            // the service exception passed into it.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(final RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Unlike the single-item refresh, no discovery item is set here; the service request
            // holds only what copyTo puts into it.
            final RefreshAllDiscoveryItemsRequest serviceRequest = request
                    .copyTo(new RefreshAllDiscoveryItemsRequest());

            s3CompatibleDiscoveryService.refreshAll(serviceRequest);
        } catch (final S3CompatibleDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(final Storage storage)
            throws HypervisorDiscoveryServiceException {
        // Single-storage refresh is not offered for these items, so callers get
        // FeatureNotSupportedException instead of a result.
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Returns without touching the items or the stop listener, so a bulk refresh of source items
     * has no effect and raises nothing.
     */
    @Override
    public void refresh(final Collection<SourceItem> sourceItems, final StopListener stopListener)
            throws HypervisorDiscoveryServiceException {}

    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // Fixed at false, so every virtual machine is reported as absent; isRunning below likewise
        // reports every source item as not running.
        return false;
    }

    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        return false;
    }

    @Override
    public OperationCheckResponse canRemove(final DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        // The answer comes straight from the service; an item of another type fails the cast with
        // ClassCastException.
        return s3CompatibleDiscoveryService.canRemove((S3CompatibleDiscoveryItem) discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(final DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        // The same response for any item: an empty list, null and true.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(final DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void remove(final RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // No try/catch here, unlike refresh, so whatever the service throws reaches the caller
        // unwrapped.
        s3CompatibleDiscoveryService.remove((S3CompatibleDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(final DestroyVirtualMachineRequest request)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            // The reason is forwarded unchanged; only a service exception is rewrapped.
            s3CompatibleDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (final S3CompatibleDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(final Throwable cause) {
        // Returns null for every cause, so callers must check for null before reading the
        // response.
        return null;
    }

    @Override
    public VirtualHost refresh(final VirtualHost virtualHost)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(final VirtualHost host)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(final VirtualCluster virtualCluster)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void changeVmPowerState(final ChangeVmPowerStateRequest request)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshVmPowerState(final VirtualMachine virtualMachine)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts()
            throws HypervisorDiscoveryServiceException {
        // A non-null response with an empty host list, so collecting support information succeeds
        // with nothing to report rather than throwing.
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(final DoVmSnapshotActionRequest request)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request)
            throws HypervisorDiscoveryServiceException {
        // An empty list for any request, so no virtual machines are ever listed for these items.
        return Collections.emptyList();
    }

    @Override
    public void destroyNetwork(final Identifiable targetLu, final String networkUuid)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public HostInfo getHostInfoByVid(final String vid) throws HypervisorDiscoveryServiceException {
        // Null for any vid, in the same way as describeException.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(final String vmName, final String vmId) {
        // Both temporary-use checks answer false for any name and id.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(final String storageName, final String storageId) {
        return false;
    }

    /**
     * Empty body: refreshing the storage device mapping does nothing for any item.
     */
    @Override
    public void refreshStorageDeviceMapping(final DiscoveryItem discoveryItem) {

    }
}
