/*
 * Adapts the HPE Nimble discovery service to the generic hypervisor discovery contract. Refresh,
 * refresh-all, removal, orphan refresh and host support-info collection are passed to
 * HpeNimbleDiscoveryItemService, and removal checks go to RemoveDiscoveryItemOperation. Where the
 * service throws HpeNimbleDiscoveryException, the method rethrows it wrapped in
 * HypervisorDiscoveryServiceException, so callers handle only the interface's exception type. VM,
 * host, storage, network and snapshot operations throw FeatureNotSupportedException, while a few
 * queries return fixed answers (null or false) and the storage mapping refresh does nothing. The
 * two collaborators are the only state; they are set in the constructor and also marked for field
 * injection.
 */
package com.company.product.hypervisors.nimble.discovery.core;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.operation.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleDiscoveryItemService;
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
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * HPE Nimble Storage Integration Implementation.
 */
@Component
public class HpeNimbleHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Class fields.
     */
    @Autowired
    private HpeNimbleDiscoveryItemService discoveryItemService;

    /**
     * Consulted only by canRemove; the remove method below goes straight to the service without
     * calling it.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeOperation;

    /**
     * Class constructor.
     *
     * @param discoveryItemService Discovery item service for HPE Nimble storage devices
     * @param removeOperation      operation to check whether a discovery item can be removed
     */
    public HpeNimbleHypervisorDiscoveryIntegration(HpeNimbleDiscoveryItemService discoveryItemService,
        RemoveDiscoveryItemOperation removeOperation) {
        // Neither argument is checked here, so a null collaborator only shows up as a
        // NullPointerException on the first call that uses it.
        this.discoveryItemService = discoveryItemService;
        this.removeOperation = removeOperation;
    }

    @Override
    public void refresh(final RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // A Nimble-specific failure is wrapped with the original kept as its cause, so callers
            // catching HypervisorDiscoveryServiceException still reach the underlying error.
            discoveryItemService.refreshDiscoveryItem(request);
        } catch (HpeNimbleDiscoveryException exception) {
            throw new HypervisorDiscoveryServiceException(exception);
        }
    }

    @Override
    public void refreshAll(final RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        // Unlike the single-item refresh there is no try/catch here, so whatever the service
        // throws reaches the caller unchanged.
        discoveryItemService.refreshAllDiscoveryItem(request);
    }

    @Override
    public OperationCheckResponse canRemove(final DiscoveryItem discoveryItem)
        throws HypervisorDiscoveryServiceException {
        // The decision comes entirely from the operation's canRun; this method adds no checks of
        // its own.
        return removeOperation.canRun(discoveryItem);
    }

    @Override
    public void remove(final RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The cast requires the request to carry an HpeNimbleDiscoveryItem; any other
            // DiscoveryItem fails with ClassCastException before the service runs, and that
            // exception is not wrapped by the catch below.
            discoveryItemService.removeDiscoveryItem((HpeNimbleDiscoveryItem) request.getDiscoveryItem());
        } catch (HpeNimbleDiscoveryException exception) {
            throw new HypervisorDiscoveryServiceException(exception);
        }
    }


    @Override
    public OperationCheckResponse canRemoveDependentTransporters(final DiscoveryItem discoveryItem)
        throws HypervisorDiscoveryServiceException {
        // Returns a fixed response built from an empty list, null and true, without looking at the
        // item or calling any collaborator, so the result is the same for every discovery item.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts()
        throws HypervisorDiscoveryServiceException {

        CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();

        // The service's host list is placed into the response as returned, with no filtering or
        // copying, and no service exception is caught here.
        List<HostInfo> hostInfos = discoveryItemService.collectHpeNimbleHostInfoDto();

        response.setHostInfoList(hostInfos);

        return response;
    }

    @Override
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason)
        throws HypervisorDiscoveryServiceException {
        try {
            // The state-change reason is forwarded unchanged; only HpeNimbleDiscoveryException is
            // wrapped, as in the single-item refresh.
            discoveryItemService.refreshOrphanedDiscoveryItems(reason);
        } catch (HpeNimbleDiscoveryException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(final Storage storage) throws HypervisorDiscoveryServiceException {
        // Per-object refreshes for storage, VMs, source items and hosts all throw
        // FeatureNotSupportedException here and below, so this integration refreshes only at
        // discovery-item level.
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener)
        throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refresh(final Collection<SourceItem> sourceItems, final StopListener stopListener)
        throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // Existence and running-state queries throw FeatureNotSupportedException instead of
        // answering false, so callers cannot take a result for a real answer.
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(final DiscoveryItem discoveryItem)
        throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyVirtualMachine(final DestroyVirtualMachineRequest request)
        throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public DescribeExceptionResponse describeException(final Throwable cause) {
        // GENERIC is the default type; only a cause recognised by Utils.isConnectionException is
        // reported as CONNECTION.
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        // The description is computed before the type is chosen, so every cause gets one whichever
        // type it ends up with.
        String description = Utils.getDescription(cause);

        if (Utils.isConnectionException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        }
        return new DescribeExceptionResponse(type, description);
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
    public Collection<? extends VirtualHost> getClusterContents(final VirtualCluster virtualCluster)
        throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        // Power-state changes and refreshes throw FeatureNotSupportedException here and in the
        // next method, because this integration manages no virtual machines.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(final DoVmSnapshotActionRequest request)
        throws HypervisorDiscoveryServiceException {
        // Snapshot actions, VM listing and network destruction throw FeatureNotSupportedException
        // here and in the two methods below.
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request)
        throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyNetwork(final Identifiable targetLu, final String networkUuid)
        throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public com.company.product.api.plugin.misc.HostInfo getHostInfoByVid(final String vid)
        throws HypervisorDiscoveryServiceException {
        // Returns null for every vid instead of throwing, so a caller must check for null before
        // using the result.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(final String vmName, final String vmId) {
        // Always false: this integration never reports a VM as temporary, whatever the name or id.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(final String storageName, final String storageId) {
        // Always false for storage as well, regardless of the name or id passed in.
        return false;
    }

    /**
     * Intentionally empty body: the call succeeds without changing any state or calling the
     * service.
     */
    @Override
    public void refreshStorageDeviceMapping(final DiscoveryItem discoveryItem) {
    }
}
