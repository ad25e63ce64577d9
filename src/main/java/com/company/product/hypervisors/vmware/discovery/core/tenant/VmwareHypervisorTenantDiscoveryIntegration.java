package com.company.product.hypervisors.vmware.discovery.core.tenant;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.dto.DeletedAssignedItem;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.dto.TreeNodeDto;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.integration.AbstractHypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * VMware's part in multitenancy: copies the VMware inventory assigned to a tenant (the hosts and
 * clusters view: discovery item, virtual center, datacenter, folder, cluster, host, resource pool,
 * virtual machine) into the tenant, keeps the copies in step with the master and removes them when
 * unassigned. A tenant copy points at its master item through masterTenantVid; its relations point at
 * the tenant copies of the master's relations.
 */
@Service
public class VmwareHypervisorTenantDiscoveryIntegration extends AbstractHypervisorTenantDiscoveryIntegration {

    /**
     * The classes that are nodes of the hosts and clusters tree below the discovery item, leaves
     * first: the order in which unassigned copies are removed.
     */
    private static final List<Class<? extends Identifiable>> TREE_CLASSES = List.of(VirtualMachine.class,
            ResourcePool.class, EsxHost.class, Cluster.class, Folder.class, Datacenter.class, VirtualCenter.class);

    /**
     * The tree classes whose unassigned copies cleanTenantInventoryData removes; datacenters and
     * virtual centers (which also hold the copied datastores and networks) go with their discovery item.
     */
    private static final List<Class<? extends Identifiable>> CLEANED_CLASSES = TREE_CLASSES.subList(0, 5);

    @Autowired
    @Qualifier("VmwareVirtualMachineService")
    private VirtualMachineService virtualMachineService;

    @Autowired
    private HypervisorDiscoveryService discoveryService;

    @Override
    protected Class getDiscoverItemClass() {
        return VmwareDiscoveryItem.class;
    }

    @Override
    protected Class getVirtualMachineClass() {
        return VirtualMachine.class;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }

    @Override
    protected ApiConstants.INVENTORY_VIEW_TYPE getViewType() {
        return ApiConstants.INVENTORY_VIEW_TYPE.VMWARE_HOSTS_CLUSTERS;
    }

    // ---------------------------------------------------------------- assigning

    /**
     * Saves the tenant copy of one tree node (updating an existing copy or saving the clone),
     * relinked to the tenant copies of the master's relations. The node then holds the saved copy,
     * so its children can reach it. A machine also gets its disks and NICs.
     */
    @Override
    protected void processingNode(TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid) throws Exception {
        String masterVid = ((CanAssignToTenant) node.getNode()).getMasterTenantVid();
        Identifiable saved = saveLocal(masterVid, node.getNode(), tenantUuid);
        node.setNode(saved);
        if (saved instanceof VirtualMachine vm) {
            scanForVm(vm, tenantUuid);
        }
    }

