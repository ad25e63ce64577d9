package com.company.product.services.hypervisor.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.core.operation.ManageStateOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The hypervisor-independent entry to discovery: each call goes to the HypervisorDiscoveryIntegration
 * of the hypervisor type of the item at hand (refreshAll and the orphan refresh go to all of them).
 * It also keeps the state of discovery items (refresh progress, alerts) and answers which discovery
 * items depend on a transporter. It is in the tenant plans with no steps of its own: the periodic
 * refresh and the orphan refresh on tenant enable are HypervisorDiscoveryPeriodicUpdateService's.
 */
@Service
public class HypervisorDiscoveryService implements TenantLifecycleAware {

    /**
     * The attribute of discovery items (NAS shares...) that reach their data through a transporter.
     */
    static final String TRANSPORTER_HOST_FIELD = "transporterHost";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LockService lockService;

    @Autowired
    private ManageStateOperation manageStateOperation;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Runs the reading in a read transaction and returns its result.
     */
    @SuppressWarnings("unchecked")
    private <R> R read(Callable<R> reading) throws Exception {
        Object[] result = new Object[1];
        gr.read(() -> result[0] = reading.call());
        return (R) result[0];
    }

    // ---------------------------------------------------------------- integrations

    private HypervisorDiscoveryIntegration getIntegration(Object item) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(item);
        return getIntegration(typeInfo.getHvType());
    }

    private HypervisorDiscoveryIntegration getIntegration(CommonConstants.HvType hvType) {
        HypervisorDiscoveryIntegration integration = hvType == null || hvType == CommonConstants.HvType.NONE
                ? null
                : integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(hvType);
        if (integration == null) {
            throw new FeatureNotSupportedException("source type not supported: " + hvType);
        }
        return integration;
    }

    private Collection<HypervisorDiscoveryIntegration> getAllIntegrations() {
        return integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).getIntegrations();
    }

    // ---------------------------------------------------------------- refresh

    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        getIntegration(request.getDiscoveryItem()).refresh(request);
    }

    /**
     * Refreshes the discovery items of every hypervisor type. A type that fails does not stop the
     * others; the first failure is thrown once all were asked.
     */
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        HypervisorDiscoveryServiceException failure = null;
        for (HypervisorDiscoveryIntegration integration : getAllIntegrations()) {
            try {
                RefreshAllRequest typeRequest = request.copyTo(new RefreshAllRequest()).setAsync(request.isAsync());
                typeRequest.setCallback(request.getCallback());
                integration.refreshAll(typeRequest);
            } catch (FeatureNotSupportedException e) {
                // this type has nothing to refresh
            } catch (Throwable t) {
                alerter.error(t);
                if (failure == null) {
                    failure = t instanceof HypervisorDiscoveryServiceException e ? e : new HypervisorDiscoveryServiceException(t);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Refreshes, on every hypervisor type, the tenant's items whose master items changed.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        for (HypervisorDiscoveryIntegration integration : getAllIntegrations()) {
            try {
                integration.refreshOrphanedDiscoveryItems(reason);
            } catch (FeatureNotSupportedException e) {
                // this type keeps no tenant copies
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        return getIntegration(storage).refresh(storage);
    }

    /**
     * Re-reads a machine; returns the refreshed machine.
     */
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        return getIntegration(virtualMachine).refresh(virtualMachine, stopListener);
    }

    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        return getIntegration(virtualHost).refresh(virtualHost);
    }

    /**
     * Refreshes the source items of a job, each hypervisor type's items in one call.
     */
    public void refresh(RefreshSourceItemsRequest request) throws HypervisorDiscoveryServiceException {
        if (request.getSourceItems() == null || request.getSourceItems().isEmpty()) {
            return;
        }
        Map<CommonConstants.HvType, Collection<SourceItem>> byType = new LinkedHashMap<>();
        for (SourceItem sourceItem : request.getSourceItems()) {
            if (sourceItem != null) {
                CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromInstance(sourceItem).getHvType();
                byType.computeIfAbsent(hvType, type -> new ArrayList<>()).add(sourceItem);
            }
        }
        for (Map.Entry<CommonConstants.HvType, Collection<SourceItem>> entry : byType.entrySet()) {
            getIntegration(entry.getKey()).refresh(entry.getValue(), request.getStopListener());
        }
    }

    // ---------------------------------------------------------------- machines and hosts

    public DescribeExceptionResponse describeException(Identifiable item, Throwable cause) {
        return getIntegration(item).describeException(cause);
    }

    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        return getIntegration(virtualMachine).exists(virtualMachine);
    }

    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        getIntegration(request.getVirtualMachine()).destroyVirtualMachine(request);
    }

    /**
     * Powers the machine on or off through its hypervisor's integration.
     */
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        getIntegration(request.getVirtualMachine()).changeVmPowerState(request);
    }

    /**
     * Creates, reverts to or removes a snapshot of the machine through its hypervisor's integration.
     */
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        return getIntegration(request.getVirtualMachine()).doVmSnapshotAction(request);
    }

    /**
     * The vid of the discovery item the host belongs to.
     */
    public String getDiVidFromHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        return getIntegration(host).getDiFromVirtualHost(host);
    }

    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster cluster) throws HypervisorDiscoveryServiceException {
        return getIntegration(cluster).getClusterContents(cluster);
    }

    /**
     * The machine's IP addresses as last discovered; empty when it has none.
     */
    public List<String> getIpAddresses(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            return read(() -> {
                VirtualMachine vm = gr.reattach(virtualMachine);
                List<String> addresses = vm == null ? null : vm.getIpAddresses();
                return addresses == null ? new ArrayList<String>() : new ArrayList<>(addresses);
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Keeps a machine that the platform created for a job (a temporary image, a test machine) in the
     * inventory, so that later steps find it by its vid and the job can forget it at the end.
     */
    public void createVirtualMachineVolatileObject(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> gr.save(virtualMachine));
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Locks a source item for a job: the item itself (exclusively or shared, as asked) and, shared, the
     * discovery item it belongs to, so that the discovery item is not removed meanwhile.
     */
    public LockContainer lockSourceItemForProcessing(LockSourceItemForProcessingRequest request) throws HypervisorDiscoveryServiceException {
        try {
            Identifiable sourceObject = request.getSourceObject();
            List<LockRequest> lockRequests = new ArrayList<>();
            lockRequests.add(request.isExclusive()
                    ? LockRequest.exclusive(sourceObject, request.getLockOwner(), request.isBindToThread(), request.getLockReason())
                    : LockRequest.shared(sourceObject, request.getLockOwner(), request.isBindToThread(), request.getLockReason()));
            DiscoveryItem di = read(() -> {
                Object item = gr.reattach(sourceObject);
                return item instanceof DiscoveryItemAware<?> aware ? aware.getDiscoveryItem() : null;
            });
            if (di != null) {
                lockRequests.add(LockRequest.shared(di, request.getLockOwner(), request.isBindToThread(), request.getLockReason()));
            }
            return lockService.lock(lockRequests, null);
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    // ---------------------------------------------------------------- removal

    public OperationCheckResponse canRemove(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return getIntegration(di).canRemove(di);
    }

    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return getIntegration(di).canRemoveDependentTransporters(di);
    }

    /**
     * The transporters assigned to the discovery item (added with it or for it).
     */
    public ListTransporterHostResponse getAssignedTransporters(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return getIntegration(di).getDependentAssignedTransporters(di);
    }

    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        getIntegration(request.getDiscoveryItem()).remove(request);
    }

    // ---------------------------------------------------------------- state

    /**
     * Sets the progress (0-100) of the item's running refresh.
     */
    public void setProgress(DiscoveryItem di, Integer progress) throws HypervisorDiscoveryServiceException {
        manageStateOperation.setProgress(di, progress);
    }

    /**
     * Attaches the alert (of a failed refresh) to the item; a null alert clears it.
     */
    public void attachAlert(DiscoveryItem di, Alert alert) throws HypervisorDiscoveryServiceException {
        manageStateOperation.attachAlert(di, alert);
    }

    // ---------------------------------------------------------------- transporters

    /**
     * How many discovery items are reached through the transporter as their proxy.
     */
    public int getDiscoveryItemsViaProxyTransporterCount(TransporterHost transporterHost) throws HypervisorDiscoveryServiceException {
        String vid = InventoryTypeService.toVid(transporterHost);
        if (vid == null) {
            return 0;
        }
        try {
            return read(() -> {
                int count = 0;
                for (Class<?> clazz : InventoryTypeService.getClassesFor(InventoryTypeProvider.TYPE_CLASS.DISCOVERY_ITEM)) {
                    for (Object item : gr.getAll(clazz)) {
                        if (item instanceof DiscoveryItem di && vid.equals(di.getProxyTransporterVid())) {
                            count++;
                        }
                    }
                }
                return count;
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The discovery items (NAS shares...) that reach their data through the transporter.
     */
    public List<DiscoveryItem> getDiscoveryItemsUsingTransporter(TransporterHost transporterHost) throws HypervisorDiscoveryServiceException {
        if (transporterHost == null || transporterHost.getId() == null) {
            return new ArrayList<>();
        }
        try {
            return read(() -> {
                List<DiscoveryItem> items = new ArrayList<>();
                for (Class<?> clazz : InventoryTypeService.getClassesFor(InventoryTypeProvider.TYPE_CLASS.DISCOVERY_ITEM)) {
                    if (hasField(clazz, TRANSPORTER_HOST_FIELD)) {
                        for (Object item : gr.getMultipleByAttribute(clazz, null, TRANSPORTER_HOST_FIELD, transporterHost)) {
                            if (item instanceof DiscoveryItem di) {
                                items.add(di);
                            }
                        }
                    }
                }
                return items;
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    private static boolean hasField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
