/*
 * Implements the generic hypervisor discovery contract for physical machines by routing each call
 * to the physical discovery service, the resolver or the transporter services. The refresh calls
 * narrow the generic request or item to its physical type, either by a cast or by toMachine's
 * check, and then call PhysicalDiscoveryService. Reads of stored machines run in closures handed
 * to gr.readAndReturn, and each closure casts its result to the caller's type. The liveness and
 * removal checks go through transporter hosts found on the machine or on the discovery item.
 * Operations that need a hypervisor throw FeatureNotSupportedException, and a few queries return
 * fixed answers.
 */
package com.company.product.hypervisors.physical.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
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
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adapts the generic hypervisor discovery contract to the discovery of physical machines with an
 * agent (found for HvType PHYSICAL by its class name). A physical machine is its own host: it has
 * no hypervisor, cluster, storage or power control the program could use. Each
 * PhysicalDiscoveryServiceException is rethrown as a HypervisorDiscoveryServiceException.
 */
@Component
public class PhysicalHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Message given to FeatureNotSupportedException by the operations that treat the machine as a
     * VM, and by toMachine when an item is not a PhysicalMachine.
     */
    private static final String MACHINE_MODEL = "physical machine";

    /**
     * Resolver used for the reads of stored PhysicalMachine records in exists and
     * getVirtualMachines.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private PhysicalDiscoveryService physicalDiscoveryService;

    /**
     * Finds the transporter host on one machine (isRunning) or all transporter hosts of a
     * discovery item (the dependent transporter calls).
     */
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Autowired
    private TransporterService transporterService;

    @Override
    public DescribeExceptionResponse describeException(final Throwable t) {
        // Classifies the throwable as CONNECTION when Utils recognises a connection failure and as
        // GENERIC otherwise; in both cases the description comes from Utils.
        return new DescribeExceptionResponse(Utils.isConnectionException(t) ? DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION
                : DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC, Utils.getDescription(t));
    }

    @Override
    public void refresh(final RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo moves the shared request fields into a new service request. The discovery
            // item is set separately because it needs the physical type, and the cast throws
            // ClassCastException for any other item type.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest());
            serviceRequest.setDiscoveryItem((PhysicalDiscoveryItem) request.getDiscoveryItem());
            physicalDiscoveryService.refresh(serviceRequest);
        } catch (PhysicalDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(final RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            physicalDiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest()));
        } catch (PhysicalDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            physicalDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (PhysicalDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The backup storage of a physical machine is the repository, not a storage of a host.
     */
    @Override
    public Storage refresh(final Storage storage) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // toMachine rejects a non-physical item with FeatureNotSupportedException before the
            // service is called. The stop listener is not consulted for a single machine.
            return physicalDiscoveryService.refresh(toMachine(virtualMachine));
        } catch (PhysicalDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualHost refresh(final VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        // Unsupported for every host. The network, cluster, host lookup and support-information
        // calls below also throw without doing any work.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refresh(final Collection<SourceItem> sourceItems, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        // Every item is checked before any refresh starts, so a mixed collection fails with
        // FeatureNotSupportedException and no machine is refreshed.
        List<PhysicalMachine> machines = new ArrayList<>();
        for (SourceItem sourceItem : sourceItems) {
            if (!(sourceItem instanceof PhysicalMachine pm)) {
                throw new FeatureNotSupportedException();
            }
            machines.add(pm);
        }
        try {
            for (PhysicalMachine pm : machines) {
                // A null listener means the refresh cannot be stopped. Once it reports stopped,
                // the method returns without error: machines already handled stay refreshed and
                // the rest are skipped.
                if (stopListener != null && stopListener.isStopped()) {
                    return;
                }
                // A service failure on one machine ends the loop, so the machines after it are not
                // refreshed.
                physicalDiscoveryService.refresh(pm);
            }
        } catch (PhysicalDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * A machine exists while its record does and is not marked NOT_FOUND.
     */
    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // Called outside the try, so a non-physical item leaves as FeatureNotSupportedException
        // instead of being wrapped by the catch below.
        PhysicalMachine pm = toMachine(virtualMachine);
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // Re-reads the record by id instead of trusting the passed object. Example: a
                    // missing record (null) gives false, a record whose condition is NOT_FOUND
                    // gives false, and any other condition gives true.
                    PhysicalMachine local = gr.get(PhysicalMachine.class, pm.getId());
                    return (T) Boolean.valueOf(local != null && local.getCondition() != Hierarchical.CONDITION.NOT_FOUND);
                }
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * A machine with an agent is running when its agent answers.
     */
    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        if (!(sourceItem instanceof PhysicalMachine pm)) {
            throw new FeatureNotSupportedException();
        }
        try {
            // No transporter host on the machine means it is not running; otherwise the ping must
            // come back without an error. A ping that throws is wrapped and rethrown, not answered
            // as false.
            TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            return th != null && transporterService.ping(new com.company.product.services.transporter.core.call.PingTransporterRequest()
                    .setTransporterHost(th)).getError() == null;
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public OperationCheckResponse canRemove(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Delegated without wrapping, so any service exception passes through as it is.
        return physicalDiscoveryService.canRemove(discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<Identifiable> blockingItems = new ArrayList<>();
            // Collects the blocking items of every transporter host instead of stopping at the
            // first refusal, so the caller sees all of them. The cast throws ClassCastException
            // for a non-physical item.
            for (TransporterHost th : getTransporters((PhysicalDiscoveryItem) discoveryItem)) {
                OperationCheckResponse response = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(th));
                // A null response counts as no objection.
                if (response != null && !response.isCanProceed()) {
                    blockingItems.addAll(response.getBlockingItems());
                }
            }
            // Removal may proceed only when no transporter reported a blocking item; an item with
            // no transporters gives an empty list and true.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (HypervisorDiscoveryServiceException e) {
            // Already the declared type (from getTransporters), so it is rethrown as is and not
            // wrapped twice.
            throw e;
        } catch (Throwable t) {
            // Catches Throwable, so errors and runtime exceptions, such as a ClassCastException
            // from the cast above, also leave as HypervisorDiscoveryServiceException.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // The cast throws ClassCastException, unwrapped, for a non-physical item; lookup failures
        // arrive already wrapped from getTransporters.
        return new ListTransporterHostResponse(getTransporters((PhysicalDiscoveryItem) discoveryItem));
    }

    private List<TransporterHost> getTransporters(PhysicalDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Any lookup exception is wrapped, so callers deal only with
            // HypervisorDiscoveryServiceException.
            return physicalTransporterHostService.getTransportersByDi(di);
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void remove(final RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // No wrapping and no type check here: the cast throws ClassCastException for any other
        // item type, and service exceptions pass through unchanged.
        physicalDiscoveryService.remove((PhysicalDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(final DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        // The operations that act on the machine as a VM give MACHINE_MODEL as the message, while
        // the other unsupported calls throw without one.
        throw new FeatureNotSupportedException(MACHINE_MODEL);
    }

    @Override
    public void destroyNetwork(final Identifiable targetLu, final String networkUuid) throws HypervisorDiscoveryServiceException {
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
        throw new FeatureNotSupportedException(MACHINE_MODEL);
    }

    @Override
    public void refreshVmPowerState(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // There is no separate power-state read: a full refresh of the machine is done instead,
        // with no stop listener.
        refresh(virtualMachine, null);
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(final DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException(MACHINE_MODEL);
    }

    /**
     * The machines of the request's discovery item (a physical item holds one machine).
     */
    @Override
    public List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    List<VirtualMachine> result = new ArrayList<>();
                    // Loads every machine stored under the request's discovery item. A null uuid
                    // list keeps all of them; otherwise only the machines whose uuid is listed are
                    // kept. Example: uuids [a] on an item holding machines a and b returns only a,
                    // and an empty list returns none.
                    for (PhysicalMachine pm : gr.getMultipleByAttribute(PhysicalMachine.class, null, "discoveryItem", request.getDiscoveryItem())) {
                        if (request.getUuids() == null || request.getUuids().contains(pm.getUuid())) {
                            result.add(pm);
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
    public HostInfo getHostInfoByVid(final String vid) {
        // No host info is offered for any vid, so callers always get null.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(final String vmName, final String vmId) {
        // Physical machines are never reported as temporary VMs, and isUsedAsTemporaryStorage
        // below likewise always answers false.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(final String storageName, final String storageId) {
        return false;
    }

    /**
     * Does nothing for physical discovery items.
     */
    @Override
    public void refreshStorageDeviceMapping(final DiscoveryItem discoveryItem) {
    }

    /**
     * Narrows a generic VirtualMachine to the physical type. Anything else is rejected with
     * FeatureNotSupportedException carrying MACHINE_MODEL, and a null argument fails the
     * instanceof test and is rejected the same way.
     */
    private static PhysicalMachine toMachine(VirtualMachine virtualMachine) {
        if (!(virtualMachine instanceof PhysicalMachine pm)) {
            throw new FeatureNotSupportedException(MACHINE_MODEL);
        }
        return pm;
    }
}