    /**
     * Removes the tenant copy of the master item vid, with the copies inside it, unless it (or
     * something inside it) is still used by the tenant's jobs, monitoring or agents. A discovery
     * item goes through the discovery service.
     */
    @Override
    protected void deleteNode(String vid, String tenantUuid) throws Exception {
        Class clazz = InventoryTypeService.getTypeInfoFromVid(vid).getClazz();
        if (VmwareDiscoveryItem.class.equals(clazz)) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VmwareDiscoveryItem di = gr.getSingleByAttribute(VmwareDiscoveryItem.class, null, COLUMN_MASTER_TENANT_VID, vid);
                    if (di != null) {
                        removeDependentItemsInside(di);
                        discoveryService.remove(new RemoveDiscoveryItemRequest(di, false, false));
                    }
                    return null;
                }
            }.runAsSystem(tenantUuid);
            return;
        }
        deleteItem(vid, tenantUuid, clazz, this::deleteAssigned);
    }

    /**
     * Removes the copies of tree items that are no longer in the new trees of the discovery items
     * being assigned. Items of other discovery items, and the tenant's own items, are left alone.
     */
    @Override
    protected void cleanTenantInventoryData(List<TreeNodeDto> trees, String tenantUuid) throws Exception {
        Set<String> rootVids = new HashSet<>();
        Set<String> vids = new HashSet<>();
        for (TreeNodeDto tree : trees) {
            rootVids.add(tree.getVid());
            collectVids(tree, vids);
        }
        if (rootVids.isEmpty()) {
            return;
        }
        for (Class<? extends Identifiable> clazz : CLEANED_CLASSES) {
            List<Identifiable> removes = new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() {
                            return (T) unassignedCopies(clazz, rootVids, vids);
                        }
                    });
                }
            }.runAsSystem(tenantUuid);
            for (Identifiable item : removes) {
                deleteItem(((CanAssignToTenant) item).getMasterTenantVid(), tenantUuid, clazz, this::deleteAssigned);
            }
        }
    }

    /**
     * The tenant's copies of clazz that belong to one of the discovery items rootVids (master vids)
     * but whose master vid is not among vids.
     */
    private List<Identifiable> unassignedCopies(Class<? extends Identifiable> clazz, Set<String> rootVids, Set<String> vids) {
                    Filter filter = Filter.create(new FilterCriterion[]{FilterCriterion.create(COLUMN_MASTER_TENANT_VID, FilterCriterion.TYPE.NOT_NULL)});
                    List<Identifiable> list = gr.getList(clazz, filter).getList();
                    List<Identifiable> result = new ArrayList<>();
                    for (Identifiable item : list) {
                        DiscoveryItem di = ((DiscoveryItemAware<?>) item).getDiscoveryItem();
                        if (di instanceof CanAssignToTenant localDi && rootVids.contains(localDi.getMasterTenantVid())
                                && !vids.contains(((CanAssignToTenant) item).getMasterTenantVid())) {
                            result.add(item);
                        }
                    }
                    return result;
    }

    // ---------------------------------------------------------------- machines

    /**
     * Brings the tenant machine's disks and NICs in line with the master machine's: existing ones
     * updated, new ones added (their datastore and network copied into the tenant when missing),
     * gone ones dropped.
     */
    @Override
    protected void scanForVm(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine, String tenantUuid) throws Exception {
        VirtualMachine localVm = (VirtualMachine) virtualMachine;
        String masterVid = localVm.getMasterTenantVid();
        Map<VirtualDisk, String> masterDisks = new LinkedHashMap<>();
        Map<VirtualNic, String> masterNics = new LinkedHashMap<>();
        gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine master = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(masterVid));
                if (master != null) {
                    for (VirtualDisk disk : master.getVirtualDisks()) {
                        masterDisks.put(disk, disk.getDatastore() != null ? InventoryTypeService.toVid(gr.reattach(disk.getDatastore())) : null);
                    }
                    for (VirtualNic nic : master.getVirtualNics()) {
                        masterNics.put(nic, nic.getNetwork() != null ? InventoryTypeService.toVid(gr.reattach(nic.getNetwork())) : null);
                    }
                }
                return null;
            }
        });
        Map<String, Identifiable> datastores = new LinkedHashMap<>();
        for (String datastoreVid : new HashSet<>(masterDisks.values())) {
            if (datastoreVid != null) {
                datastores.put(datastoreVid, ensureLocal(datastoreVid, tenantUuid));
            }
        }
        Map<String, Identifiable> networks = new LinkedHashMap<>();
        for (String networkVid : new HashSet<>(masterNics.values())) {
            if (networkVid != null) {
                networks.put(networkVid, ensureLocal(networkVid, tenantUuid));
            }
        }
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        return (T) syncDevices(localVm.getId(), masterDisks, datastores, masterNics, networks);
                    }
                });
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Makes the tenant machine's disks and NICs those of the master (see scanForVm) and saves it.
     */
    private VirtualMachine syncDevices(Long localVmId, Map<VirtualDisk, String> masterDisks, Map<String, Identifiable> datastores,
                              Map<VirtualNic, String> masterNics, Map<String, Identifiable> networks) {
        VirtualMachine vm = gr.get(VirtualMachine.class, localVmId);
        List<String> diskVids = new ArrayList<>();
        for (Map.Entry<VirtualDisk, String> entry : masterDisks.entrySet()) {
            String diskVid = InventoryTypeService.toVid(entry.getKey());
            diskVids.add(diskVid);
            VirtualDisk disk = findOldOne(vm.getVirtualDisks(), diskVid).orElse(null);
            if (disk == null) {
                disk = (VirtualDisk) entry.getKey().cloneInstance(diskVid);
                vm.getVirtualDisks().add(disk);
            } else {
                disk.updateItem(entry.getKey());
            }
            disk.setInstalledInVm(vm).setDatastore((Datastore) datastores.get(entry.getValue()));
        }
        vm.getVirtualDisks().removeAll(findRemoves(vm.getVirtualDisks(), diskVids));
        List<String> nicVids = new ArrayList<>();
        for (Map.Entry<VirtualNic, String> entry : masterNics.entrySet()) {
            String nicVid = InventoryTypeService.toVid(entry.getKey());
            nicVids.add(nicVid);
            VirtualNic nic = findOldOne(vm.getVirtualNics(), nicVid).orElse(null);
            if (nic == null) {
                nic = (VirtualNic) entry.getKey().cloneInstance(nicVid);
                vm.getVirtualNics().add(nic);
            } else {
                nic.updateItem(entry.getKey());
            }
            nic.setInstalledInVm(vm).setNetwork((Network) networks.get(entry.getValue()));
        }
        vm.getVirtualNics().removeAll(findRemoves(vm.getVirtualNics(), nicVids));
        return gr.save(vm);
    }

    /**
     * Refreshes the tenant machine from its master machine (values and relations) and returns the
     * saved copy. Fails when the master machine is gone.
     */
    @Override
    protected com.company.product.services.hypervisor.interfaces.VirtualMachine updateVm(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine, String tenantUuid) throws Exception {
        String masterVid = ((VirtualMachine) virtualMachine).getMasterTenantVid();
        VirtualMachine master = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(masterVid));
            }
        });
        if (master == null) {
            throw new HypervisorTenantDiscoveryIntegrationException(Lang.get("services.mt.no.data.error", VirtualMachine.class.getSimpleName(), InventoryTypeService.toVid(virtualMachine), masterVid));
        }
        return (VirtualMachine) saveLocal(masterVid, master.cloneInstance(masterVid), tenantUuid);
    }

    /**
     * Removes the master's machine (the tenant's machine it mirrored is gone).
     */
    @Override
    protected void deleteVmMaster(com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        try {
            virtualMachineService.remove((VirtualMachine) vm);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A machine the tenant found on its assigned resources (e.g. a replica) gets its item in the
     * master tenant: a copy of the tenant machine with its disks and NICs, linked to the master items
     * the tenant's host, cluster, resource pool, datastores and networks mirror. The tenant machine,
     * disks and NICs then point at the new master items; returns the saved tenant machine.
     */
    @Override
    public <T> T createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws Exception {
        String tenantUuid = request.getTenantUuid();
        Map<String, Object> relations = new LinkedHashMap<>();
        Map<VirtualDisk, String> disks = new LinkedHashMap<>();
        Map<VirtualNic, String> nics = new LinkedHashMap<>();
        VirtualMachine local = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        VirtualMachine vm = gr.get(VirtualMachine.class, request.getVmLocalId());
                        if (vm != null) {
                            relations.putAll(relationsOf(vm, VmwareHypervisorTenantDiscoveryIntegration.this::masterVidOf));
                            vm.getVirtualDisks().forEach(d -> disks.put(d, d.getDatastore() != null ? masterVidOf(d.getDatastore()) : null));
                            vm.getVirtualNics().forEach(n -> nics.put(n, n.getNetwork() != null ? masterVidOf(n.getNetwork()) : null));
                        }
                        return (T) vm;
                    }
                });
            }
        }.runAsSystem(tenantUuid);
        if (local == null) {
            throw new HypervisorTenantDiscoveryIntegrationException(Lang.get("services.mt.no.data.error", VirtualMachine.class.getSimpleName(), request.getVmLocalId(), tenantUuid));
        }
        List<String> masterVids = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        return (T) createMasterVm(local, relations, disks, nics, request);
                    }
                });
            }
        }.runAsMasterSystem();
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        return (T) linkToMaster(request.getVmLocalId(), masterVids);
                    }
                });
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Saves the master copy of a tenant machine; returns the vids of the master machine, then of
     * its disks and NICs in order.
     */
    private List<String> createMasterVm(VirtualMachine local, Map<String, Object> relations, Map<VirtualDisk, String> disks,
                                        Map<VirtualNic, String> nics, CreateVirtualMachineForMasterRequest request) {
        Map<String, Object> masterRelations = new LinkedHashMap<>();
        relations.forEach((name, vid) -> masterRelations.put(name, vid instanceof String v ? masterItem(v) : null));
        VirtualMachine master = local.cloneInstance(null);
        if (request.isReplica() || request.isRealtimeReplica()) {
            master.setIsReplica(true);
        }
        applyRelations(master, masterRelations);
        disks.forEach((disk, datastoreVid) -> master.getVirtualDisks().add(((VirtualDisk) disk.cloneInstance(null))
                .setInstalledInVm(master).setDatastore(datastoreVid != null ? (Datastore) masterItem(datastoreVid) : null)));
        nics.forEach((nic, networkVid) -> master.getVirtualNics().add(((VirtualNic) nic.cloneInstance(null))
                .setInstalledInVm(master).setNetwork(networkVid != null ? (Network) masterItem(networkVid) : null)));
        VirtualMachine saved = gr.saveAndFlush(master);
        List<String> vids = new ArrayList<>();
        vids.add(InventoryTypeService.toVid(saved));
        saved.getVirtualDisks().forEach(d -> vids.add(InventoryTypeService.toVid(d)));
        saved.getVirtualNics().forEach(n -> vids.add(InventoryTypeService.toVid(n)));
        return vids;
    }

    /**
     * Points the tenant machine, its disks and NICs at their new master items.
     */
    private VirtualMachine linkToMaster(Long localVmId, List<String> masterVids) {
        VirtualMachine vm = gr.get(VirtualMachine.class, localVmId);
        vm.setMasterTenantVid(masterVids.get(0));
        int i = 1;
        for (VirtualDisk disk : vm.getVirtualDisks()) {
            disk.setMasterTenantVid(i < masterVids.size() ? masterVids.get(i++) : null);
        }
        for (VirtualNic nic : vm.getVirtualNics()) {
            nic.setMasterTenantVid(i < masterVids.size() ? masterVids.get(i++) : null);
        }
        return gr.save(vm);
    }

    /**
     * The master tenant's item with this vid (null when gone).
     */
    private Identifiable masterItem(String vid) {
        return (Identifiable) gr.get(InventoryTypeService.getTypeInfoFromVid(vid).getClazz(), InventoryTypeService.getIdFromVid(vid));
    }

    // ---------------------------------------------------------------- refreshing the stored nodes

    /**
     * Refreshes the stored node of a master container from the container's current children. A
     * container gone from the master leaves the node as it is.
     */
    @Override
    protected void calculateUpdatingNode(Object item, Map node, Set<String> ancestorExcludeVids) throws HypervisorTenantDiscoveryIntegrationException {
        if (item == null) {
            return;
        }
        if (!isTreeItem(item)) {
            throwClassTypeNotSupported(item, "services.mt.refresh.inventory.clazz.not.supported");
        }
        processRefreshing(children((Identifiable) item), node, ancestorExcludeVids);
    }

    /**
     * Adds the node of a master item, with the nodes of everything below it, to children.
     */
    @Override
    protected void addNodeTo(Identifiable item, List children) throws HypervisorTenantDiscoveryIntegrationException {
        if (!isTreeItem(item)) {
            throwClassTypeNotSupported(item, "services.mt.refresh.inventory.clazz.not.supported");
        }
        children.add(createNode(InventoryTypeService.toVid(item), item instanceof VirtualMachine ? null : children(item)));
    }

    /**
     * The "refreshed" event of the tenant's discovery item; time is the seconds spent (none: 0).
     */
    @Override
    protected AbstractEvent createEvent(DiscoveryItem item, Integer time) {
        DiscoveryItemEventInfo info = new DiscoveryItemEventInfo()
                .setItemType(Lang.toKey("name.vmware.di"))
                .setTitle(Lang.toKey("name.vmware.di"))
                .setName(item != null ? item.getName() : null);
        return new DiscoveryItemUpdatedEvent(info, time != null ? time : 0, item, false);
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isTreeItem(Object item) {
        return item instanceof VmwareDiscoveryItem || item instanceof Datastore || item instanceof DatastoreCluster
                || item instanceof Network || TREE_CLASSES.stream().anyMatch(c -> c.isInstance(item));
    }

    private static void collectVids(TreeNodeDto tree, Set<String> vids) {
        vids.add(tree.getVid());
        if (tree.getChildren() != null) {
            tree.getChildren().forEach(child -> collectVids(child, vids));
        }
    }

    /**
     * The items directly below item in the hosts and clusters view (their parent is item), read in
     * the current tenant. Host folders only; VM, datastore and network folders belong to other views.
     * A datastore cluster holds its datastores; datastores and networks are leaves.
     */
    private List<Identifiable> children(Identifiable item) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Identifiable parent = gr.reattach(item);
                    List<Identifiable> candidates = new ArrayList<>();
                    if (parent instanceof VmwareDiscoveryItem) {
                        candidates.addAll(gr.getMultipleByAttribute(VirtualCenter.class, null, "discoveryItem", parent));
                        candidates.addAll(gr.getMultipleByAttribute(Datacenter.class, null, "discoveryItem", parent));
                    } else if (parent instanceof VirtualCenter) {
                        for (Class<? extends Identifiable> clazz : List.of(Datacenter.class, Folder.class, EsxHost.class, VirtualMachine.class)) {
                            candidates.addAll(gr.getMultipleByAttribute(clazz, null, "virtualCenter", parent));
                        }
                    } else if (parent instanceof Datacenter) {
                        for (Class<? extends Identifiable> clazz : List.of(Folder.class, Cluster.class, EsxHost.class, ResourcePool.class, VirtualMachine.class)) {
                            candidates.addAll(gr.getMultipleByAttribute(clazz, null, "datacenter", parent));
                        }
                    } else if (parent instanceof Folder) {
                        for (Class<? extends Identifiable> clazz : List.of(Folder.class, Datacenter.class, Cluster.class, EsxHost.class, VirtualMachine.class)) {
                            candidates.addAll(gr.getMultipleByAttribute(clazz, null, "folder", parent));
                        }
                    } else if (parent instanceof Cluster) {
                        for (Class<? extends Identifiable> clazz : List.of(EsxHost.class, ResourcePool.class, VirtualMachine.class)) {
                            candidates.addAll(gr.getMultipleByAttribute(clazz, null, "cluster", parent));
                        }
                    } else if (parent instanceof EsxHost) {
                        candidates.addAll(gr.getMultipleByAttribute(ResourcePool.class, null, "esxHost", parent));
                        candidates.addAll(gr.getMultipleByAttribute(VirtualMachine.class, null, "host", parent));
                    } else if (parent instanceof DatastoreCluster) {
                        candidates.addAll(gr.getMultipleByAttribute(Datastore.class, null, "datastoreCluster", parent));
                    } else if (parent instanceof ResourcePool) {
                        candidates.addAll(gr.getMultipleByAttribute(ResourcePool.class, null, "resourcePool", parent));
                        candidates.addAll(gr.getMultipleByAttribute(VirtualMachine.class, null, "resourcePool", parent));
                    }
                    List<Identifiable> result = new ArrayList<>();
                    for (Identifiable candidate : candidates) {
                        if (candidate instanceof Folder folder && folder.getType() != null
                                && folder.getType() != VmwareConstants.FOLDER_TYPE.HOST && folder.getType() != VmwareConstants.FOLDER_TYPE.DATACENTER) {
                            continue;
                        }
                        if (sameItem(((Hierarchical) candidate).getParent(), parent) && !result.contains(candidate)) {
                            result.add(candidate);
                        }
                    }
                    return (T) result;
                }
            });
        } catch (Exception e) {
            throw new HypervisorTenantDiscoveryIntegrationException(e);
        }
    }

    /**
     * What a tenant copy holds and must lose before it can be removed: its children in the tree,
     * and for a datacenter also its datastores, datastore clusters and networks.
     */
    private List<Identifiable> contents(Identifiable item) throws Exception {
        List<Identifiable> contents = new ArrayList<>(children(item));
        if (item instanceof Datacenter) {
            contents.addAll(gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    List<Identifiable> list = new ArrayList<>();
                    list.addAll(gr.getMultipleByAttribute(Datastore.class, null, "datacenter", item, "datastoreCluster", null));
                    list.addAll(gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter", item));
                    list.addAll(gr.getMultipleByAttribute(Network.class, null, "datacenter", item));
                    return (T) list;
                }
            }));
        }
        return contents;
    }

    /**
     * Whether disks or NICs of the tenant's machines still use this datastore or network.
     */
    private boolean isReferencedByDevices(Identifiable item) throws Exception {
        if (!(item instanceof Datastore) && !(item instanceof Network)) {
            return false;
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                List<?> users = item instanceof Datastore
                        ? gr.getMultipleByAttribute(VirtualDisk.class, null, "datastore", item)
                        : gr.getMultipleByAttribute(VirtualNic.class, null, "network", item);
                return (T) Boolean.valueOf(!users.isEmpty());
            }
        });
    }

    private static boolean sameItem(Object a, Identifiable b) {
        return a instanceof Identifiable ia && Objects.equals(ia.getId(), b.getId())
                && Hibernate.getClass(a).equals(Hibernate.getClass(b));
    }

    /**
     * Deletes one tenant copy (function for deleteItem/deleteList): first the copies inside it,
     * then itself when it is free. Returns null when removed, else the item kept.
     */
    private Identifiable deleteAssigned(DeletedAssignedItem deleted) {
        Identifiable item = deleted.getItem();
        try {
            if (isReferencedByDevices(item)) {
                logChildItemDeletedFailed((CanAssignToTenant) item, deleted.getRemovingParent(), deleted.getTenantUuid());
                return item;
            }
            if (!(item instanceof VirtualMachine)) {
                List<Identifiable> kept = deleteList(contents(item), (CanAssignToTenant) item, deleted.getTenantUuid(), this::deleteAssigned);
                if (!kept.isEmpty()) {
                    logChildItemDeletedFailed((CanAssignToTenant) kept.get(0), (CanAssignToTenant) item, deleted.getTenantUuid());
                    return item;
                }
            }
            boolean ready = item instanceof Network
                    ? isNetworkReadyForDeleting(item, deleted.getRemovingParent(), deleted.getTenantUuid())
                    : isVidReadyForDeleting(item, deleted.getRemovingParent(), deleted.getTenantUuid());
            if (!ready) {
                return item;
            }
            return removeLocalItem(item, deleted.getRemovingParent(), deleted.getTenantUuid());
        } catch (Throwable t) {
            alerter.error(t);
            return item;
        }
    }

    /**
     * The tenant copy of the master item masterVid, created from the master (with its own
     * relations) when the tenant has none yet. Used for what a copied item cannot be saved without.
     */
    private Identifiable ensureLocal(String masterVid, String tenantUuid) throws Exception {
        Class clazz = InventoryTypeService.getTypeInfoFromVid(masterVid).getClazz();
        Identifiable local = getItem(masterVid, clazz, tenantUuid);
        if (local != null) {
            return local;
        }
        Identifiable master = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) gr.get(clazz, InventoryTypeService.getIdFromVid(masterVid));
            }
        });
        return master == null ? null : saveLocal(masterVid, ((CanAssignToTenant) master).cloneInstance(masterVid), tenantUuid);
    }

    /**
     * Saves the tenant copy of master item masterVid: the existing copy updated from clone, or the
     * clone itself, with every relation set to the tenant copy of the master's relation. A relation
     * the copy cannot be saved without (discovery item, virtual center, datacenter, datastore of a
     * disk) is copied into the tenant when missing; any other relation without a tenant copy is left
     * empty (it was not assigned).
     */
    private Identifiable saveLocal(String masterVid, Identifiable clone, String tenantUuid) throws Exception {
        Class clazz = InventoryTypeService.getTypeInfoFromVid(masterVid).getClazz();
        Map<String, Object> masterRelations = readRelations(clazz, masterVid);
        Map<String, Object> localRelations = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : masterRelations.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List<?> vids) {
                List<Identifiable> locals = new ArrayList<>();
                for (Object vid : vids) {
                    Identifiable local = getItem((String) vid, InventoryTypeService.getTypeInfoFromVid((String) vid).getClazz(), tenantUuid);
                    if (local != null) {
                        locals.add(local);
                    }
                }
                localRelations.put(entry.getKey(), locals);
            } else if (value != null) {
                String vid = (String) value;
                boolean required = List.of("discoveryItem", "virtualCenter", "datacenter").contains(entry.getKey());
                localRelations.put(entry.getKey(), required ? ensureLocal(vid, tenantUuid)
                        : getItem(vid, InventoryTypeService.getTypeInfoFromVid(vid).getClazz(), tenantUuid));
            }
        }
        return new RunAsClosure() {
            @Override
            public <T> T execute() {
                Object existing = gr.getSingleByAttribute(clazz, null, COLUMN_MASTER_TENANT_VID, masterVid);
                Identifiable item = existing != null ? ((CanAssignToTenant) existing).updateItem(clone) : clone;
                applyRelations(item, localRelations);
                return (T) gr.save(item);
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * The master vids of the master item's relations, by relation name (a list of vids for the
     * host's datastores and networks).
     */
    private Map<String, Object> readRelations(Class clazz, String masterVid) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) relationsOf(gr.get(clazz, InventoryTypeService.getIdFromVid(masterVid)), VmwareHypervisorTenantDiscoveryIntegration.this::vid);
            }
        });
    }

    /**
     * The relations of item by relation name, each given as key(relation) (null when unset).
     */
    private Map<String, Object> relationsOf(Object item, Function<Object, String> key) {
        Function<Object, String> k = relation -> relation != null ? key.apply(relation) : null;
        Map<String, Object> relations = new LinkedHashMap<>();
        if (item instanceof VirtualCenter vc) {
            relations.put("discoveryItem", k.apply(vc.getDiscoveryItem()));
        } else if (item instanceof Datacenter dc) {
            relations.put("discoveryItem", k.apply(dc.getDiscoveryItem()));
            relations.put("virtualCenter", k.apply(dc.getVirtualCenter()));
            relations.put("folder", k.apply(dc.getFolder()));
        } else if (item instanceof Folder folder) {
            relations.put("virtualCenter", k.apply(folder.getVirtualCenter()));
            relations.put("datacenter", k.apply(folder.getDatacenter()));
            relations.put("folder", k.apply(folder.getFolder()));
        } else if (item instanceof Cluster cluster) {
            relations.put("virtualCenter", k.apply(cluster.getVirtualCenter()));
            relations.put("datacenter", k.apply(cluster.getDatacenter()));
            relations.put("folder", k.apply(cluster.getFolder()));
        } else if (item instanceof EsxHost host) {
            relations.put("virtualCenter", k.apply(host.getVirtualCenter()));
            relations.put("datacenter", k.apply(host.getDatacenter()));
            relations.put("cluster", k.apply(host.getCluster()));
            relations.put("folder", k.apply(host.getFolder()));
            relations.put("datastores", keys(host.getDatastores(), key));
            relations.put("networks", keys(host.getNetworks(), key));
        } else if (item instanceof ResourcePool pool) {
            relations.put("datacenter", k.apply(pool.getDatacenter()));
            relations.put("cluster", k.apply(pool.getCluster()));
            relations.put("esxHost", k.apply(pool.getEsxHost()));
            relations.put("resourcePool", k.apply(pool.getResourcePool()));
        } else if (item instanceof VirtualMachine vm) {
            relations.put("virtualCenter", k.apply(vm.getVirtualCenter()));
            relations.put("datacenter", k.apply(vm.getDatacenter()));
            relations.put("host", k.apply(vm.getHost()));
            relations.put("cluster", k.apply(vm.getCluster()));
            relations.put("resourcePool", k.apply(vm.getResourcePool()));
            relations.put("folder", k.apply(vm.getFolder()));
            relations.put("configLocation", k.apply(vm.getConfigLocation()));
        } else if (item instanceof Datastore datastore) {
            relations.put("datacenter", k.apply(datastore.getDatacenter()));
            relations.put("datastoreCluster", k.apply(datastore.getDatastoreCluster()));
        } else if (item instanceof DatastoreCluster datastoreCluster) {
            relations.put("datacenter", k.apply(datastoreCluster.getDatacenter()));
        } else if (item instanceof Network network) {
            relations.put("datacenter", k.apply(network.getDatacenter()));
        }
        return relations;
    }

    /**
     * The master tenant's vid of a tenant item (null for the tenant's own items).
     */
    private String masterVidOf(Object relation) {
        Object local = gr.reattach(relation);
        return local instanceof CanAssignToTenant assigned ? assigned.getMasterTenantVid() : null;
    }

    private String vid(Object relation) {
        return InventoryTypeService.toVid(gr.reattach(relation));
    }

    private static List<String> keys(List<?> relations, Function<Object, String> key) {
        if (CollectionUtils.isNullOrEmpty(relations)) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        relations.forEach(r -> result.add(key.apply(r)));
        return result;
    }

    /**
     * Sets the tenant copy's relations to the tenant items found for the master's (null when the
     * master has none or the tenant has no copy).
     */
    @SuppressWarnings("unchecked")
    private static void applyRelations(Identifiable item, Map<String, Object> r) {
        if (item instanceof VirtualCenter vc) {
            vc.setDiscoveryItem((VmwareDiscoveryItem) r.get("discoveryItem"));
        } else if (item instanceof Datacenter dc) {
            dc.setDiscoveryItem((VmwareDiscoveryItem) r.get("discoveryItem"));
            dc.setVirtualCenter((VirtualCenter) r.get("virtualCenter"));
            dc.setFolder((Folder) r.get("folder"));
        } else if (item instanceof Folder folder) {
            folder.setVirtualCenter((VirtualCenter) r.get("virtualCenter"));
            folder.setDatacenter((Datacenter) r.get("datacenter"));
            folder.setFolder((Folder) r.get("folder"));
        } else if (item instanceof Cluster cluster) {
            cluster.setVirtualCenter((VirtualCenter) r.get("virtualCenter"));
            cluster.setDatacenter((Datacenter) r.get("datacenter"));
            cluster.setFolder((Folder) r.get("folder"));
        } else if (item instanceof EsxHost host) {
            host.setVirtualCenter((VirtualCenter) r.get("virtualCenter"));
            host.setDatacenter((Datacenter) r.get("datacenter"));
            host.setCluster((Cluster) r.get("cluster"));
            host.setFolder((Folder) r.get("folder"));
            if (r.get("datastores") != null) {
                host.setDatastores(new ArrayList<>((List<Datastore>) r.get("datastores")));
            }
            if (r.get("networks") != null) {
                host.setNetworks(new ArrayList<>((List<Network>) r.get("networks")));
            }
        } else if (item instanceof ResourcePool pool) {
            pool.setDatacenter((Datacenter) r.get("datacenter"));
            pool.setCluster((Cluster) r.get("cluster"));
            pool.setEsxHost((EsxHost) r.get("esxHost"));
            pool.setResourcePool((ResourcePool) r.get("resourcePool"));
        } else if (item instanceof VirtualMachine vm) {
            vm.setVirtualCenter((VirtualCenter) r.get("virtualCenter"));
            vm.setDatacenter((Datacenter) r.get("datacenter"));
            vm.setHost((EsxHost) r.get("host"));
            vm.setCluster((Cluster) r.get("cluster"));
            vm.setResourcePool((ResourcePool) r.get("resourcePool"));
            vm.setFolder((Folder) r.get("folder"));
            vm.setConfigLocation((Datastore) r.get("configLocation"));
        } else if (item instanceof Datastore datastore) {
            datastore.setDatacenter((Datacenter) r.get("datacenter"));
            datastore.setDatastoreCluster((DatastoreCluster) r.get("datastoreCluster"));
        } else if (item instanceof DatastoreCluster datastoreCluster) {
            datastoreCluster.setDatacenter((Datacenter) r.get("datacenter"));
        } else if (item instanceof Network network) {
            network.setDatacenter((Datacenter) r.get("datacenter"));
        }
    }
}
