/*
 * Answers the generic hypervisor discovery contract for Hyper-V by narrowing each generic argument
 * to the Hyper-V model, then delegating to HypervDiscoveryService. Where the service call is
 * wrapped in a try, its HypervDiscoveryServiceException comes back as
 * HypervisorDiscoveryServiceException. Narrowing uses instanceof checks that throw
 * FeatureNotSupportedException in some methods and plain casts in others. Queries over hosts and
 * transporters run inside the resolver's read closures, reattaching the passed entity first, and
 * match transporters to a discovery item through the ids of its hosts. Operations that do not
 * apply here return fixed values, do nothing or throw FeatureNotSupportedException. The only state
 * is the injected collaborators.
 */
package com.company.product.hypervisors.hyperv.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adapts the generic hypervisor discovery contract to the Hyper-V discovery service (found for
 * HvType HYPERV by its class name). Each HypervDiscoveryServiceException is rethrown as a
 * HypervisorDiscoveryServiceException; items of another hypervisor type are rejected with
 * FeatureNotSupportedException.
 */
@Component
public class HypervHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Message of the FeatureNotSupportedException raised by toHypervVm when a VM of another model
     * is passed.
     */
    private static final String VM_MODEL = "Hyper-V virtual machine";

    /**
     * Supplies the read scopes, reattach and getAll used by the transporter and host lookups.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Target of nearly every delegated call; its checked exception is what this class rewraps.
     */
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    /**
     * Lists the hosts belonging to a discovery item or a cluster.
     */
    @Autowired
    private HostService hostService;

    /**
     * Decides per transporter whether it can be removed.
     */
    @Autowired
    private TransporterService transporterService;

    @Override
    public DescribeExceptionResponse describeException(final Throwable t) {
        // The connection test is made first, so a connection failure whose text also contains
        // "Access denied" is classed CONNECTION. A null description with no connection cause stays
        // GENERIC.
        String description = Utils.getDescription(t);
        DescribeExceptionResponse.EXCEPTION_TYPE exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        if (Utils.isConnectionException(t)) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (description != null && description.contains("Access denied")) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(exceptionType, description);
    }

    @Override
    public void refresh(final RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo transfers the settings common to all refresh requests. The discovery item is
            // set apart because it must be cast to the Hyper-V item type.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest());
            serviceRequest.setDiscoveryItem((HypervDiscoveryItem) request.getDiscoveryItem());
            hypervDiscoveryService.refresh(serviceRequest);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(final RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Only the generic settings are copied; the service chooses which items to refresh.
            hypervDiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest()));
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            // The state-change reason is passed through unchanged.
            hypervDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(final Storage storage) throws HypervisorDiscoveryServiceException {
        try {
            // The storage goes to the service without a type check, unlike the VM and host
            // overloads.
            return hypervDiscoveryService.refresh(storage);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // toHypervVm rejects a VM of another model before the service is contacted.
            return hypervDiscoveryService.refresh(toHypervVm(virtualMachine), stopListener);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualHost refresh(final VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        // The pattern binds the narrowed host, so no separate cast is needed for the service call.
        if (!(virtualHost instanceof HypervHost host)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return hypervDiscoveryService.refresh(host);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Every item is type-checked before any refresh starts, so one unsupported item aborts the
     * batch with nothing refreshed.
     */
    @Override
    public void refresh(final Collection<SourceItem> sourceItems, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        // Fully qualified because the model VirtualMachine shares its simple name with the
        // imported interface.
        List<com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine> vms = new ArrayList<>();
        for (SourceItem sourceItem : sourceItems) {
            if (!(sourceItem instanceof com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine vm)) {
                throw new FeatureNotSupportedException();
            }
            vms.add(vm);
        }
        // An empty collection returns without calling the service.
        if (vms.isEmpty()) {
            return;
        }
        try {
            hypervDiscoveryService.refresh(vms, stopListener);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            return hypervDiscoveryService.exists(toHypervVm(virtualMachine));
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        if (!(sourceItem instanceof com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine vm)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return hypervDiscoveryService.isRunning(vm);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public OperationCheckResponse canRemove(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return hypervDiscoveryService.canRemove((HypervDiscoveryItem) discoveryItem);
    }

    /**
     * The transporters deployed on hosts of the item can go with it only when none of them is
     * still needed; the items blocking any of them block the removal.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // Blocking items are gathered from every transporter instead of stopping at the first.
            // For example, two transporters each blocked by one item yield both items and
            // canProceed false.
            List<Identifiable> blockingItems = new ArrayList<>();
            for (TransporterHost th : getTransporters((HypervDiscoveryItem) discoveryItem)) {
                OperationCheckResponse response = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(th));
                // A null response is treated as not blocking.
                if (response != null && !response.isCanProceed()) {
                    blockingItems.addAll(response.getBlockingItems());
                }
            }
            // canProceed is true exactly when nothing blocks, which includes the case of no
            // transporters at all.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (HypervisorDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // No try is needed: getTransporters wraps its own failures.
        return new ListTransporterHostResponse(getTransporters((HypervDiscoveryItem) discoveryItem));
    }

    /**
     * The transporters whose Hyper-V deployment lists a host of the item.
     */
    private List<TransporterHost> getTransporters(final HypervDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Host and transporter data are read inside one resolver read scope, with the item
            // reattached before its hosts are asked for.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // Host ids go into a set so that each transporter's host list is matched by id
                    // membership.
                    Set<Long> hostIds = new HashSet<>();
                    for (HypervHost host : hostService.getByDiscoveryItem(gr.reattach(di))) {
                        hostIds.add(host.getId());
                    }
                    List<TransporterHost> result = new ArrayList<>();
                    // Transporters without Hyper-V deployment info or without a host list are
                    // skipped. A transporter matches when any listed host id is in the set, for
                    // example item hosts {5, 7} and a transporter listing host 7.
                    for (TransporterHost th : gr.getAll(TransporterHost.class)) {
                        if (th.getHypervDeploymentInfo() != null && th.getHypervDeploymentInfo().getHypervHosts() != null
                                && th.getHypervDeploymentInfo().getHypervHosts().stream().anyMatch(h -> hostIds.contains(h.getId()))) {
                            result.add(th);
                        }
                    }
                    // The unchecked cast fits the list to the closure's generic return type.
                    return (T) result;
                }
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void remove(final RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // The service call is made directly, with no rewrap of its exception.
        hypervDiscoveryService.remove((HypervDiscoveryItem) request.getDiscoveryItem());
    }

    /**
     * BOTH removes the VM from the host and from the inventory, INVENTORY_ONLY only forgets it.
     */
    @Override
    public void destroyVirtualMachine(final com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest request)
            throws HypervisorDiscoveryServiceException {
        try {
            DestroyVirtualMachineRequest serviceRequest = new DestroyVirtualMachineRequest();
            serviceRequest.setVirtualMachine(toHypervVm(request.getVirtualMachine()));
            // Only INVENTORY_ONLY maps to INVENTORY_ONLY. BOTH, any other value and null all
            // become HOST_AND_INVENTORY.
            serviceRequest.setDestroyType(request.getDestroyType() == com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY
                    ? DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY
                    : DestroyVirtualMachineRequest.DESTROY_TYPE.HOST_AND_INVENTORY);
            hypervDiscoveryService.destroyVirtualMachine(serviceRequest);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The program creates no networks on Hyper-V hosts, so there is none to destroy.
     */
    @Override
    public void destroyNetwork(final Identifiable targetLu, final String networkUuid) throws HypervisorDiscoveryServiceException {
        // Thrown for any arguments, before either is read.
        throw new FeatureNotSupportedException();
    }

    /**
     * The vid of the host or cluster discovery item the host was found through.
     */
    @Override
    public String getDiFromVirtualHost(final VirtualHost host) throws HypervisorDiscoveryServiceException {
        // Hosts of another hypervisor are rejected before any read scope is opened.
        if (!(host instanceof HypervHost hypervHost)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // The host is reattached inside the read scope so its discovery item can be
                    // read. A host without one yields null.
                    HypervHost local = gr.reattach(hypervHost);
                    return local.getDiscoveryItem() == null ? null : (T) InventoryTypeService.toVid(local.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(final VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        if (!(virtualCluster instanceof HypervCluster cluster)) {
            throw new FeatureNotSupportedException();
        }
        try {
            // The one-element array lets the lambda store the result, because a local it captures
            // must be effectively final.
            List<HypervHost>[] hosts = new List[1];
            gr.read(() -> hosts[0] = hostService.getByCluster(gr.reattach(cluster)));
            return hosts[0];
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void changeVmPowerState(final ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The generic request is passed as is, with no narrowing.
            hypervDiscoveryService.changeVmPowerState(request);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshVmPowerState(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            hypervDiscoveryService.refreshVmPowerState(toHypervVm(virtualMachine));
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            return hypervDiscoveryService.collectSupportInformationForHosts();
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(final DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        try {
            return hypervDiscoveryService.doVmSnapshotAction(request);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // CollectionUtils.convertFrom adapts the service's list to the List<VirtualMachine>
            // this method returns.
            return CollectionUtils.convertFrom(hypervDiscoveryService.getVirtualMachines(request));
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Hyper-V jobs reach their hosts through the host's transporter, not the generic HostInfo.
     */
    @Override
    public HostInfo getHostInfoByVid(final String vid) {
        // Always null, so callers must not expect a HostInfo for a Hyper-V vid.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(final String vmName, final String vmId) {
        // Always false: no VM is recognized here as a temporary one.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(final String storageName, final String storageId) {
        // Always false: no storage is recognized here as a temporary one.
        return false;
    }

    /**
     * Hyper-V hosts have no array-backed storage mapping to refresh.
     */
    @Override
    public void refreshStorageDeviceMapping(final DiscoveryItem discoveryItem) {
    }

    /**
     * The shared narrowing step for every VM argument. A null VM also fails the instanceof test
     * and is rejected with the VM_MODEL message.
     */
    private static com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine toHypervVm(VirtualMachine virtualMachine) {
        if (!(virtualMachine instanceof com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine vm)) {
            throw new FeatureNotSupportedException(VM_MODEL);
        }
        return vm;
    }
}
