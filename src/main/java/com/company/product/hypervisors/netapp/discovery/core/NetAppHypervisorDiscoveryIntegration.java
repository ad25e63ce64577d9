/*
 * Connects the generic hypervisor discovery calls to NetApp discovery items. Refresh calls copy
 * the generic request into a NetApp request, cast the item to NetAppDiscoveryItem and hand it to
 * NetAppDiscoveryService. Removal checks and removal also go to that service. The storage mapping
 * rescan goes to the LUN and datastore mapping operation. The refresh paths turn
 * NetAppDiscoveryServiceException into HypervisorDiscoveryServiceException, while the mapping
 * rescan turns it into IllegalStateException. No call keeps state of its own between calls; each
 * is a single delegation or a fixed answer.
 */
package com.company.product.hypervisors.netapp.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.operations.NetAppLunAndDataStoreMappingOperation;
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
 * Adapts the generic hypervisor discovery contract to NetApp ONTAP clusters. Unsupported operations throw
 * FeatureNotSupportedException, while some queries return fixed values such as false, null or
 * empty lists.
 */
@Component
public class NetAppHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {
    /**
     * Does the refresh, refresh-all, orphan refresh, removal check and removal work for NetApp
     * items; refreshStorageDeviceMapping is the only delegating call that bypasses it.
     */
    @Autowired
    private NetAppDiscoveryService netAppDiscoveryService;

    /**
     * Used only by refreshStorageDeviceMapping, to rescan which LUNs back which VMware datastores.
     */
    @Autowired
    private NetAppLunAndDataStoreMappingOperation lunAndDataStoreMappingOperation;

    /**
     * Refresh of a single item: the discovery work and its errors belong to the service, and this
     * method only translates the request and exception types.
     */
    @Override
    public void refresh(final RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Generic request fields are copied first, then the discovery item is set. The cast
            // throws ClassCastException if the item is not an NetAppDiscoveryItem.
            final RefreshDiscoveryItemRequest serviceRequest = request
                    .copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((NetAppDiscoveryItem) request.getDiscoveryItem());

            netAppDiscoveryService.refresh(serviceRequest);
        } catch (NetAppDiscoveryServiceException e) {
            // Service exceptions are rewrapped so callers see only the hypervisor-level exception
            // type.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Counterpart of refresh for all items: only the generic request fields are copied and no
     * discovery item is set, so the NetApp request names no item.
     */
    @Override
    public void refreshAll(final RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            final RefreshAllDiscoveryItemsRequest serviceRequest = request
                    .copyTo(new RefreshAllDiscoveryItemsRequest());

            netAppDiscoveryService.refreshAll(serviceRequest);
        } catch (NetAppDiscoveryServiceException e) {
            // Same exception translation as in refresh, so both refresh paths surface the same
            // exception type.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Refresh of a single storage is unsupported, like refresh of a VM or virtual host and the
     * destroy, host, cluster, power, snapshot, VM listing and network calls below; each throws
     * FeatureNotSupportedException before reading its arguments.
     */
    @Override
    public Storage refresh(final Storage storage) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * The stopListener is never consulted, since nothing runs before the throw.
     */
    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Does nothing: source items are not refreshed and stopListener is ignored.
     */
    @Override
    public void refresh(final Collection<SourceItem> sourceItems, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
    }

    /**
     * Every virtual machine is reported as absent, and every source item as not running.
     */
    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        return false;
    }

    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        return false;
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Like remove below, this casts to NetAppDiscoveryItem, so other item types fail with
        // ClassCastException. Service exceptions pass through unwrapped.
        return netAppDiscoveryService.canRemove((NetAppDiscoveryItem) discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(final DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        // Returns a response built from an empty list and true, without checking any transporters.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    /**
     * Transporter listing is unsupported, while canRemoveDependentTransporters above gives a
     * positive check; callers get an approval but never a list.
     */
    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(final DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * There is no try block here, so any exception from the service's remove reaches the caller as
     * thrown, unlike refresh, which translates NetAppDiscoveryServiceException.
     */
    @Override
    public void remove(final RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        netAppDiscoveryService.remove((NetAppDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(final DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * The reason is handed to the service unchanged; only NetAppDiscoveryServiceException is
     * translated, and other exceptions pass through.
     */
    @Override
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            netAppDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (NetAppDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Returns null, so callers get no NetApp-specific description of the failure.
     */
    @Override
    public DescribeExceptionResponse describeException(final Throwable cause) {
        return null;
    }

    @Override
    public VirtualHost refresh(final VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(final VirtualHost host) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(final VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void changeVmPowerState(final ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshVmPowerState(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        // Returns an empty host list rather than null, so callers can iterate it directly.
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(final DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyNetwork(final Identifiable targetLu, final String networkUuid) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Returns null for every vid.
     */
    @Override
    public HostInfo getHostInfoByVid(final String vid) throws HypervisorDiscoveryServiceException {
        return null;
    }

    /**
     * Never reports a VM or a storage as temporary.
     */
    @Override
    public boolean isUsedAsTemporaryVm(final String vmName, final String vmId) {
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(final String storageName, final String storageId) {
        return false;
    }

    /**
     * Maps the cluster's LUNs to the datastores again.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
        // The method declares no checked exception, so a NetAppDiscoveryServiceException from the
        // scan is wrapped in the unchecked IllegalStateException; a non-NetApp item fails the cast
        // with ClassCastException before any scan.
        try {
            lunAndDataStoreMappingOperation.scanLunAndVmwareDatastoreMapping((NetAppDiscoveryItem) discoveryItem);
        } catch (NetAppDiscoveryServiceException e) {
            throw new IllegalStateException(e);
        }
    }
}
