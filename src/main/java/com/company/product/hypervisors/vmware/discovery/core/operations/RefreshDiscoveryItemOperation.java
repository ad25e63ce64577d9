/*
 * run takes an exclusive REFRESH lock on the item, refreshes its proxy transporter and then calls
 * doRefresh. doRefresh marks the item UPDATING, opens one ServiceInstance and walks from the root
 * folder down to the VMs. Along the way it fills maps and sets that each datacenter's
 * DiscoveryContext carries, so the stores further down can look up what was stored before them.
 * After the walk, in the same session, come tag discovery, marking of what was not found, removal
 * and the version alarms. The item is then set OK, and the tenant state, the storage-array
 * mappings and job inclusion follow. A failure anywhere marks the item INACCESSIBLE and reports
 * it, and the lock is released in every case.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareCannotConnectAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareConfirmToProceedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareInvalidLoginAlarm;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes one vCenter or ESXi discovery item under an exclusive lock: walks the host's
 * inventory (datacenters, folders, networks, datastores and datastore clusters, clusters, hosts,
 * resource pools, VMs, tags), stores what it finds, then marks and removes what is gone.
 */
@Component("VmwareRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractVmwareDiscoveryOperation {

    @Autowired
    private VirtualCenterService virtualCenterService;

    @Autowired
    private FolderService folderService;

    @Autowired
    private TagService tagService;

    /**
     * Returns, per inventory type, the ids of stored objects planned for removal; that map drives
     * both filtering and removeNotFound.
     */
    @Autowired
    private MarkInventoryItemsOperation markInventoryItemsOperation;

    /**
     * Runs on the removal map before removeNotFound, which removes only what the filter leaves in
     * it.
     */
    @Autowired
    @Qualifier("VmwareFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;

    @Autowired
    private com.company.product.services.ict.IctService ictService;

    /**
     * Used only by report, to attach an alert to the item instead of raising an alarm.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Supplies the storage-array integrations that scan their mappings after a successful refresh.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * isNew picks the "cannot add" title in report. It is read from the request's instance before
     * the refresh starts, because a successful refresh clears the pending create.
     */
    public void run(RefreshDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        LockResult lock = null;
        VmwareDiscoveryItem di = request.getDiscoveryItem();
        boolean isNew = di.getStateInfo() != null && di.getStateInfo().getChangeStatus().createIsPending();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("vmware.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefreshProxyTransporter(di);
            doRefresh(di);
        } catch (Throwable t) {
            alerter.error(t);
            // Only a failure after the lock was taken changes the item and is reported; a failure
            // to take the lock is only logged and rethrown.
            if (lock != null) {
                try {
                    gr.write(() -> {
                        VmwareDiscoveryItem local = gr.reattach(di);
                        // Status goes back to NONE so the failed item no longer reads as UPDATING,
                        // which refreshOrphanedDiscoveryItems treats as orphaned once no lock is
                        // held.
                        local.getStateInfo().setState(Stateful.STATE.INACCESSIBLE).setStatus(StateInfo.STATUS.NONE);
                        gr.save(local);
                    });
                    changeStateForDIsInTenant(di, true, true, null);
                } catch (Exception e) {
                    // A failure while marking the item is only logged, so the report and the
                    // rethrow of the original error still happen.
                    alerter.error(e);
                }
                report(di, request.getPreferredErrorTarget(), isNew, t);
            }
            throw new VmwareDiscoveryServiceException(t);
        } finally {
            // Runs after both success and failure, so the lock never outlives the call.
            lockService.unlock(lock);
        }
    }

    /**
     * A failed refresh is an alarm, or (for a refresh the user started by adding or editing the item) an alert
     * attached to the item: a refused login and an unreachable host have alarms of their own.
     */
    private void report(VmwareDiscoveryItem di, AbstractRequest.ERROR_TARGET target, boolean isNew, Throwable t) {
        try {
            I18nKey typeName = Lang.toKey("name.vmware.di");
            Throwable root = Utils.getRootCause(t);
            // A failed proxy transporter refresh takes precedence. Otherwise the root cause
            // decides: a not-authorized error gives the invalid-login alarm, a ConnectException
            // gives the cannot-connect alarm, and anything else gives EventError63 with the
            // description of the whole throwable.
            AbstractEvent proxyFailed = handleRefreshProxyTransporterFailed(di, typeName, t);
            AbstractEvent alarm = proxyFailed != null ? proxyFailed
                    : VmwareUtils.isNotAuthorizedException(root) ? new VmwareInvalidLoginAlarm(di, typeName)
                    : root instanceof java.net.ConnectException ? new VmwareCannotConnectAlarm(di, typeName)
                    : new EventError63(di, typeName, Utils.getDescription(t));
            // When the target is not an alarm, the event is built only for its description. That
            // description goes into an Alert with id 0, under a title that names the item.
            if (target.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(isNew ? "vmware.event.di.cannot.add.title20" : "vmware.event.di.cannot.refresh.title", di.getName());
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Exception e) {
            // A failure while reporting is only logged, so run still rethrows the refresh's own
            // error.
            alerter.error(e);
        }
    }

    private void doRefresh(VmwareDiscoveryItem item) throws Exception {
        // One timestamp serves the whole pass. Every object stored gets it as added or updated,
        // markInventoryItemsOperation receives it, and the item is stamped with it at the end.
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        // UPDATING is committed in its own transaction before connecting, so it stays visible for
        // the whole walk.
        gr.write(() -> {
            VmwareDiscoveryItem local = gr.reattach(item);
            local.getStateInfo().setStatus(StateInfo.STATUS.UPDATING);
            gr.save(local);
        });
        alerter.l7info("vmware.services.discovery.starting", item.getName(), item.getHost());
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, item)) {
            // The item is reattached inside the session so that the type, confirmed flag and tag
            // setting read below are the stored values.
            VmwareDiscoveryItem di = gr.reattach(item);
            boolean skipTags = isSkipTagDiscovery(di);
            AboutInfo about = si.getAboutInfo();
            // a version above the supported range waits for the user's confirmation
            if (new VirtualCenter().setVersion(about.getVersion()).setApiVersion(about.getApiVersion()).isUnsupported()
                    && !Boolean.TRUE.equals(di.getConfirmed())) {
                waitForConfirmation(di);
                // This return also skips the final block, so the item is neither set OK nor
                // stamped, and no tenant update, array scan or job inclusion runs.
                return;
            }
            // An ESX item gets no VirtualCenter record. The null travels down the walk: folders
            // above datacenters are not stored, datacenters link to the item directly, clusters
            // are not stored, and tags are skipped.
            VirtualCenter virtualCenter = di.getType() == VmwareDiscoveryItem.TYPE.ESX ? null : storeVirtualCenter(di, about, timestamp);
            // These are shared across all datacenters of the item: folders by MOR id, tags, and
            // the stored ids of hosts and VMs found in this pass.
            Map<String, Folder> folders = new HashMap<>();
            Map<String, Tag> tags = new HashMap<>();
            Set<Long> foundHosts = new HashSet<>();
            Set<Long> foundVms = new HashSet<>();
            walkFolder(si.getRootFolder(), null, virtualCenter, di, folders, tags, foundHosts, foundVms, skipTags, timestamp);
            if (!skipTags && virtualCenter != null) {
                UpdateDiscoveryContext tagContext = new UpdateDiscoveryContext(virtualCenter, di, folders, false);
                tagService.discoverTags(tagContext);
                // the tags attached to each VM found (a VM's tags are what tag-based job selection reads)
                Map<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> vmMap = new LinkedHashMap<>();
                // The VMs are loaded by id in one read transaction, and each is paired with a
                // managed object built from its MOR id on the same session.
                gr.read(() -> {
                    for (Long id : foundVms) {
                        VirtualMachine vm = gr.get(VirtualMachine.class, id);
                        vmMap.put(vm, VmwareUtils.createVm(vm.getMorId(), si));
                    }
                });
                tagService.discoverVmTags(vmMap, tagContext);
            }
            // Marking must follow the walk and tags, since those are what store and stamp the
            // objects found in this pass.
            Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(si, di, timestamp);
            filterRemoveListOperation.run(plannedForRemoval);
            removeNotFound(plannedForRemoval);
            if (virtualCenter != null) {
                // Protection-version alarms apply only to a vCenter item.
                checkAndDisplayUnSupportedVersionProtectionAlarms(di, virtualCenter);
            }
        }
        gr.write(() -> {
            VmwareDiscoveryItem local = gr.reattach(item);
            StateInfo stateInfo = local.getStateInfo();
            // A finished pass sets progress to 100 and clears any alert left by an earlier
            // failure.
            stateInfo.setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(100).setAlert(null);
            if (stateInfo.getChangeStatus().hasChanges()) {
                // a pending create or edit is done once the item was read with its new values
                stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                local.applyEditChanges();
            }
            local.setUpdated(timestamp);
            gr.save(local);
        });
        // The tenant update runs only after the item is committed as OK.
        changeStateForDIsInTenant(item, true, false, null);
        // the storage arrays map their volumes to the datastores read (a failure of one is only logged)
        for (StorageSnapshotDeviceServiceIntegration array : integrationLocatorService.getIntegrations(StorageSnapshotDeviceServiceIntegration.class).getIntegrations()) {
            try {
                array.scanMappingDevice(item);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        alerter.l7info("vmware.services.discovery.finished", item.getName());
        // the jobs follow the inventory: new VMs of their containers join them, gone ones are marked
        // (an ICT failure is only logged, the refresh stays done)
        try {
            ictService.runIctOnAllJobs(com.company.product.services.ict.call.RunIctOnAllJobsRequest.sync(
                    com.company.product.services.ict.IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, com.company.product.constants.CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Removes what is gone except what the filter spared, children before their parents as the item's removal does;
     * failures are only logged.
     */
    private void removeNotFound(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // Each type is removed in its own try, so a failing type does not stop its parents from
        // being tried. A type absent from the map passes null ids to gr.remove.
        for (VmwareConstants.TYPE type : List.of(VmwareConstants.TYPE.VM, VmwareConstants.TYPE.VMWARE_RESOURCE_POOL, VmwareConstants.TYPE.VMWARE_ESX,
                VmwareConstants.TYPE.VMWARE_DATASTORE, VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER, VmwareConstants.TYPE.VMWARE_NETWORK,
                VmwareConstants.TYPE.VMWARE_CLUSTER, VmwareConstants.TYPE.VMWARE_FOLDER, VmwareConstants.TYPE.VMWARE_DATACENTER, VmwareConstants.TYPE.VMWARE_TAG)) {
            try {
                gr.remove(InventoryTypeService.getTypeInfo(type).getClazz(), plannedForRemoval.get(type));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void waitForConfirmation(VmwareDiscoveryItem item) throws Exception {
        // waiting records whether confirmToProceed was already set before this pass. The alarm is
        // raised only on the first pass that meets the unsupported version; later passes set the
        // flag again without a new alarm until the user confirms.
        boolean[] waiting = {false};
        gr.write(() -> {
            VmwareDiscoveryItem local = gr.reattach(item);
            waiting[0] = Boolean.TRUE.equals(local.getConfirmToProceed());
            local.setConfirmToProceed(true);
            // Status goes back to NONE because this early return bypasses the block that would
            // otherwise clear UPDATING.
            local.getStateInfo().setStatus(StateInfo.STATUS.NONE);
            gr.save(local);
        });
        if (!waiting[0]) {
            alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new VmwareConfirmToProceedAlarm(gr.reattach(item), Lang.toKey("name.vmware.di")));
        }
    }

    private VirtualCenter storeVirtualCenter(VmwareDiscoveryItem di, AboutInfo about, DateTime timestamp) throws Exception {
        VirtualCenter[] result = new VirtualCenter[1];
        gr.write(() -> {
            // Each item has one VirtualCenter, found through the item; it is created with its
            // added timestamp only on the first pass.
            VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
            if (vc == null) {
                vc = new VirtualCenter().setDiscoveryItem(di).setAdded(timestamp);
            }
            // The name is always the item's host, and the instance UUID falls back to the host
            // when the server reports none.
            vc.setName(di.getHost()).setInstanceUuid(about.getInstanceUuid() == null ? di.getHost() : about.getInstanceUuid())
                    .setVersion(about.getVersion()).setApiVersion(about.getApiVersion()).setUpdated(timestamp);
            result[0] = gr.save(vc);
        });
        return result[0];
    }

    /**
     * Stores the folders above the datacenters and walks each datacenter.
     */
    private void walkFolder(com.vmware.vim25.mo.Folder rawFolder, Folder parent, VirtualCenter vc, VmwareDiscoveryItem di,
                            Map<String, Folder> folders, Map<String, Tag> tags, Set<Long> foundHosts, Set<Long> foundVms,
                            boolean skipTags, DateTime timestamp) throws Exception {
        if (rawFolder == null) {
            return;
        }
        // Only datacenters and folders are followed; other children of a folder are ignored.
        for (ManagedEntity child : rawFolder.getChildEntity()) {
            if (child instanceof com.vmware.vim25.mo.Datacenter rawDc) {
                refreshDatacenter(rawDc, parent, vc, di, folders, tags, foundHosts, foundVms, skipTags, timestamp);
            } else if (child instanceof com.vmware.vim25.mo.Folder childFolder && vc != null) {
                DiscoveryContext context = new UpdateDiscoveryContext(vc, di, folders, skipTags);
                Folder stored = folderService.store(context, parent, childFolder, VmwareConstants.FOLDER_TYPE.DATACENTER);
                // Keyed by MOR value, so later stores and tag discovery can find the stored folder
                // from its MOR id.
                folders.put(childFolder.getMOR().getValue(), stored);
                walkFolder(childFolder, stored, vc, di, folders, tags, foundHosts, foundVms, skipTags, timestamp);
            }
        }
    }

    private void refreshDatacenter(com.vmware.vim25.mo.Datacenter rawDc, Folder parentFolder, VirtualCenter vc, VmwareDiscoveryItem di,
                                   Map<String, Folder> folders, Map<String, Tag> tags, Set<Long> foundHosts, Set<Long> foundVms,
                                   boolean skipTags, DateTime timestamp) throws Exception {
        Datacenter[] dcHolder = new Datacenter[1];
        gr.write(() -> {
            String morId = rawDc.getMOR().getValue();
            Datacenter dc = null;
            // The same datacenter MOR id can occur under other items, so only candidates of this
            // item are kept; if several match, the last one wins.
            for (Datacenter candidate : gr.getMultipleByAttribute(Datacenter.class, null, "morId", morId)) {
                if (candidate.isSameDiscoveryItem(di)) {
                    dc = candidate;
                }
            }
            if (dc == null) {
                dc = new Datacenter().setMorId(morId).setAdded(timestamp);
                // A datacenter is linked to the item directly only when there is no VirtualCenter;
                // under a vCenter it is linked through the VirtualCenter.
                if (vc == null) {
                    dc.setDiscoveryItem(di);
                }
            }
            dc.setName(StringUtils.unescapeVmwareUrlChars(rawDc.getName())).setUuid(morId).setVirtualCenter(vc)
                    .setFolder(parentFolder == null ? null : gr.reattach(parentFolder)).setUpdated(timestamp);
            // The condition is set back to NORMAL on every pass that finds the datacenter.
            dc.setCondition(Hierarchical.CONDITION.NORMAL);
            dcHolder[0] = gr.save(dc);
        });
        Datacenter dc = dcHolder[0];
        // The per-type maps are new for each datacenter, while folders, tags, foundHosts and
        // foundVms are the shared ones from doRefresh.
        DiscoveryContext context = new UpdateDiscoveryContext(dc, vc, di, folders, new HashMap<String, Cluster>(),
                new HashMap<String, EsxHost>(), foundHosts, foundVms, new HashMap<String, ResourcePool>(), new HashMap<String, Network>(),
                new HashMap<String, Datastore>(), new HashMap<String, DatastoreCluster>(), tags, new HashMap<String, EsxMergeInfo>(),
                skipTags, timestamp);
        // Networks and datastores are stored first and compute before VMs, so the context maps
        // already hold them when hosts and VMs are stored with the same context.
        storeNetworks(rawDc.getNetworkFolder(), context);
        storeDatastores(rawDc.getDatastoreFolder(), null, context);
        storeCompute(rawDc.getHostFolder(), null, context);
        storeVms(rawDc.getVmFolder(), null, context, true);
    }

    private void storeNetworks(com.vmware.vim25.mo.Folder folder, DiscoveryContext context) throws Exception {
        if (folder == null) {
            return;
        }
        for (ManagedEntity child : folder.getChildEntity()) {
            if (child instanceof com.vmware.vim25.mo.Folder sub) {
                // Network subfolders are descended into but not stored.
                storeNetworks(sub, context);
            } else if (child instanceof com.vmware.vim25.mo.Network rawNet) {
                String type = rawNet.getMOR().getType();
                // The MOR type picks the network type: "DistributedVirtualPortgroup" gives
                // DISTRIBUTED_PORT_GROUP, "OpaqueNetwork" gives OPAQUE_NETWORK, and any other
                // type, such as "Network", gives NETWORK.
                Network.NETWORK_TYPE networkType = "DistributedVirtualPortgroup".equals(type) ? Network.NETWORK_TYPE.DISTRIBUTED_PORT_GROUP
                        : "OpaqueNetwork".equals(type) ? Network.NETWORK_TYPE.OPAQUE_NETWORK : Network.NETWORK_TYPE.NETWORK;
                gr.write(() -> {
                    Datacenter dc = gr.reattach(context.getDatacenter());
                    String morId = rawNet.getMOR().getValue();
                    // Lookup is by MOR id within this datacenter, so an existing record is updated
                    // in place and keeps its added timestamp.
                    Network net = gr.getSingleByAttribute(Network.class, null, "morId", morId, Network.COLUMN_DATACENTER, dc);
                    if (net == null) {
                        net = new Network().setMorId(morId).setUuid(morId).setDatacenter(dc).setAdded(context.getTimestamp());
                    }
                    net.setName(StringUtils.unescapeVmwareUrlChars(rawNet.getName())).setNetworkType(networkType)
                            .setUpdated(context.getTimestamp());
                    net.setCondition(Hierarchical.CONDITION.NORMAL);
                    context.getNetworks().put(morId, gr.save(net));
                });
            }
        }
    }

    private void storeDatastores(com.vmware.vim25.mo.Folder folder, DatastoreCluster pod, DiscoveryContext context) throws Exception {
        if (folder == null) {
            return;
        }
        for (ManagedEntity child : folder.getChildEntity()) {
            // pod is non-null only while walking a storage pod's children, which links the member
            // datastores to that cluster.
            if (child instanceof StoragePod rawPod) {
                DatastoreCluster[] stored = new DatastoreCluster[1];
                gr.write(() -> {
                    Datacenter dc = gr.reattach(context.getDatacenter());
                    String morId = rawPod.getMOR().getValue();
                    DatastoreCluster dsc = gr.getSingleByAttribute(DatastoreCluster.class, null, "morId", morId, "datacenter", dc);
                    if (dsc == null) {
                        dsc = new DatastoreCluster().setMorId(morId).setUuid(morId).setDatacenter(dc);
                        dsc.setAdded(context.getTimestamp());
                        // A new cluster starts at zero capacity until its members are summed
                        // below.
                        dsc.setCapacity(0L).setFreeSpace(0L);
                    }
                    // SDRS is stored as off on every pass.
                    dsc.setName(StringUtils.unescapeVmwareUrlChars(rawPod.getName())).setSdrsEnabled(false).setUpdated(context.getTimestamp());
                    dsc.setCondition(Hierarchical.CONDITION.NORMAL);
                    stored[0] = gr.save(dsc);
                    context.getDatastoreClusters().put(morId, stored[0]);
                });
                // The recursive call stores the pod's datastores into the context map, which the
                // sum below then reads.
                storeDatastores(rawPod, stored[0], context);
                long capacity = 0L;
                long free = 0L;
                // The sum covers this datacenter's datastores whose cluster id matches. For
                // example, members with capacity 500 and 300 and free space 100 and 50 give the
                // cluster 800 and 150.
                for (Datastore member : context.getDatastores().values()) {
                    if (member.getDatastoreCluster() != null && member.getDatastoreCluster().getId().equals(stored[0].getId())) {
                        capacity += member.getCapacity();
                        free += member.getFreeSpace();
                    }
                }
                // Copied into effectively final locals so the lambda can use them.
                long totalCapacity = capacity;
                long totalFree = free;
                gr.write(() -> {
                    DatastoreCluster local = gr.reattach(stored[0]);
                    local.setCapacity(totalCapacity).setFreeSpace(totalFree);
                    gr.save(local);
                });
            } else if (child instanceof com.vmware.vim25.mo.Folder sub) {
                storeDatastores(sub, pod, context);
            } else if (child instanceof com.vmware.vim25.mo.Datastore rawDs) {
                DatastoreSummary summary = rawDs.getSummary();
                // the device a VMFS datastore lies on (naa.<id>: the array volume's WWN/serial, which storage arrays map it by)
                HostScsiDiskPartition[] extents = rawDs.getInfo() instanceof VmfsDatastoreInfo vmfs && vmfs.getVmfs() != null ? vmfs.getVmfs().getExtent() : null;
                // Only the first extent is used, with a leading "naa." removed: "naa.abc123"
                // becomes "abc123", and a name without that prefix is kept as it is.
                String device = extents == null || extents.length == 0 ? null : extents[0].getDiskName().replaceFirst("^naa\\.", "");
                gr.write(() -> {
                    Datacenter dc = gr.reattach(context.getDatacenter());
                    String morId = rawDs.getMOR().getValue();
                    Datastore ds = gr.getSingleByAttribute(Datastore.class, null, "morId", morId, Datastore.DATACENTER_COLUMN, dc);
                    if (ds == null) {
                        ds = new Datastore().setMorId(morId).setUuid(morId).setDatacenter(dc);
                        ds.setAdded(context.getTimestamp());
                    }
                    ds.setName(StringUtils.unescapeVmwareUrlChars(rawDs.getName())).setType(summary.getType()).setUrl(summary.getUrl())
                            .setCapacity(summary.getCapacity()).setFreeSpace(summary.getFreeSpace())
                            .setDatastoreCluster(pod == null ? null : gr.reattach(pod)).setUpdated(context.getTimestamp());
                    ds.setStorageDeviceUuid(device);
                    // A datastore the summary reports as not accessible is stored as INACCESSIBLE
                    // rather than NORMAL.
                    ds.setCondition(summary.isAccessible() ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
                    context.getDatastores().put(morId, gr.save(ds));
                });
            }
        }
    }

    private void storeCompute(com.vmware.vim25.mo.Folder folder, Folder parentFolder, DiscoveryContext context) throws Exception {
        if (folder == null) {
            return;
        }
        for (ManagedEntity child : folder.getChildEntity()) {
            // a cluster belongs to a vCenter: an ESX item (no vCenter) records a cluster's hosts as standalone hosts
            if (child instanceof ClusterComputeResource rawCluster && context.getVirtualCenter() != null) {
                Cluster[] stored = new Cluster[1];
                gr.write(() -> {
                    Datacenter dc = gr.reattach(context.getDatacenter());
                    String morId = rawCluster.getMOR().getValue();
                    Cluster cluster = gr.getSingleByAttribute(Cluster.class, null, "morId", morId, Cluster.COLUMN_DATACENTER, dc);
                    if (cluster == null) {
                        cluster = new Cluster().setMorId(morId).setUuid(morId).setDatacenter(dc).setAdded(context.getTimestamp());
                    }
                    cluster.setName(StringUtils.unescapeVmwareUrlChars(rawCluster.getName()))
                            .setVirtualCenter(context.getVirtualCenter() == null ? dc.getVirtualCenter() : gr.reattach(context.getVirtualCenter()))
                            .setFolder(parentFolder == null ? null : gr.reattach(parentFolder))
                            .setHwVersion(VmwareUtils.getMaxVmHardwareVersion(rawCluster.getEnvironmentBrowser()))
                            .setUpdated(context.getTimestamp());
                    cluster.setCondition(Hierarchical.CONDITION.NORMAL);
                    stored[0] = gr.save(cluster);
                    context.getClusters().put(morId, stored[0]);
                });
                // Hosts are stored only after the cluster is saved, so they can be linked to it.
                for (HostSystem rawHost : rawCluster.getHosts()) {
                    esxHostService.store(context, stored[0], parentFolder, rawHost);
                }
                // The cluster's root pool has no parent pool, so it is the pool linked to the
                // cluster.
                storeResourcePools(rawCluster.getResourcePool(), null, stored[0], null, context);
            } else if (child instanceof ComputeResource rawCompute) {
                // A standalone host: the compute resource holds the one host and its root pool.
                EsxHost host = null;
                // If the resource holds several hosts, host ends as the last one stored, and that
                // host gets the root pool.
                for (HostSystem rawHost : rawCompute.getHosts()) {
                    host = esxHostService.store(context, null, parentFolder, rawHost);
                }
                storeResourcePools(rawCompute.getResourcePool(), null, null, host, context);
            } else if (child instanceof HostSystem rawHost) {
                // A host met directly in a folder is stored standalone, with no resource pools.
                esxHostService.store(context, null, parentFolder, rawHost);
            } else if (child instanceof com.vmware.vim25.mo.Folder sub) {
                // Host folders are stored with type HOST and walked with the stored folder as
                // parent.
                Folder stored = folderService.store(context, parentFolder, sub, VmwareConstants.FOLDER_TYPE.HOST);
                context.getFolders().put(sub.getMOR().getValue(), stored);
                storeCompute(sub, stored, context);
            }
        }
    }

    private void storeResourcePools(com.vmware.vim25.mo.ResourcePool rawPool, ResourcePool parent, Cluster cluster, EsxHost host,
                                    DiscoveryContext context) throws Exception {
        if (rawPool == null) {
            return;
        }
        ResourcePool[] stored = new ResourcePool[1];
        gr.write(() -> {
            Datacenter dc = gr.reattach(context.getDatacenter());
            String morId = rawPool.getMOR().getValue();
            ResourcePool pool = gr.getSingleByAttribute(ResourcePool.class, null, "morId", morId, "datacenter", dc);
            if (pool == null) {
                pool = new ResourcePool().setMorId(morId).setUuid(morId).setDatacenter(dc).setAdded(context.getTimestamp());
            }
            // A MOR of type "VirtualApp" marks the pool as a vApp.
            pool.setName(StringUtils.unescapeVmwareUrlChars(rawPool.getName())).setVapp("VirtualApp".equals(rawPool.getMOR().getType()))
                    .setResourcePool(parent == null ? null : gr.reattach(parent))
                    .setCluster(parent == null && cluster != null ? gr.reattach(cluster) : null)
                    .setEsxHost(parent == null && host != null ? gr.reattach(host) : null)
                    .setUpdated(context.getTimestamp());
            pool.setCondition(Hierarchical.CONDITION.NORMAL);
            stored[0] = gr.save(pool);
            context.getResourcePools().put(morId, stored[0]);
        });
        // Children are stored depth-first after their parent is saved, so each child can reattach
        // the saved parent.
        for (com.vmware.vim25.mo.ResourcePool child : rawPool.getResourcePools()) {
            storeResourcePools(child, stored[0], cluster, host, context);
        }
    }

    private void storeVms(com.vmware.vim25.mo.Folder folder, Folder parentFolder, DiscoveryContext context, boolean root) throws Exception {
        if (folder == null) {
            return;
        }
        // Unlike network and datastore folders, each VM folder is stored, including the
        // datacenter's top VM folder, and its MOR id is added to the shared folder map.
        Folder stored = folderService.store(context, parentFolder, folder, VmwareConstants.FOLDER_TYPE.VM);
        context.getFolders().put(folder.getMOR().getValue(), stored);
        for (ManagedEntity child : folder.getChildEntity()) {
            if (child instanceof com.vmware.vim25.mo.VirtualMachine rawVm) {
                try {
                    // A VM that fails to store is logged and skipped, and the walk goes on with
                    // its siblings.
                    virtualMachineService.discover(new DiscoveryRequest(rawVm, context));
                } catch (Exception e) {
                    alerter.error(e);
                }
            } else if (child instanceof com.vmware.vim25.mo.Folder sub) {
                storeVms(sub, stored, context, false);
            }
        }
    }
}
