/*
 * Adapts the Office 365 discovery service to the generic hypervisor discovery contract. Supported
 * calls are either copied into Office 365 request types or cast to Office 365 models, then
 * forwarded to Office365DiscoveryService, whose Office365DiscoveryServiceException is rethrown as
 * HypervisorDiscoveryServiceException. Calls about hosts, virtual machines, storage, snapshots and
 * networks have no Office 365 counterpart here: they throw FeatureNotSupportedException, return
 * null or false, or do nothing. It also classifies exceptions into connection, authorization or
 * generic types.
 */
package com.company.product.hypervisors.office365.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.certificate.core.model.Certificate;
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
import com.company.product.utils.Utils;

import java.net.ConnectException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365HypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private Office365DiscoveryService office365DiscoveryService;

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            office365DiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        // GENERIC is the default when neither test below matches; the description comes from
        // Utils.getDescription whichever type is chosen.
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        String description = Utils.getDescription(cause);

        // Only the cause itself is tested, so a ConnectException wrapped inside another exception
        // is classed as GENERIC; connection is checked before authorization and wins if both
        // apply.
        if (cause instanceof ConnectException) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (Office365Utils.isNotAuthorizedException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(type, description);
    }

    @Override
    public VirtualHost refresh(final VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        // No host refresh exists for Office 365; callers get null rather than an exception.
        return null;
    }


    @Override
    public String getDiFromVirtualHost(VirtualHost host) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(final VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        // Returns null instead of a collection, so callers must handle null here.
        return null;
    }

    /**
     * Power-state calls are accepted and ignored, as are the two that follow.
     */
    @Override
    public void changeVmPowerState(final ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {

    }

    @Override
    public void refreshVmPowerState(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {

    }

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo fills the Office 365 request from the generic one; the cast assumes an
            // Office365DiscoveryItem, and any other type fails with an unwrapped
            // ClassCastException.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((Office365DiscoveryItem) request.getDiscoveryItem());

            office365DiscoveryService.refresh(serviceRequest);
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Same copy as the single-item refresh, but no discovery item is set because the
            // operation covers all items.
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());

            office365DiscoveryService.refreshAll(serviceRequest);
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refresh(final Collection<SourceItem> sourceItems, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            for (final SourceItem sourceItem : sourceItems) {
                // The stop listener is checked before each item, so a stop ends the loop between
                // items; a null listener never stops it. The listener is also passed on to each
                // per-object refresh.
                if (stopListener != null && stopListener.isStopped()) {
                    return;
                }
                if (sourceItem instanceof  ExchangeMailbox) {
                    office365DiscoveryService.refresh((ExchangeMailbox) sourceItem,stopListener);
                } else if (sourceItem instanceof  OneDrive) {
                    office365DiscoveryService.refresh((OneDrive) sourceItem,stopListener);
                } else if (sourceItem instanceof  Team) {
                    office365DiscoveryService.refresh((Team) sourceItem,stopListener);
                } else if (sourceItem instanceof  SharePoint) {
                    office365DiscoveryService.refresh((SharePoint) sourceItem,stopListener);
                } else {
                    // An unsupported source type aborts the rest of the loop, while items already
                    // refreshed stay refreshed; a service failure on one item likewise stops the
                    // remaining ones.
                    throw new FeatureNotSupportedException();
                }

            }
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Cast to the Office 365 item before delegating; the service's exceptions are already the
        // hypervisor type and pass through.
        return office365DiscoveryService.canRemove((Office365DiscoveryItem) discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Always allowed with an empty blocker list, since no dependent transporters are tracked
        // here.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // Only the discovery item is taken from the request and cast; removal errors pass through
        // unchanged.
        office365DiscoveryService.remove((Office365DiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(final DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            // Builds the host list from discovery items, with each item's child count reported as
            // its VM count.
            return office365DiscoveryService.collectSupportInformationForHosts();
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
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

    @Override
    public HostInfo getHostInfoByVid(final String vid) throws HypervisorDiscoveryServiceException {
        // No host lookup by vid; always null.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        // Never reports a temporary VM or temporary storage, here or in the next method.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return false;
    }

    /**
     * Deliberately empty: there is no storage device mapping to refresh.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
    }

    @Override
    public OperationCheckResponse canRemove(Certificate certificate) throws HypervisorDiscoveryServiceException {
        // Delegates the certificate check, which blocks removal while any discovery item
        // references the certificate as its current or previous one.
        return office365DiscoveryService.canRemove(certificate);
    }
}
