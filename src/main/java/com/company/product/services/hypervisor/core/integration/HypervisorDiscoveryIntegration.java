package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.certificate.core.model.Certificate;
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
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;
import java.util.List;

/**
 * One hypervisor (or platform) type's discovery: refreshing and removing its discovery items and
 * inventory objects, acting on its machines, and describing its failures. HypervisorDiscoveryService
 * looks the integration up by the hypervisor type of the item at hand; a type throws
 * FeatureNotSupportedException for what it does not support.
 */
public interface HypervisorDiscoveryIntegration {

    DescribeExceptionResponse describeException(Throwable cause);

    void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException;

    void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException;

    /**
     * Refreshes the discovery items of a tenant whose master items are gone or changed.
     */
    void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException;

    Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException;

    VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException;

    VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException;

    void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException;

    boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException;

    boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException;

    OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException;

    /**
     * Whether a client certificate may be removed: blocked by the discovery items of this type that
     * sign in with it. Types whose items use no client certificate never block it.
     */
    default OperationCheckResponse canRemove(Certificate certificate) throws HypervisorDiscoveryServiceException {
        return new OperationCheckResponse(null, null, true);
    }

    OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException;

    ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException;

    void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException;

    void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException;

    void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException;

    /**
     * The vid of the discovery item the host belongs to.
     */
    String getDiFromVirtualHost(VirtualHost host) throws HypervisorDiscoveryServiceException;

    Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException;

    void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException;

    void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException;

    CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException;

    DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException;

    List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException;

    HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException;

    /**
     * Whether a machine of this name and id is a temporary one the product created (and may remove).
     */
    boolean isUsedAsTemporaryVm(String vmName, String vmId);

    /**
     * Whether a storage of this name and id is a temporary one the product created.
     */
    boolean isUsedAsTemporaryStorage(String storageName, String storageId);

    /**
     * Re-reads which storage array volumes the item's storages live on.
     */
    void refreshStorageDeviceMapping(DiscoveryItem discoveryItem);
}
