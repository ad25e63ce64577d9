/*
 * Mirrors a master tenant's hypervisor inventory into a local tenant and keeps that copy in step.
 * Assignment takes discover-node maps, asks the inventory service for their physical paths, and
 * builds TreeNodeDto trees of cloned master items. It then saves each tree's discovery item and
 * walks the children through the abstract processingNode and deleteNode hooks in the tenant's
 * system context. Each tenant's TenantInventoryReference stores the assigned nodes as JSON keyed
 * by hypervisor type. Every writer of that JSON waits for the reference to unlock, takes an
 * exclusive lock, reattaches, rewrites and saves. A refresh recomputes the nodes against the
 * master, re-runs assignment, and then reconciles proxy transporter references against the master.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.call.tenant.RemoveDiOutOfLocalTenantRequest;
import com.company.product.services.hypervisor.core.dto.DeletedAssignedItem;
import com.company.product.services.hypervisor.core.dto.TreeNodeDto;
import com.company.product.services.hypervisor.interfaces.AssignedDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.ReconciliableProxyDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.multitenancy.core.call.InventoryTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.RefreshInventoryTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveVirtualMachineInMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Concrete subclasses supply the per-hypervisor pieces: the discovery-item and VM classes, the
 * type and view, how a node is saved, deleted or recalculated, and which events are raised. The
 * base class holds no mutable state beyond its injected services, so each call works only on its
 * arguments and on what it loads from the resolver.
 */
public abstract class AbstractHypervisorTenantDiscoveryIntegration implements HypervisorTenantDiscoveryIntegration {

    /**
     * Attribute names used in the resolver filters of the proxy reconciliation; the other queries
     * in this class spell the same names inline.
     */
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";
    public static final String COLUMN_ID = "id";

    /**
     * Poll interval in milliseconds for waitTo, which sleeps this long (2 s) between checks of the
     * reference lock.
     */
    private static final int SLEEP_DELAY = 2000;

    @Autowired
    @Qualifier("AlerterTenantDiscovery")
    protected Alerter alerter;

    @Autowired
    private InventoryNodeService inventoryNodeService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    private IctService ictService;

    @Autowired
    protected MonitoringService monitoringService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected NetworkMappingService networkMappingService;

    @Autowired
    private MultitenancyFencingService multitenancyFencingService;


    @Override
    public List filterNodes(List nodes) throws Exception {
        if (CollectionUtils.isNullOrEmpty(nodes)) {
            return new ArrayList<>();
        }
        List<NamePathDto> chains = getChainPathsValid(nodes, getViewType());
        return (List) nodes.stream().filter(node -> {
            String vid = NodeUtils.getVid((Map) node);
            return chains.stream().filter(chain -> chain.getVid().equals(vid)).findFirst().isPresent();
        }).collect(Collectors.toList());
    }

    @Override
    public void assignInventoryToLocalTenant(InventoryTenantDiscoveryRequest request) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", request.getTenantUuid());
            TenantInventoryReference tenantInventoryReference = tenant.getTenantInventoryReference();
            // The stored JSON is logged with spaces and newlines stripped, or as an empty string
            // when none is stored yet.
            alerter.l7info("services.mt.assign.inventory.sync.before", new Object[]{request.getTenantUuid(), tenantInventoryReference.getJsonInventories() != null ? tenantInventoryReference.getJsonInventories().trim().replaceAll(" ", "").replaceAll("\n", "") : ""});
            // Besides returning the "root/.../vid" chains, getChains writes each node's topRootVid
            // into the discover-node maps. saveTrees later uses that value to find the node that
            // belongs to a saved discovery item.
            List<String> newChains = getChains(request.getDiscoverNodes(), getViewType());
            // Loads, in the caller's context, every entity named by a chain segment or by any vid
            // in the discover-node trees. The clones in the new trees come from these entities.
            Map<String, Identifiable> maps = getMaps(newChains, request.getDiscoverNodes());
            List<TreeNodeDto> trees = buildTrees(maps, newChains);
            addDiscoverNodesToTree(trees, request.getDiscoverNodes(), maps);
            List<String> oldChains = getChains(request.getOldDiscoverNodes(), getViewType());
            // The old trees are built from an empty map, so their nodes carry vids but no items.
            // saveRelevantInfo uses them only to compare structure and find vids that disappeared.
            List<TreeNodeDto> oldTrees = buildTrees(new HashMap<>(), oldChains);
            addDiscoverNodesToTree(oldTrees, request.getOldDiscoverNodes(), new HashMap<>());
            // A failure while cleaning tenant data is logged and does not stop the save that
            // follows.
            try {
                cleanTenantInventoryData(trees, request.getTenantUuid());
            } catch (Throwable t) {
                alerter.error(t);
            }
            saveTrees(trees, oldTrees, request.getDiscoverNodes(), request.getTenantUuid(), request.isRefreshFromMaster());
            // the tenant's copies reached through a proxy name the tenant's copy of the master's proxy
            reconcileProxyTransporters(tenant);
            // ICT runs on monitorings and jobs only after the save and the proxy reconciliation,
            // so they see the new inventory.
            onIctChanges(request.getTenantUuid());
        } catch (Throwable t) {
            alerter.error(t);
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    @Override
    public Set<String> getVmVidInUsedIn(List masterVmVids, String tenantUuid) throws Exception {
        return (Set) (new RunAsClosure() {
            @Override
            public <T> T execute() {
                Set<String> results = new HashSet<>();
                Filter vmFilter = Filter.create(new FilterCriterion[]{FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, masterVmVids)});
                List<VirtualMachine> list = AbstractHypervisorTenantDiscoveryIntegration.this.gr.getList(AbstractHypervisorTenantDiscoveryIntegration.this.getVirtualMachineClass(), vmFilter).getList();
                // The tenant-side vids of the local copies; job objects, monitoring and VM agents
                // reference these, not the master vids.
                List tenantVids = (List) list.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
                FilterCriterion sourceFilter = FilterCriterion.create("sourceVid", FilterCriterion.TYPE.IN, tenantVids);
                FilterCriterion targetFilter = FilterCriterion.create("targetVid", FilterCriterion.TYPE.IN, tenantVids);
                // A single OR criterion matches job objects that name any local copy as source or
                // target.
                Filter joFilter = Filter.create(new FilterCriterion[]{(new FilterCriterion()).setType(FilterCriterion.TYPE.OR).setCriteria(new FilterCriterion[]{sourceFilter, targetFilter})});
                List<JobObject> objects = AbstractHypervisorTenantDiscoveryIntegration.this.gr.getList(JobObject.class, joFilter).getList();
                if (objects != null) {
                    // Each job object is mapped back to its local VM and then to that VM's
                    // masterTenantVid. VMs without a master vid are not reported. For example, a
                    // job whose target is the copy of master VM M adds M to the results.
                    objects.stream().forEach((o) -> {
                        if (o.getSourceVid() != null) {
                            VirtualMachine vmSource = list.stream().filter((vm) -> {
                                return InventoryTypeService.toVid(vm).equals(o.getSourceVid());
                            }).findFirst().orElse(null);
                            if (vmSource != null) {
                                String masterTenantVid = ((CanAssignToTenant) vmSource).getMasterTenantVid();
                                if (masterTenantVid != null) {
                                    results.add(masterTenantVid);
                                }
                            }
                        }

                        if (o.getTargetVid() != null) {
                            VirtualMachine vmTarget = list.stream().filter((vm) -> {
                                return InventoryTypeService.toVid(vm).equals(o.getTargetVid());
                            }).findFirst().orElse(null);
                            if (vmTarget != null) {
                                String masterTenantVid = ((CanAssignToTenant) vmTarget).getMasterTenantVid();
                                if (masterTenantVid != null) {
                                    results.add(masterTenantVid);
                                }
                            }
                        }
                    });
                }

                results.addAll(AbstractHypervisorTenantDiscoveryIntegration.this.getVmVidInUsedByMonitoring(tenantVids));
                // The returned set removes duplicates when a VM is used in several ways.
                results.addAll(AbstractHypervisorTenantDiscoveryIntegration.this.getVmVidInUsedInOtherPlaces());
                results.addAll(AbstractHypervisorTenantDiscoveryIntegration.this.getVmVidIsVmAgentInUsedOnNodes(list));
                return (T) results;
            }
        }).runAsSystem(tenantUuid);
    }

    protected abstract Class getDiscoverItemClass();

    protected abstract Class getVirtualMachineClass();

    protected abstract CommonConstants.HvType getHvType();

    protected Identifiable getItem(String masterVid, Class clazz, String tenantUuid) throws Exception {
        // Looks up the tenant's copy of a master item by its masterTenantVid in the tenant's
        // system context; returns null when the tenant has no copy.
        return (Identifiable) (new RunAsClosure() {
            public <T> T execute() {
                return (T) gr.getSingleByAttribute(clazz, null, "masterTenantVid", masterVid);
            }
        }).runAsSystem(tenantUuid);
    }

    protected void saveTrees(List<TreeNodeDto> trees, List<TreeNodeDto> oldTrees, List discoverNodes, String tenantUuid, boolean isRefreshFromMaster) throws Exception {
        // Saves the new trees into the tenant; isRefreshFromMaster controls whether discovery
        // items missing from the new trees are removed first. For each tree root it saves or
        // updates the discovery item, then recurses through the children. Each child is compared
        // against the old tree with the same root vid.
        alerter.l7info("services.mt.assign.inventory.sync", new Object[]{tenantUuid, discoverNodes});
        alerter.l7info("services.mt.assign.inventory.sync.new", new Object[]{trees});
        alerter.l7info("services.mt.assign.inventory.sync.old", new Object[]{oldTrees});
        List vids = (List) trees.stream().map(TreeNodeDto::getVid).collect(Collectors.toList());

        if (!isRefreshFromMaster) {
            // Remove assigned discovery items that are no longer part of the new trees
            (new RunAsClosure() {
                // With an empty vid list, the NOT_NULL criterion matches every mirrored discovery
                // item, so unassigning all trees removes all of them. Otherwise only items whose
                // master vid is not among the new roots match. Dependent items are removed before
                // each discovery item.
                public <T> T execute() throws Exception {
                    List<FilterCriterion> criteria = new ArrayList();
                    FilterCriterion typeFilter;
                    if (CollectionUtils.isNullOrEmpty(vids)) {
                        typeFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NOT_NULL);
                        criteria.add(typeFilter);
                    } else {
                        typeFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NIN, vids);
                        criteria.add(typeFilter);
                    }

                    ListResult list = gr.getList(getDiscoverItemClass(), Filter.create(criteria));
                    if (CollectionUtils.isNotNullAndNotEmpty(list.getList())) {
                        Iterator itemIterator = list.getList().iterator();

                        while (itemIterator.hasNext()) {
                            Object di = itemIterator.next();
                            removeDependentItemsInside((DiscoveryItem) di);
                            hypervisorDiscoveryService.remove(new RemoveDiscoveryItemRequest((DiscoveryItem) di, false, false));
                        }
                    }
                    return null;
                }
            }).runAsSystem(tenantUuid);
        }

        Iterator treeIterator = trees.iterator();

        while (treeIterator.hasNext()) {
            TreeNodeDto tree = (TreeNodeDto) treeIterator.next();
            DiscoveryItem di = (DiscoveryItem) (new RunAsClosure() {
                public <T> T execute() {
                    // When the tenant already has a copy with the same master vid, that copy is
                    // updated from the tree's clone via updateItem. Otherwise the clone is saved
                    // as a new item.
                    Object oldDiscoveryItem = gr.getSingleByAttribute(getDiscoverItemClass(), null, "masterTenantVid", ((CanAssignToTenant) tree.getNode()).getMasterTenantVid());
                    return (T) gr.save(oldDiscoveryItem != null ? ((CanAssignToTenant) oldDiscoveryItem).updateItem(tree.getNode()) : (DiscoveryItem) tree.getNode());
                }
            }).runAsSystem(tenantUuid);
            // The tree now holds the persisted item, so scanForDI and postProcessForDI see the
            // saved entity rather than the unsaved clone.
            tree.setNode(di);
            this.scanForDI(di, tenantUuid);
            Optional<TreeNodeDto> first = oldTrees.stream().filter((oldTree1) -> {
                return oldTree1.getVid().equals(tree.getVid());
            }).findFirst();
            TreeNodeDto oldTree = first.isPresent() ? first.get() : null;
            Iterator childIterator = tree.getChildren().iterator();

            while (childIterator.hasNext()) {
                TreeNodeDto child = (TreeNodeDto) childIterator.next();
                // The old child is found only among the old root's direct children. A null old
                // child means the branch is new and nothing under it is deleted.
                TreeNodeDto oldChild = oldTree != null ? lookupTree(child.getVid(), oldTree.getChildren()) : null;
                saveRelevantInfo(child, child, oldChild, tenantUuid);
            }

            String diMasterVid = ((CanAssignToTenant) di).getMasterTenantVid();
            // Finds the discover node whose topRootVid, set earlier by getChains, equals this
            // item's master vid. The hook receives null when no node matches.
            Map diNode = (Map) discoverNodes.stream().filter((node) -> {
                return NodeUtils.getTopRootVid((Map) node).equals(diMasterVid);
            }).findFirst().orElse(null);
            this.postProcessForDI(di, tenantUuid, diNode);
        }

    }

    /**
     * Extension point called before each discovery item is removed in saveTrees; the base version
     * does nothing.
     */
    protected void removeDependentItemsInside(DiscoveryItem di) throws Exception {
    }

    /**
     * Extension point called right after each discovery item is saved; the base version does
     * nothing.
     */
    protected void scanForDI(DiscoveryItem item, String tenantUuid) throws Exception {
    }

    /**
     * Extension point called after a discovery item's whole tree has been processed; the base
     * version does nothing.
     */
    protected void postProcessForDI(DiscoveryItem item, String tenantUuid, Map diNode) throws Exception {
    }

    protected void saveRelevantInfo(TreeNodeDto root, TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid) throws Exception {
        // Pre-order walk: the node itself is processed, then its children, then its vanished old
        // children are deleted. A tree node has no item when its vid was not found in the loaded
        // map, and such a node is skipped with a warning. Its children are still walked.
        if (node.getNode() == null) {
            alerter.l7warn("services.mt.assigned.skip.missing.node", new Object[]{node.getVid(), tenantUuid});
        } else {
            this.processingNode(node, oldNode, tenantUuid);
        }

        if (!CollectionUtils.isNullOrEmpty(node.getChildren())) {
            Iterator childIterator = node.getChildren().iterator();

            while (childIterator.hasNext()) {
                TreeNodeDto subChild = (TreeNodeDto) childIterator.next();
                // The parent link is set before recursing, so processingNode on the child can read
                // the already processed parent.
                subChild.setParentNode(node);
                TreeNodeDto oldSubChild = oldNode != null ? lookupTree(subChild.getVid(), oldNode.getChildren()) : null;
                this.saveRelevantInfo(root, subChild, oldSubChild, tenantUuid);
            }
        }

        // Old children that no longer appear anywhere under the root are deleted
        if (oldNode != null && CollectionUtils.isNotNullAndNotEmpty(oldNode.getChildren())) {
            // The existence check searches the whole new root, not just this level. An item moved
            // to another branch of the same root is therefore kept. For example, if folder F moves
            // from under A to under B, it is still found and not deleted.
            Iterator oldChildIterator = oldNode.getChildren().iterator();

            while (oldChildIterator.hasNext()) {
                TreeNodeDto subOldChild = (TreeNodeDto) oldChildIterator.next();
                if (!isExistNode(root, subOldChild.getVid())) {
                    this.deleteNode(subOldChild.getVid(), tenantUuid);
                }
            }
        }

    }

    /**
     * Saves or updates the tenant's copy for one tree node; oldNode is null when the node is new.
     */
    protected abstract void processingNode(TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid) throws Exception;

    /**
     * Removes the tenant's copy of the item with this master vid.
     */
    protected abstract void deleteNode(String vid, String tenantUuid) throws Exception;

    protected TreeNodeDto lookupTree(String vid, List<TreeNodeDto> trees) {
        // Returns the first direct child in trees with the given vid; it does not descend. A null
        // or empty list returns null.
        if (CollectionUtils.isNullOrEmpty(trees)) {
            return null;
        } else {
            Optional<TreeNodeDto> first = trees.stream().filter((tree) -> {
                return vid.equals(tree.getVid());
            }).findFirst();
            return first.isPresent() ? first.get() : null;
        }
    }

    protected Boolean isExistNode(TreeNodeDto tree, String vid) {
        // Depth-first search that returns true on the first match. The root's own vid counts, so a
        // tree always contains itself.
        if (tree.getVid().equals(vid)) {
            return true;
        } else {
            Boolean isExist = false;
            if (tree.getChildren() != null) {
                Iterator childIterator = tree.getChildren().iterator();

                do {
                    if (!childIterator.hasNext()) {
                        return isExist;
                    }

                    TreeNodeDto node = (TreeNodeDto) childIterator.next();
                    isExist = this.isExistNode(node, vid);
                } while (!isExist);
            }

            return isExist;
        }
    }

    /**
     * Turns each discover node's path into one chain ending in the node's vid. A node whose path
     * is only "R" yields "R/V". A node whose path is "R" then "F" yields "R/F/V". Segments after
     * the first are merged into the first and then blanked, so only the first entry is read later.
     * Nodes without a usable path yield no chain. Spring runs this read-only and does not mark the
     * transaction for rollback on errors. The error is still logged and rethrown.
     */
    @Transactional(
            readOnly = true,
            noRollbackFor = {Throwable.class}
    )
    public List<String> getChains(List nodes, ApiConstants.INVENTORY_VIEW_TYPE viewType) throws Exception {
        if (CollectionUtils.isNullOrEmpty(nodes)) {
            return new ArrayList();
        } else {
            try {
                List<NamePathDto> chains = getChainPathsValid(nodes, viewType);
                // Joins each path's segments into one "/"-separated chain ending with the node vid
                for (NamePathDto item : chains) {
                    if (item.getPath().length > 1) {
                        String path = item.getPath()[0];
                        StringBuilder builder = new StringBuilder(path);
                        // The trailing-separator test is taken from the first segment only and
                        // decides how every later segment is joined.
                        boolean isEndWithSeperator = path.endsWith("/");

                        for (int i = 1; i < item.getPath().length; ++i) {
                            String chain = item.getPath()[i];
                            if (isEndWithSeperator && chain.startsWith("/")) {
                                builder.append(chain.substring(1));
                            } else if (isEndWithSeperator || chain.startsWith("/")) {
                                builder.append(chain);
                            } else {
                                builder.append("/").append(chain);
                            }

                            item.getPath()[i] = "";
                        }

                        item.getPath()[0] = builder.toString() + "/" + item.getVid();
                    } else {
                        item.getPath()[0] = item.getPath()[0] + "/" + item.getVid();
                    }

                    // The top root is the text before the first "/". For "R/F/V" it is "R", which
                    // is written into the first top-level discover node with the vid "V".
                    String topRootVid = item.getPath()[0].substring(0, item.getPath()[0].indexOf("/"));
                    setTopRootVidToNode(topRootVid, item.getVid(), nodes);
                }

                return (List) chains.stream().map((item1) -> {
                    return item1.getPath()[0];
                }).collect(Collectors.toList());
            } catch (Throwable t) {
                alerter.l7error("services.mt.assigned.error.at.get.path", new Object[0]);
                throw t;
            }
        }
    }

    protected Map<String, Identifiable> getMaps(List<String> chains, List nodes) {
        // Collects each chain segment and each vid found anywhere in the discover-node trees, then
        // loads them all. For example, chains "R/F/V1" and "R/F/V2" give {R, F, V1, V2}. A chain
        // without "/" adds itself as one vid.
        Set<String> allVids = new HashSet();
        chains.forEach((path) -> {
            if (!path.contains("/")) {
                allVids.add(path);
            } else {
                allVids.addAll(Arrays.asList(StringUtils.split(path, "/")));
            }

        });
        if (nodes != null) {
            this.extractVidsFromNodes(nodes, allVids);
        }

        return this.buildMaps(allVids);
    }

    protected List<TreeNodeDto> buildTrees(Map<String, Identifiable> maps, List<String> chains) throws Exception {
        // Merges the chains into one tree per root vid. A chain without "/" makes a root only if
        // none with that vid exists yet. A longer chain is added under the existing root with its
        // first segment, or starts a new root. For example, "R/F/V1" then "R/F/V2" give R→F→{V1,
        // V2}. Nodes hold clones from maps, or null when a vid was not loaded.
        List trees = new ArrayList();
        Iterator chainIterator = chains.iterator();

        while (true) {
            while (chainIterator.hasNext()) {
                String path = (String) chainIterator.next();
                TreeNodeDto tree;
                if (!path.contains("/")) {
                    Iterator treeIterator = trees.iterator();

                    boolean found;
                    do {
                        if (!treeIterator.hasNext()) {
                            found = false;
                            break;
                        }

                        TreeNodeDto existingTree = (TreeNodeDto) treeIterator.next();
                        found = existingTree.getVid().equals(path);
                    } while (!found);

                    if (!found) {
                        tree = (new TreeNodeDto()).setVid(path).setChildren(new ArrayList());
                        // The clone is made with cloneInstance, so the tree never holds the loaded
                        // entities themselves.
                        if (maps.get(path) != null) {
                            tree.setNode(((CanAssignToTenant) maps.get(path)).cloneInstance(path));
                        }

                        trees.add(tree);
                    }
                } else {
                    List<String> listPath = Arrays.asList(StringUtils.split(path, "/"));
                    tree = getTreeExistedBefore(trees, listPath.get(0));
                    if (tree != null) {
                        this.lookupAndAddToTree(tree, listPath, maps);
                    } else {
                        trees.add(this.createNewTree(listPath, maps));
                    }
                }
            }

            return trees;
        }
    }

    protected void addDiscoverNodesToTree(List<TreeNodeDto> trees, List discoverNodes, Map<String, Identifiable> maps) {
        // Grafts the subtrees listed in the discover nodes onto the trees. Only top-level discover
        // nodes with children are used. Each is matched to the first tree node with the same vid,
        // searched across all trees in order. The node's children are then appended recursively
        // under it. Discover nodes whose vid is in no tree are skipped.
        if (discoverNodes != null) {
            Iterator nodeIterator = discoverNodes.iterator();

            while (true) {
                while (true) {
                    while (nodeIterator.hasNext()) {
                        Object node = nodeIterator.next();
                        Map mapNode = (Map) node;
                        if (!CollectionUtils.isNullOrEmpty(NodeUtils.getChildren(mapNode))) {
                            String vid = NodeUtils.getVid(mapNode);
                            TreeNodeDto treeNodeDto = null;
                            Iterator treeIterator = trees.iterator();

                            while (treeIterator.hasNext()) {
                                TreeNodeDto tree = (TreeNodeDto) treeIterator.next();
                                treeNodeDto = this.lookupNodeWithVid(tree, vid);
                                if (treeNodeDto != null) {
                                    break;
                                }
                            }

                            if (treeNodeDto != null) {
                                this.addToSubTree(treeNodeDto, mapNode, maps);
                            }
                        }
                    }

                    return;
                }
            }
        }
    }

    protected <T extends CanAssignToTenant> T saveItem(T item, Identifiable masterItem, String tenantUuid) throws Exception {
        // Copies the master item onto the tenant's item through updateItem and saves the result in
        // the tenant's system context. The saved instance is returned.
        return (T) (new RunAsClosure() {
            public <T> T execute() throws Exception {
                return (T) gr.save(item.updateItem(masterItem));
            }
        }).runAsSystem(tenantUuid);
    }

    protected void removeByParentObject(Class clazz, String tenantUuid, Object... attrNameValuePairs) throws Exception {
        (new RunAsClosure() {
            public <T> T execute() {
                gr.removeByAttribute(clazz, null, attrNameValuePairs);
                return null;
            }
        }).runAsSystem(tenantUuid);
    }

    protected boolean isNetworkReadyForDeleting(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) throws Exception {
        // A network needs all the VID checks, and in addition no network mapping may still
        // reference its tenant-side vid.
        return this.isVidReadyForDeleting(item, removingParent, tenantUuid) && !this.networkMappingService.containsReferencesTo(InventoryTypeService.toVid(item));
    }

    /**
     * Extension point for monitoring use; the base version reports every item as free.
     */
    protected boolean isFreeOfMonitored(Identifiable item) throws Exception {
        return true;
    }

    /**
     * Extension point for any other use; the base version reports every item as free.
     */
    protected boolean isFreeOfOthers(Identifiable item) throws Exception {
        return true;
    }

    protected boolean isVidReadyForDeleting(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) throws Exception {
        // The checks run in order and stop at the first false. Local data (no master vid) is
        // refused before any usage check runs, and job references are checked before monitoring,
        // other uses, VM agents and IO filter daemons.
        return this.isAssignedItem(item, removingParent) && this.isFreeOfJobs(item) && this.isFreeOfMonitored(item) && this.isFreeOfOthers(item) && this.isFreeFromVmAgentOnNodes(item) && this.isFreeIoFilterDaemon(item);
    }

    /**
     * Extension point for IO filter daemon use; the base version reports every item as free.
     */
    protected boolean isFreeIoFilterDaemon(final Identifiable item) {
        return true;
    }

    private boolean isFreeOfJobs(Identifiable item) throws Exception {
        // Loads every job and asks the job service about each one, including current and scheduled
        // info. It stops at the first reference, so the cost grows with the number of jobs.
        String vid = InventoryTypeService.toVid(item);
        List<Job> jobs = this.gr.getAll(Job.class);

        for (Job job : jobs) {
            CheckJobContainsReferencesRequest checkRequest = (new CheckJobContainsReferencesRequest()).setJob(job).setVid(vid).setIncludeCurrentInfo(true).setIncludeScheduleInfo(true).setFilter(Job.FILTER_TYPE.ALL).setCallback(null);
            CheckJobContainsReferencesResponse checkResponse = this.jobService.checkJobContainsReferences(checkRequest);
            if (checkResponse.isContainsReferences()) {
                return false;
            }
        }

        return true;
    }

    protected void logChildItemDeletedFailed(CanAssignToTenant localItem, CanAssignToTenant parentItem, String tenantUuid) {
        // A null parent logs nothing. Otherwise the warning names both items and both master vids
        // and is raised in the master's system context. A failure while logging is itself logged
        // and never thrown.
        try {
            if (parentItem != null) {
                (new RunAsClosure() {
                    public <T> T execute() throws Exception {
                        AbstractHypervisorTenantDiscoveryIntegration.this.alerter.l7warn("services.mt.cannot.unassign.child.item.in.used", new Object[]{InventoryTypeService.toVid(localItem), localItem.getMasterTenantVid(), InventoryTypeService.toVid(parentItem), parentItem.getMasterTenantVid(), tenantUuid});
                        return null;
                    }
                }).runAsMasterSystem();
            } else {
                return;
            }
        } catch (Throwable t) {
            this.alerter.error(t);
        }

    }

    protected Identifiable removeLocalItem(Identifiable localItem, CanAssignToTenant removingParent, String tenantUuid) {
        // Returns null when removed and the item when removal failed. deleteList collects the
        // non-null results as items that could not be deleted. The info message differs depending
        // on whether a parent's removal caused this removal.
        try {
            gr.remove(new Identifiable[]{localItem});
            if (removingParent != null) {
                this.alerter.l7info("services.tenant.item.be.removed.by.parent.removed", new Object[]{localItem.getName(), InventoryTypeService.toVid(localItem), ((CanAssignToTenant) localItem).getMasterTenantVid(), InventoryTypeService.toVid(removingParent), removingParent.getMasterTenantVid()});
            } else {
                this.alerter.l7info("services.tenant.item.be.removed.by.unassigned", new Object[]{localItem.getName(), InventoryTypeService.toVid(localItem), ((CanAssignToTenant) localItem).getMasterTenantVid()});
            }

            return null;
        } catch (Exception e) {
            this.alerter.error(e);
            return localItem;
        }
    }

    protected void deleteItem(String masterVid, String tenantUuid, Class clazz, Function<DeletedAssignedItem, Identifiable> function) throws Exception {
        // The tenant's copy is found by master vid and passed to the caller's deletion function. A
        // missing copy means nothing to delete.
        List<Identifiable> itemsDeletedFailed = (List) (new RunAsClosure() {
            public <T> T execute() {
                Identifiable vm = (Identifiable) AbstractHypervisorTenantDiscoveryIntegration.this.gr.getSingleByAttribute(clazz, null, "masterTenantVid", masterVid);
                return vm != null ? (T) AbstractHypervisorTenantDiscoveryIntegration.this.deleteList(Arrays.asList(vm), null, tenantUuid, function) : null;
            }
        }).runAsSystem(tenantUuid);
        if (CollectionUtils.isNotNullAndNotEmpty(itemsDeletedFailed)) {
            // Only the first failed item's name is reported, together with the master vid and
            // tenant.
            this.alerter.l7warn("services.mt.cannot.unassign.item.in.used", new Object[]{itemsDeletedFailed.get(0).getName(), masterVid, tenantUuid});
        }

    }

    protected List<Identifiable> deleteList(List<? extends Identifiable> items, CanAssignToTenant removingParent, String tenantUuid, Function<DeletedAssignedItem, Identifiable> function) {
        // Applies the deletion function to each item; the function returns null on success or the
        // item it could not remove. The list of those returned items is the result. Failures do
        // not stop the remaining items.
        List<Identifiable> itemsCannotDeleted = new ArrayList();
        items.stream().forEach((item) -> {
            Identifiable deletedReturned = function.apply(new DeletedAssignedItem(item, removingParent, tenantUuid));
            if (deletedReturned != null) {
                itemsCannotDeleted.add(deletedReturned);
            }

        });
        return itemsCannotDeleted;
    }

    protected <T extends CanAssignToTenant> Optional<T> findOldOne(List<T> list, String masterVid) {
        // Returns the first item whose master vid equals masterVid; local items without a master
        // vid never match.
        return list.stream().filter((o) -> {
            return o.getMasterTenantVid() != null && masterVid.equals(o.getMasterTenantVid());
        }).findFirst();
    }

    protected <T extends CanAssignToTenant> List<T> findRemoves(List<T> list, List<String> vids) {
        // Returns the mirrored items whose master vid is not in vids. Local items with no master
        // vid are never returned. For example, with items mastered by A, B and one local item, and
        // vids [A], only the B copy is returned.
        return (List) list.stream().filter((o) -> {
            return o.getMasterTenantVid() != null && !vids.contains(o.getMasterTenantVid());
        }).collect(Collectors.toList());
    }

    protected abstract void scanForVm(VirtualMachine virtualMachine, String tenantUuid) throws Exception;

    protected abstract VirtualMachine updateVm(VirtualMachine virtualMachine, String tenantUuid) throws Exception;

    protected void setVmInAccessible(String masterVid, String tenantUuid, String key) {
        // Marks the tenant's copy of a VM INACCESSIBLE when it exists. Any failure is logged under
        // the caller's message key and not thrown.
        try {
            (new RunAsClosure() {
                public <T> T execute() {
                    VirtualMachine reattach = (VirtualMachine) gr.getSingleByAttribute(getVirtualMachineClass(), null, "masterTenantVid", masterVid);
                    if (reattach != null) {
                        reattach.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                        gr.save(reattach);
                    }

                    return null;
                }
            }).runAsSystem(tenantUuid);
        } catch (Throwable t) {
            this.alerter.l7error(key, new Object[]{masterVid, tenantUuid});
        }

    }

    protected List<String> getVmVidInUsedInOtherPlaces() {
        return new ArrayList();
    }

    /**
     * True only for items that implement CanAssignToTenant and carry a master vid. A local item
     * found while removing a parent is refused and logged, so local data is never deleted along
     * with an assigned container.
     */
    private boolean isAssignedItem(Identifiable item, CanAssignToTenant removingParent) {
        if (CanAssignToTenant.class.isAssignableFrom(item.getClass()) && ((CanAssignToTenant) item).getMasterTenantVid() != null) {
            return true;
        } else {
            if (removingParent != null) {
                this.alerter.l7warn("services.tenant.local.data.inside.assigned.container", new Object[]{item.getName(), InventoryTypeService.toVid(item), InventoryTypeService.toVid(removingParent), removingParent.getMasterTenantVid()});
            }

            return false;
        }
    }

    private void updateLocalsVms(List<VirtualMachine> localVms, String tenantUuid) {
        // Each VM is refreshed independently; a failure on one is handled inside
        // updateLocalVirtualMachine and does not stop the rest.
        Iterator vmIterator = localVms.iterator();

        while (vmIterator.hasNext()) {
            VirtualMachine vm = (VirtualMachine) vmIterator.next();
            this.updateLocalVirtualMachine(vm, ((CanAssignToTenant) vm).getMasterTenantVid(), tenantUuid);
        }

    }

    private void updateLocalVirtualMachine(VirtualMachine virtualMachine, String vmMasterVid, String tenantUuid) {
        // Order matters: the VM is updated first, then scanned, then its agent renamed from the
        // updated name. Any failure along the way marks the VM INACCESSIBLE instead of
        // propagating.
        try {
            virtualMachine = this.updateVm(virtualMachine, tenantUuid);
            this.scanForVm(virtualMachine, tenantUuid);
            this.updateLocalVmAgentTransporterName(virtualMachine, vmMasterVid, tenantUuid);
            this.alerter.l7info("services.mt.assigned.successfully.at.virtual.machine", new Object[]{vmMasterVid, tenantUuid});
        } catch (Throwable t) {
            this.alerter.l7error("services.mt.assigned.error.at.virtual.machine", new Object[]{vmMasterVid, tenantUuid});
            this.setVmInAccessible(vmMasterVid, tenantUuid, "services.mt.error.at.virtual.machine.set.inaccessible");
        }

    }

    private void updateLocalVmAgentTransporterName(VirtualMachine virtualMachine, String vmMasterVid, String tenantUuid) throws Exception {
        // Keeps the transporter name equal to the VM name; a VM with an empty name leaves
        // transporters untouched.
        String newVmName = virtualMachine.getName();
        if (!StringUtils.isEmpty(newVmName)) {
            String localVmVid = InventoryTypeService.toVid(virtualMachine);
            boolean renamedLocally = (Boolean) (new RunAsClosure() {
                public <T> T execute() {
                    // First choice is a transporter in the tenant whose vmVid is the local VM's
                    // vid; its name is saved only when it differs.
                    TransporterHost localAgent = gr.getSingleByAttribute(TransporterHost.class, null, "vmVid", localVmVid);
                    if (localAgent == null) {
                        return (T) Boolean.FALSE;
                    } else {
                        if (!StringUtils.equals(localAgent.getName(), newVmName)) {
                            localAgent.setName(newVmName);
                            gr.save(localAgent);
                        }

                        return (T) Boolean.TRUE;
                    }
                }
            }).runAsSystem(tenantUuid);
            // No local agent found: rename the local copy of the master's transporter instead
            if (!renamedLocally && !StringUtils.isEmpty(vmMasterVid)) {
                // The master transporter of the master VM is looked up in the master context. Its
                // vid is then used in the tenant context to find the tenant's copy by
                // masterTenantVid. If any link is missing, nothing is renamed.
                TransporterHost masterTransporter = (TransporterHost) (new RunAsClosure() {
                    public <T> T execute() {
                        return (T) gr.getSingleByAttribute(TransporterHost.class, null, "vmVid", vmMasterVid);
                    }
                }).runAsMasterSystem();
                if (masterTransporter == null) {
                    return;
                }

                String masterTransporterVid = InventoryTypeService.toVid(masterTransporter);
                (new RunAsClosure() {
                    public <T> T execute() {
                        TransporterHost localTransporter = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterTransporterVid);
                        if (localTransporter != null && !StringUtils.equals(localTransporter.getName(), newVmName)) {
                            localTransporter.setName(newVmName);
                            gr.save(localTransporter);
                        }

                        return null;
                    }
                }).runAsSystem(tenantUuid);
            }

        }
    }

    private List<NamePathDto> getChainPathsValid(List nodes, ApiConstants.INVENTORY_VIEW_TYPE viewType) throws Exception {
        // Sends all vids to the inventory service in one request, asking for physical paths in the
        // given view. Entries with no path segments or an empty first segment are dropped. The
        // result can therefore be shorter than nodes and is not aligned with it by index.
        List<String> vidList = (List) nodes.stream().map((node) -> {
            return NodeUtils.getVid((Map) node);
        }).collect(Collectors.toList());
        CollectInventoryPathRequest pathRequest = new CollectInventoryPathRequest(viewType, ApiConstants.INVENTORY_PATH_TYPE.PHYSICAL, vidList.toArray(new String[0]), true);
        NamePathDto[] chains = this.inventoryNodeService.getPaths(pathRequest);
        return Arrays.stream(chains).filter((c) -> {
            return c.getPath().length > 0 && StringUtils.isNotEmpty(c.getPath()[0]);
        }).collect(Collectors.toList());
    }

    private void extractVidsFromNodes(List nodes, Set<String> allVids) {
        // Adds every vid in the node trees, depth-first at every level; duplicates collapse in the
        // set.
        Iterator nodeIterator = nodes.iterator();

        while (nodeIterator.hasNext()) {
            Object node = nodeIterator.next();
            Map mapNode = (Map) node;
            allVids.add(NodeUtils.getVid(mapNode));
            if (CollectionUtils.isNotNullAndNotEmpty(NodeUtils.getChildren(mapNode))) {
                this.extractVidsFromNodes(NodeUtils.getChildren(mapNode), allVids);
            }
        }

    }

    private Map<String, Identifiable> buildMaps(Set<String> vids) {
        // Groups ids by entity class derived from each vid, then runs one IN query per class. For
        // example, two VM vids and one folder vid give two queries. The single criterion is
        // reused, its values replaced before each query. Vids whose rows are missing are simply
        // absent from the result, keyed by the loaded item's vid.
        Map<Class, List> maps = new HashMap();
        vids.stream().forEach((vid) -> {
            TypeInfo typeInfoFromVid = InventoryTypeService.getTypeInfoFromVid(vid);
            if (!maps.containsKey(typeInfoFromVid.getClazz())) {
                List<Long> ids = new ArrayList();
                maps.put(typeInfoFromVid.getClazz(), ids);
            }

            maps.get(typeInfoFromVid.getClazz()).add(InventoryTypeService.fromVid(vid).getTwo());
        });
        ArrayList<FilterCriterion> criteria = new ArrayList();
        FilterCriterion typeFilter = FilterCriterion.create("id", FilterCriterion.TYPE.IN);
        criteria.add(typeFilter);
        Map<String, Identifiable> result = new HashMap();
        Iterator classIterator = maps.keySet().iterator();

        while (classIterator.hasNext()) {
            Class clazz = (Class) classIterator.next();
            criteria.get(0).setValues(maps.get(clazz));
            List<Identifiable> list = this.gr.getList(clazz, Filter.create(criteria)).getList();
            list.stream().forEach((item) -> {
                result.put(InventoryTypeService.toVid(item), item);
            });
        }

        return result;
    }

    private void addToSubTree(TreeNodeDto tree, Map node, Map<String, Identifiable> maps) {
        // Builds each child's subtree fully before attaching it, cloning an item only when the vid
        // was loaded. Existing children of tree are not checked, so the grafted children are added
        // next to them.
        List children = NodeUtils.getChildren(node);
        if (!CollectionUtils.isNullOrEmpty(children)) {
            Iterator childIterator = children.iterator();

            while (childIterator.hasNext()) {
                Object child = childIterator.next();
                Map childNode = (Map) child;
                String vid = NodeUtils.getVid(childNode);
                maps.get(vid);
                TreeNodeDto subTree = (new TreeNodeDto()).setVid(vid).setChildren(new ArrayList());
                if (maps.get(vid) != null) {
                    subTree.setNode(((CanAssignToTenant) maps.get(vid)).cloneInstance(vid));
                }

                this.addToSubTree(subTree, childNode, maps);
                tree.getChildren().add(subTree);
            }

        }
    }

    private void setTopRootVidToNode(String topRootVid, String vid, List nodes) {
        // Only top-level nodes are searched, and only the first node with the vid is updated.
        Iterator nodeIterator = nodes.iterator();

        while (nodeIterator.hasNext()) {
            Object node = nodeIterator.next();
            Map mapNode = (Map) node;
            if (vid.equals(NodeUtils.getVid(mapNode))) {
                NodeUtils.setTopRootVid(mapNode, topRootVid);
                break;
            }
        }

    }

    private TreeNodeDto lookupNodeWithVid(TreeNodeDto treeNodeDto, String vid) {
        // Depth-first search that returns the first node with the vid, or null when none has it.
        if (treeNodeDto.getVid().equals(vid)) {
            return treeNodeDto;
        } else {
            Iterator subTreeIterator = treeNodeDto.getChildren().iterator();

            while (subTreeIterator.hasNext()) {
                TreeNodeDto subTree = (TreeNodeDto) subTreeIterator.next();
                subTree = this.lookupNodeWithVid(subTree, vid);
                if (subTree != null) {
                    return subTree;
                }
            }

            return null;
        }
    }

    private void lookupAndAddToTree(TreeNodeDto node, List<String> listPath, Map<String, Identifiable> maps) throws Exception {
        // Descends along listPath, whose first element is the vid of node. A node without children
        // gets the whole remaining path as a new chain. Otherwise the descent follows the matching
        // child or adds a new branch at the first segment that differs. Example: adding [R, F, V2]
        // to R→F→V1 descends to F and adds V2 beside V1.
        List<String> subList = listPath.subList(1, listPath.size());
        TreeNodeDto treeExistedBefore;
        if (CollectionUtils.isNullOrEmpty(node.getChildren())) {
            this.addToTree(node, subList, maps);
        } else {
            if (subList.isEmpty()) {
                return;
            }

            treeExistedBefore = getTreeExistedBefore(node.getChildren(), subList.get(0));
            if (treeExistedBefore != null) {
                this.lookupAndAddToTree(treeExistedBefore, subList, maps);
            } else {
                node.getChildren().add(this.createNewTree(subList, maps));
            }
        }

    }

    private TreeNodeDto createNewTree(List<String> listPath, Map<String, Identifiable> maps) throws Exception {
        // processNodeInfo sees only the first node of a new branch; the nodes addToTree creates
        // below it skip that hook.
        Identifiable node = maps.get(listPath.get(0)) != null ? ((CanAssignToTenant) maps.get(listPath.get(0))).cloneInstance(listPath.get(0)) : null;
        this.processNodeInfo(node);
        TreeNodeDto tree = (new TreeNodeDto()).setNode(node).setVid(listPath.get(0)).setChildren(new ArrayList());
        this.addToTree(tree, listPath.subList(1, listPath.size()), maps);
        return tree;
    }

    private void addToTree(TreeNodeDto node, List<String> listPath, Map<String, Identifiable> maps) {
        // Builds a single chain of nodes, one per remaining segment, each with a clone when its
        // vid was loaded.
        if (listPath.size() > 0) {
            TreeNodeDto childNode = (new TreeNodeDto()).setVid(listPath.get(0)).setChildren(new ArrayList());
            if (maps.get(listPath.get(0)) != null) {
                childNode.setNode(((CanAssignToTenant) maps.get(listPath.get(0))).cloneInstance(listPath.get(0)));
            }

            node.getChildren().add(childNode);
            this.addToTree(childNode, listPath.subList(1, listPath.size()), maps);
        }
    }

    private TreeNodeDto getTreeExistedBefore(List<TreeNodeDto> trees, String path) {
        // Compares tree vids with the text before the first "/" of path; callers pass split
        // segments, so this is usually the whole segment. Returns the first match or null.
        String vid = StringUtils.split(path, "/")[0];
        Iterator treeIterator = trees.iterator();

        TreeNodeDto tree;
        do {
            if (!treeIterator.hasNext()) {
                return null;
            }

            tree = (TreeNodeDto) treeIterator.next();
        } while (!tree.getVid().equals(vid));

        return tree;
    }

    private void onIctChanges(String tenantUuid) throws Exception {
        (new RunAsClosure() {
            public <T> T execute() {
                try {
                    AbstractHypervisorTenantDiscoveryIntegration.this.ictService.runIctOnMonitorings(new RunIctOnMonitoringRequest(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, getHvType(), false));

                    try {
                        AbstractHypervisorTenantDiscoveryIntegration.this.ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, getHvType()));
                    } catch (Throwable t) {
                        AbstractHypervisorTenantDiscoveryIntegration.this.alerter.error(t);
                    }
                } catch (Throwable t) {
                    AbstractHypervisorTenantDiscoveryIntegration.this.alerter.error(t);
                }

                return null;
            }
        }).runAsSystem(tenantUuid);
    }

    @Override
    public void removeVmOutOfMaster(RemoveVirtualMachineInMasterRequest request) throws Exception {
        this.alerter.l7info("services.mt.remove.virtual.machine.in.master.start", new Object[]{request.getVid(), request.getTenantUuid()});
        LockResult lock = null;
        String tenantUuid = request.getTenantUuid();
        String vid = request.getVid();

        try {
            Long id = InventoryTypeService.getIdFromVid(vid);
            Object vm = this.gr.get(this.getVirtualMachineClass(), id);
            if (vm instanceof VirtualMachine) {
                this.deleteVmMaster((VirtualMachine) vm);
                TenantInventoryReference tIR = this.gr.getByUuid(Tenant.class, tenantUuid).getTenantInventoryReference();
                this.waitTo(tIR);
                lock = this.lockExclusively(tIR, this.toLockOwner(Lang.get("services.mt.remove.new.vid", new Object[]{vid, tenantUuid})), LockingConstants.LOCK_REASON.REFRESH);
                // Reattaching after the lock is held means the JSON read next is the one the lock
                // protects from concurrent writers.
                tIR = this.gr.reattach(tIR);
                List<Map> nodes = this.getNodes(tIR);
                NodeUtils.removeVidFrom(vid, nodes);
                LinkedTreeMap map = this.getMap(tIR);
                // The nodes go back under this hypervisor's key in the full map, so entries of
                // other hypervisor types are preserved.
                map.put(this.getHvType().getValue(), nodes);
                tIR.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(map));
                this.gr.save(tIR);
                this.removeVidFromExcludeVidsForOtherTenants(request.getTenantUuid(), vid);
                this.alerter.l7info("services.mt.remove.virtual.machine.in.master.successfully", new Object[]{request.getVid(), request.getTenantUuid()});
            }
        } catch (Throwable t) {
            this.alerter.error(t);
        } finally {
            this.lockService.unlock(lock);
        }

    }

    @Override
    public void refreshVms(List<String> vids, String tenantUuid) throws HypervisorTenantDiscoveryIntegrationException {
        // Loads the tenant's copies of the master VMs in vids and refreshes each. Vids without a
        // copy are ignored. Failures are logged and rethrown wrapped.
        try {
            this.alerter.l7info("services.mt.refresh.vms.in.master.start", new Object[]{String.join(", ", vids), tenantUuid});
            List<VirtualMachine> vms = (List) (new RunAsClosure() {
                public <T> T execute() {
                    Filter filter = Filter.create(new FilterCriterion[]{FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, vids)});
                    return (T) AbstractHypervisorTenantDiscoveryIntegration.this.gr.getList(AbstractHypervisorTenantDiscoveryIntegration.this.getVirtualMachineClass(), filter).getList();
                }
            }).runAsSystem(tenantUuid);
            if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
                this.updateLocalsVms(vms, tenantUuid);
            }

            this.alerter.l7info("services.mt.refresh.vms.in.master.successfully", new Object[]{String.join(", ", vids), tenantUuid});
        } catch (Throwable t) {
            this.alerter.error(t);
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    @Override
    public void refreshInventory(RefreshInventoryTenantRequest request) throws HypervisorTenantDiscoveryIntegrationException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        LockResult lock = null;

        try {
            Object item = (new RunAsClosure() {
                public <T> T execute() {
                    return (T) AbstractHypervisorTenantDiscoveryIntegration.this.gr.getSingleByAttribute(AssignedDiscoveryItem.class, null, "masterTenantVid", request.getDiscoverItemMasterVid());
                }
            }).runAsSystem(request.getTenantUuid());
            if (item == null) {
                return;
            }

            String discoverItemMasterVid = request.getDiscoverItemMasterVid();
            String tenantUuid = request.getTenantUuid();
            Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
            TenantInventoryReference tenantInventoryReference = tenant.getTenantInventoryReference();
            waitTo(tenantInventoryReference);
            tenantInventoryReference = this.gr.reattach(tenantInventoryReference);
            lock = this.lockExclusively(tenantInventoryReference, this.toLockOwner(Lang.get("services.mt.refresh.inventory", new Object[]{discoverItemMasterVid, tenantUuid})), LockingConstants.LOCK_REASON.REFRESH);
            List allNodes = this.getNodes(tenantInventoryReference);
            if (CollectionUtils.isNotNullAndNotEmpty(allNodes)) {
                // The private overload changes allNodes in place, replacing this item's nodes with
                // recomputed ones; the same list is then written back.
                this.refreshInventory(discoverItemMasterVid, allNodes, tenantUuid);
                LinkedTreeMap map = this.getMap(tenantInventoryReference);
                map.put(this.getHvType().getValue(), allNodes);
                // Nodes whose vids no longer exist are dropped from every hypervisor entry of the
                // map before it is saved.
                this.cleanupInvalidInventoryNodes(map);
                tenantInventoryReference.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(map));
                this.gr.save(tenantInventoryReference);
            }

            (new RunAsClosure() {
                public <T> T execute() {
                    Identifiable reattach = AbstractHypervisorTenantDiscoveryIntegration.this.gr.reattach((Identifiable) item);
                    ((AssignedDiscoveryItem) reattach).changeState(false, false, null);
                    AbstractHypervisorTenantDiscoveryIntegration.this.gr.saveAndFlush(reattach);
                    return null;
                }
            }).runAsSystem(tenantUuid);
            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            // Elapsed time is in whole seconds; for example, a start at 10:00:00 and a finish at
            // 10:01:15.8 report 75.
            this.generateEvent(discoverItemMasterVid, tenantUuid, Seconds.secondsBetween(startDate, finishDate).getSeconds());
        } catch (Throwable t) {
            this.alerter.error(t);
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        } finally {
            this.lockService.unlock(lock);
        }

    }

    @Override
    public void updateAssignedVid(UpdateAssignedVidRequest request) throws HypervisorTenantDiscoveryIntegrationException {
        // The vid is first added to this tenant's stored nodes, then to other tenants' exclude
        // lists. Any failure is rethrown wrapped without being logged here.
        try {
            insertIntoReference(request.getTenantUuid(), request.getMasterVid(), request.getParentVidInMaster());
            addExcludeVidForOtherTenants(request.getTenantUuid(), request.getMasterVid(), request.getParentVidInMaster());
        } catch (Throwable t) {
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    /**
     * Drops a discovery item's nodes from the tenant's stored inventory and, when given, removes
     * master transporter hosts from the tenant. Both locks are requested in one call and asserted
     * before any change. Spring rolls the transaction back on any Throwable, and the locks are
     * released in finally.
     */
    @Override
    @Transactional(
            rollbackFor = {Throwable.class}
    )
    public void removeDiReferenceOutOf(RemoveDiOutOfLocalTenantRequest request) throws HypervisorTenantDiscoveryIntegrationException {
        this.alerter.l7info("services.mt.remove.assigned.di.in.reference.start", new Object[]{request.getVid(), request.getTenantUuid()});
        String discoverItemMasterVid = request.getVid();
        String tenantUuid = request.getTenantUuid();
        LockContainer lockContainer = null;

        try {
            Tenant tenant = this.gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
            TenantInventoryReference tenantInventoryReference = tenant.getTenantInventoryReference();
            waitTo(tenantInventoryReference);
            tenantInventoryReference = this.gr.reattach(tenantInventoryReference);
            List<LockRequest> lockRequests = new LinkedList();
            String lockOwner = Lang.get("services.mt.remove.assigned.di.in.reference", new Object[]{discoverItemMasterVid, String.join(", ", request.getTransporterHostMasterVid()), tenantUuid});
            lockRequests.add(LockRequest.exclusive(tenantInventoryReference, this.toLockOwner(lockOwner), true, LockingConstants.LOCK_REASON.EDIT));
            if (CollectionUtils.isNotNullAndNotEmpty(request.getTransporterHostMasterVid())) {
                lockRequests.add(LockRequest.exclusive(tenant, this.toLockOwner(lockOwner), true, LockingConstants.LOCK_REASON.EDIT));
            }

            lockContainer = this.lockService.lock(lockRequests, null);
            LockUtils.assertLocked(lockContainer);
            List<Map> allNodes = this.getNodes(tenantInventoryReference);
            if (CollectionUtils.isNullOrEmpty(allNodes)) {
                this.alerter.l7warn("services.mt.remove.empty.assigned.di.in.reference", new Object[]{request.getVid(), request.getTenantUuid()});
            } else {
                // Every top-level node whose topRootVid is the discovery item's master vid is
                // removed; other items' nodes stay.
                List newNodes = (List) allNodes.stream().filter((node) -> {
                    return !discoverItemMasterVid.equals(NodeUtils.getTopRootVid(node));
                }).collect(Collectors.toList());
                LinkedTreeMap map = this.getMap(tenantInventoryReference);
                map.put(this.getHvType().getValue(), newNodes);
                tenantInventoryReference.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(map));
                this.gr.save(tenantInventoryReference);
            }

            List<TransporterHost> collect;
            if (CollectionUtils.isNotNullAndNotEmpty(request.getTransporterHostMasterVid())) {
                // The tenant keeps only transporter hosts whose vid is not in the request's list.
                collect = (List) this.gr.reattach(tenant.getTransporterHosts()).stream().filter((t) -> {
                    return !request.getTransporterHostMasterVid().contains(InventoryTypeService.toVid(t));
                }).collect(Collectors.toList());
                tenant.setTransporterHosts(collect);
                this.gr.save(tenant);
            }

            this.alerter.l7info("services.mt.remove.assigned.di.in.reference.successfully", new Object[]{request.getVid(), request.getTenantUuid()});
        } catch (Throwable t) {
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        } finally {
            this.lockService.unlock(lockContainer);
        }

    }

    /**
     * Extension point for non-VM master items used by monitoring; the base version returns none.
     */
    protected List<Pair<String, String>> getInventoryVidInUsedByMonitoringExcludeVm(List masterInventoryVids, String tenantUuid) throws Exception {
        return Collections.emptyList();
    }

    @Override
    public List<Pair<String, String>> getInventoryVidInUsedExcludeVm(List masterInventoryVids, Tenant tenant) throws Exception {
        String tenantUuid = tenant.getUuid();
        return (List) (new RunAsClosure() {
            public <T> T execute() {
                List<Pair<String, String>> results = new ArrayList();

                try {
                    for (Object masterInventoryVidObject : masterInventoryVids) {
                        if (masterInventoryVidObject instanceof String masterInventoryVid
                                && AbstractHypervisorTenantDiscoveryIntegration.this.isAssignedItemInUse(masterInventoryVid, tenantUuid)) {
                            results.add(new ImmutablePair(masterInventoryVid, masterInventoryVid));
                        }
                    }
                    results.addAll(AbstractHypervisorTenantDiscoveryIntegration.this.getInventoryVidInUsedByMonitoringExcludeVm(masterInventoryVids, tenantUuid));
                } catch (Throwable t) {
                    AbstractHypervisorTenantDiscoveryIntegration.this.alerter.error(t);
                }
                return (T) results;
            }
        }).runAsSystem(tenantUuid);
    }

    protected boolean isAssignedItemInUse(String masterInventoryVid, String tenantUuid) {
        // Returns false when the vid's type is unknown or the tenant has no copy. If the usage
        // check fails, the item is treated as in use, so a failure never lets an item be
        // unassigned.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(masterInventoryVid);
        if (typeInfo != null && typeInfo.getClazz() != null) {
            Identifiable item = (Identifiable) this.gr.getSingleByAttribute(typeInfo.getClazz(), null, "masterTenantVid", masterInventoryVid);
            if (item == null) {
                return false;
            } else {
                try {
                    return !this.isVidReadyForDeleting(item, null, tenantUuid);
                } catch (Throwable t) {
                    this.alerter.error(t);
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    protected void insertIntoReference(String tenantUuid, String vid, String parentVid) throws Exception {
        // Adds vid as a child of the first node with parentVid, searched depth-first through the
        // stored tree. When parentVid is null or not found, vid becomes a new top-level node with
        // the first node's topRootVid. That fallback needs at least one stored node.
        LockResult lock = null;

        try {
            TenantInventoryReference tIR = this.gr.getByUuid(Tenant.class, tenantUuid).getTenantInventoryReference();
            this.waitTo(tIR);
            lock = this.lockExclusively(tIR, this.toLockOwner(Lang.get("services.mt.insert.new.vid", new Object[]{vid, parentVid, tenantUuid})), LockingConstants.LOCK_REASON.REFRESH);
            tIR = this.gr.reattach(tIR);
            List nodes = this.getNodes(tIR);
            boolean andInsert = findAndInsert(vid, parentVid, nodes);
            if (!andInsert) {
                Map newNode = new LinkedTreeMap();
                NodeUtils.setVid(newNode, vid);
                NodeUtils.setTopRootVid(newNode, NodeUtils.getTopRootVid((Map) nodes.get(0)));
                nodes.add(newNode);
            }

            LinkedTreeMap map = this.getMap(tIR);
            map.put(this.getHvType().getValue(), nodes);
            tIR.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(map));
            this.gr.save(tIR);
        } finally {
            this.lockService.unlock(lock);
        }

    }

    protected void addExcludeVidForOtherTenants(String ignoreTenantUuid, String vid, String parentVid) {
        // Adds the vid to the exclude list of its parent in another tenant's inventory. Tenants
        // are tried in query order, and the loop stops at the first tenant whose inventory was
        // updated. A null parent does nothing.
        if (parentVid != null) {
            List<Tenant> tenants = getAllTenants(ignoreTenantUuid);
            if (CollectionUtils.isNotNullAndNotEmpty(tenants)) {
                Iterator tenantIterator = tenants.iterator();

                while (tenantIterator.hasNext()) {
                    Tenant tenant = (Tenant) tenantIterator.next();
                    if (updateExcludeVid(tenant, vid, parentVid, true)) {
                        break;
                    }
                }

            }
        }
    }

    protected void removeVidFromExcludeVidsForOtherTenants(String ignoreTenantUuid, String vid) {
        // Removes the vid from other tenants' exclude lists, stopping after the first tenant whose
        // inventory changed; a null vid does nothing.
        if (vid != null) {
            List<Tenant> tenants = getAllTenants(ignoreTenantUuid);
            if (CollectionUtils.isNotNullAndNotEmpty(tenants)) {
                Iterator tenantIterator = tenants.iterator();

                while (tenantIterator.hasNext()) {
                    Tenant tenant = (Tenant) tenantIterator.next();
                    if (updateExcludeVid(tenant, vid, null, false)) {
                        break;
                    }
                }

            }
        }
    }

    protected abstract void deleteVmMaster(VirtualMachine vm);

    protected abstract ApiConstants.INVENTORY_VIEW_TYPE getViewType();

    protected void calculateUpdatingNode(Map node) throws HypervisorTenantDiscoveryIntegrationException {
        // Starts a recalculation with no inherited exclusions.
        this.calculateUpdatingNode(node, Collections.<String>emptySet());
    }

    protected void calculateUpdatingNode(Map node, Set<String> ancestorExcludeVids) throws HypervisorTenantDiscoveryIntegrationException {
        // VM nodes are left as they are. For any other type, the master entity is loaded by id and
        // passed to the type-specific overload with the exclusions inherited from ancestors.
        String masterVid = NodeUtils.getVid(node);
        TypeInfo typeInfoFromVid = InventoryTypeService.getTypeInfoFromVid(masterVid);
        if (!VirtualMachine.class.isAssignableFrom(typeInfoFromVid.getClazz())) {
            Object o = this.gr.get(typeInfoFromVid.getClazz(), InventoryTypeService.getIdFromVid(masterVid));
            this.calculateUpdatingNode(o, node, ancestorExcludeVids);
        }
    }

    protected boolean isNodeExistedInMasterTenant(String masterVid, String tenantUuid) throws HypervisorTenantDiscoveryIntegrationException {
        // True when the master still has an entity for the vid. A lookup failure is logged and
        // rethrown wrapped rather than counted as missing.
        try {
            TypeInfo info = InventoryTypeService.getTypeInfoFromVid(masterVid);
            Object o = this.gr.get(info.getClazz(), InventoryTypeService.getIdFromVid(masterVid));
            return o != null;
        } catch (Throwable t) {
            this.alerter.l7error("services.mt.checking.node.existed.error", new Object[]{masterVid, tenantUuid});
            this.alerter.error(t);
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    protected abstract void calculateUpdatingNode(Object item, Map node, Set<String> ancestorExcludeVids) throws HypervisorTenantDiscoveryIntegrationException;

    protected abstract void addNodeTo(Identifiable item, List children) throws HypervisorTenantDiscoveryIntegrationException;

    protected Map createNode(String vid, List<Identifiable> childrens) throws HypervisorTenantDiscoveryIntegrationException {
        // The for loop's update clause calls addNodeTo after each child is read. Each child
        // therefore appends its node to subNodes in order, and the children key is set only when
        // there was at least one child.
        Map node = NodeUtils.initNodeMap(vid);
        if (CollectionUtils.isNotNullAndNotEmpty(childrens)) {
            List subNodes = new ArrayList();

            Identifiable child;
            for (Iterator childIterator = childrens.iterator(); childIterator.hasNext(); addNodeTo(child, subNodes)) {
                child = (Identifiable) childIterator.next();
            }

            NodeUtils.setChildren(node, subNodes);
        }

        return node;
    }

    protected List<String> filterStaleLocalExcludeVids(List<String> excludeVidsRaw, List<String> collect) {
        // Returns the exclusions worth keeping, or null for empty input. A vid still among the
        // master's children is kept. A vid whose type is a supertype of some master child type at
        // this level is dropped as stale. Vids of other or unresolvable types are kept. For
        // example, with only VM children, an excluded VM vid no longer listed is dropped, while an
        // excluded vid of another type is kept.
        if (CollectionUtils.isNullOrEmpty(excludeVidsRaw)) {
            return null;
        } else {
            Set<Class<?>> collectTypes = new HashSet<>();
            for (String cVid : collect) {
                try { collectTypes.add(InventoryTypeService.getTypeInfoFromVid(cVid).getClazz()); }
                catch (Throwable ignored) { }
            }
            // Drops excluded vids whose type is present among the master's children but which are no longer listed there
            return excludeVidsRaw.stream().filter(vid -> {
                // Resolves the master child types once; vids whose type cannot be resolved are
                // left out of this set.
                if (collect.contains(vid)) return true;
                try {
                    Class<?> vidClass = InventoryTypeService.getTypeInfoFromVid(vid).getClazz();
                    boolean typeRepresentedInCollect = collectTypes.stream()
                            .anyMatch(ct -> vidClass.isAssignableFrom(ct));
                    if (typeRepresentedInCollect) return false;
                    return true;
                } catch (Throwable ignored) { return true; }
            }).collect(Collectors.toList());
        }
    }

    protected void processRefreshing(List<Identifiable> childrenFromMaster, Map node, Set<String> ancestorExcludeVids) throws HypervisorTenantDiscoveryIntegrationException {
        // Merges a node's stored children with its children in the master. Stale children are
        // removed, matching children are recursed into, and missing master children are added
        // unless excluded. The pruned exclude list is stored back on the node.
        List<String> collect = (List) childrenFromMaster.stream().map((i) -> {
            return InventoryTypeService.toVid(i);
        }).collect(Collectors.toList());
        List children = NodeUtils.getChildren(node) != null ? NodeUtils.getChildren(node) : new ArrayList();
        List<String> excludeVidsRaw = NodeUtils.getExcludeVids(node);
        if (CollectionUtils.isNotNullAndNotEmpty(excludeVidsRaw)) {
            // A copy, so pruning exclusions never changes the list held by the node.
            excludeVidsRaw = new ArrayList<>(excludeVidsRaw);
        }
        Set<Class<?>> masterChildTypes = new HashSet<>();
        for (Identifiable item : childrenFromMaster) {
            masterChildTypes.add(item.getClass());
        }
        // Children missing in the master are removed only when their type is one the master has at this level
        List<Object> removes = new ArrayList();
        // A child whose type cannot be resolved is removed. A child of a type the master has no
        // children of at this level is kept.
        for (Object child : children) {
            String childVid = NodeUtils.getVid((Map) child);
            if (!collect.contains(childVid)) {
                try {
                    Class<?> childClass = InventoryTypeService.getTypeInfoFromVid(childVid).getClazz();
                    boolean typeNativeAtThisLevel = masterChildTypes.stream()
                            .anyMatch(mt -> childClass.isAssignableFrom(mt));
                    if (typeNativeAtThisLevel) {
                        removes.add(child);
                    }
                } catch (Throwable t) {
                    removes.add(child);
                }
            }
        }
        children.removeAll(removes);
        // Exclusions inherited from ancestors and those on this node apply together to this level
        // and to all levels below it.
        Set<String> mergedExcludeVids = new HashSet<>();
        if (CollectionUtils.isNotNullAndNotEmpty(ancestorExcludeVids)) {
            mergedExcludeVids.addAll(ancestorExcludeVids);
        }
        if (CollectionUtils.isNotNullAndNotEmpty(excludeVidsRaw)) {
            mergedExcludeVids.addAll(excludeVidsRaw);
        }
        Set<String> excludeVidsForChildren = new HashSet<>(mergedExcludeVids);
        String containerVid = NodeUtils.getVid(node);
        // When the container itself is excluded, no new children are added under it, though
        // existing ones are still recalculated.
        boolean containerExcludedFromAssignment = StringUtils.isNotEmpty(containerVid)
                && mergedExcludeVids.contains(containerVid);
        for (Identifiable item : childrenFromMaster) {
            boolean found = false;
            String masterVid = InventoryTypeService.toVid(item);
            for (Object child : children) {
                Map childNode = (Map) child;
                if (NodeUtils.getVid(childNode).equals(masterVid)) {
                    this.calculateUpdatingNode(childNode, excludeVidsForChildren);
                    found = true;
                    break;
                }
            }
            // Example: the master has children A and B, the node has A, and B is excluded, so only
            // A is recalculated and nothing is added.
            if (!found && !mergedExcludeVids.contains(masterVid) && !containerExcludedFromAssignment) {
                this.addNodeTo(item, children);
            }
        }
        List<String> excludeVidsPersisted = filterStaleLocalExcludeVids(excludeVidsRaw, collect);
        // An empty children list is stored rather than left missing. An empty exclude list is
        // stored as null.
        NodeUtils.setChildren(node, CollectionUtils.isNotNullAndNotEmpty(children) ? children : new ArrayList<>());
        NodeUtils.setExcludeVids(node, CollectionUtils.isNotNullAndNotEmpty(excludeVidsPersisted) ? excludeVidsPersisted : null);
    }

    protected void throwClassTypeNotSupported(Object item, String key) throws HypervisorTenantDiscoveryIntegrationException {
        // Logs the item's vid and class, then throws the exception with the localised message for
        // key.
        this.alerter.l7error("services.mt.refresh.inventory.clazz.not.supported", new Object[]{InventoryTypeService.toVid(item), item.getClass()});
        throw new HypervisorTenantDiscoveryIntegrationException(Lang.get(key));
    }

    protected abstract AbstractEvent createEvent(DiscoveryItem item, Integer time);

    private List<Tenant> getAllTenants(String ignoreTenantUuid) {
        // Every tenant except the given one.
        Filter filter = Filter.create(new FilterCriterion[]{
                FilterCriterion.create("uuid", FilterCriterion.TYPE.NEQ, ignoreTenantUuid)});
        return this.gr.getList(Tenant.class, filter).getList();
    }

    private boolean updateExcludeVid(Tenant tenant, String vid, String parentVid, boolean addMore) {
        // Check, lock, then check again. The first pass runs on an unlocked parse only to decide
        // whether the lock is worth taking. After locking and reattaching, the change is
        // recomputed on fresh JSON. Nothing is saved if it no longer applies. Returns true only
        // when the change was saved; errors are logged and return false.
        TenantInventoryReference tIR = tenant.getTenantInventoryReference();
        List nodes = this.getNodes(tIR);
        boolean yes = addMore ? NodeUtils.findAndAddExcludeVid(vid, parentVid, nodes) : NodeUtils.findAndRemoveExcludeVid(vid, nodes);
        if (yes) {
            LockResult lock = null;
            try {
                waitTo(tIR);
                lock = this.lockExclusively(tIR, this.toLockOwner(Lang.get("services.mt.update.exclude.vid", new Object[]{vid, parentVid, tenant.getUuid()})), LockingConstants.LOCK_REASON.REFRESH);
                tIR = this.gr.reattach(tIR);
                nodes = this.getNodes(tIR);
                yes = addMore ? NodeUtils.findAndAddExcludeVid(vid, parentVid, nodes) : NodeUtils.findAndRemoveExcludeVid(vid, nodes);
                if (!yes) {
                    return false;
                }
                LinkedTreeMap map = this.getMap(tIR);
                map.put(this.getHvType().getValue(), nodes);
                tIR.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(map));
                this.gr.save(tIR);
            } catch (Throwable t) {
                this.alerter.error(t);
                return false;
            } finally {
                this.lockService.unlock(lock);
            }
            return yes;
        } else {
            return yes;
        }
    }

    private boolean findAndInsert(String vid, String parentVid, List nodes) {
        // Depth-first search of the stored tree. The first node with parentVid gets a new child
        // holding only vid, and the method returns true. A null parent or no match returns false.
        if (parentVid == null) {
            return false;
        } else {
            Iterator nodeIterator = nodes.iterator();

            while (nodeIterator.hasNext()) {
                Object node = nodeIterator.next();
                if (parentVid.equals(NodeUtils.getVid((Map) node))) {
                    Map newNode = new LinkedTreeMap();
                    NodeUtils.setVid(newNode, vid);
                    NodeUtils.addChild((Map) node, newNode);
                    return true;
                }
                if (NodeUtils.getChildren((Map) node) != null) {
                    boolean andInsert = findAndInsert(vid, parentVid, NodeUtils.getChildren((Map) node));
                    if (andInsert) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    private void refreshInventory(String discoverItemMasterVid, List allNodes, String tenantUuid) throws Exception {
        // Existence of every stored vid is checked in one call. Missing leaf vids are deleted
        // locally one by one, with each failure logged so the rest still run. Missing vids are
        // then pruned from the tree before it is recalculated.
        Predicate<String> exists = InventoryUtils.getExistingVids(this.gr, NodeUtils.collectAllVids(allNodes))::contains;
        for (String vid : NodeUtils.collectMissingLeafVids(allNodes, exists)) {
            try {
                this.deleteNode(vid, tenantUuid);
            } catch (Throwable t) {
                this.alerter.error(t);
            }
        }
        NodeUtils.pruneMissing(allNodes, exists);
        List updates = new ArrayList();
        List replaces = new ArrayList();
        this.calculateNodesAffected(discoverItemMasterVid, allNodes, updates, replaces, tenantUuid);
        this.generateEvent(discoverItemMasterVid, tenantUuid, null);
        // The refresh flag makes saveTrees skip its bulk removal of unassigned discovery items.
        // Only nodes of this item are passed as new and old.
        InventoryTenantDiscoveryRequest request = (new InventoryTenantDiscoveryRequest()).setOldDiscoverNodes(replaces).setDiscoverNodes(updates).setTenantUuid(tenantUuid).setRefreshFromMaster(true);
        this.assignInventoryToLocalTenant(request);
        // The nodes are swapped only after reassignment succeeded; if it throws, allNodes keeps
        // its old content and the caller saves nothing.
        allNodes.removeAll(replaces);
        allNodes.addAll(updates);
    }

    protected void generateEvent(String dIMasterVID, String tenantUuid, Integer secondsSpent) {
        // Raises the discovery event for the tenant's copy of the item in the tenant's context.
        // Failures are logged and never thrown.
        try {
            (new RunAsClosure() {
                public <T> T execute() {
                    DiscoveryItem di = (DiscoveryItem) AbstractHypervisorTenantDiscoveryIntegration.this.gr.getSingleByAttribute(AbstractHypervisorTenantDiscoveryIntegration.this.getDiscoverItemClass(), null, "masterTenantVid", dIMasterVID);
                    AbstractEvent event = AbstractHypervisorTenantDiscoveryIntegration.this.createEvent(di, secondsSpent);
                    AbstractHypervisorTenantDiscoveryIntegration.this.alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, event);
                    return null;
                }
            }).runAsSystem(tenantUuid);
        } catch (Throwable t) {
            this.alerter.error(t);
        }

    }

    private void calculateNodesAffected(String discoverItemMasterVid, List nodes, List nodesUpdated, List replaces, String tenantUuid) throws Exception {
        // Each top-level node of this discovery item is either recalculated from a clone or, when
        // gone from the master, deleted locally. Either way the original goes into replaces. Vids
        // other tenants already hold, both leaves and containers, are then removed from the
        // updated nodes.
        Iterator nodeIterator = nodes.iterator();

        while (nodeIterator.hasNext()) {
            Object node = nodeIterator.next();
            if (discoverItemMasterVid.equals(NodeUtils.getTopRootVid((Map) node))) {
                String vid = NodeUtils.getVid((Map) node);
                if (this.isNodeExistedInMasterTenant(vid, tenantUuid)) {
                    Map cloneNode = this.cloneNode((Map) node);
                    this.calculateUpdatingNode(cloneNode);
                    nodesUpdated.add(cloneNode);
                } else {
                    this.deleteNode(vid, tenantUuid);
                }

                replaces.add(node);
            }
        }

        // Vids already assigned to other tenants are taken out of the updated nodes
        Tenant tenant = this.gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
        // Collects the inventories assigned to other tenants, so the same master item is not
        // assigned to two tenants.
        List<Map> assignedInventories = this.multitenancyFencingService.getAssignedInventories(tenant.getId(), false, null);
        List<String> leafVidsFromOthers = new ArrayList<>();
        List<String> containerVidsFromOthers = new ArrayList<>();
        NodeUtils.extractVidsInUsed(leafVidsFromOthers, containerVidsFromOthers, assignedInventories);
        leafVidsFromOthers.addAll(containerVidsFromOthers);
        for (String vid : leafVidsFromOthers) {
            NodeUtils.removeVidFrom(vid, nodesUpdated);
        }

    }

    private Map cloneNode(Map node) {
        // Builds a new map carrying only the vid, topRootVid, excludeVids and children keys.
        // Children are rebuilt recursively, so recalculating the clone does not change the
        // original node or its children lists.
        Map newNode = new LinkedTreeMap();
        NodeUtils.setVid(newNode, NodeUtils.getVid(node));
        if (NodeUtils.getTopRootVid(node) != null) {
            NodeUtils.setTopRootVid(newNode, NodeUtils.getTopRootVid(node));
        }

        if (NodeUtils.getExcludeVids(node) != null) {
            NodeUtils.setExcludeVids(newNode, NodeUtils.getExcludeVids(node));
        }

        List children = new ArrayList();
        if (CollectionUtils.isNotNullAndNotEmpty(NodeUtils.getChildren(node))) {
            List sourceChildren = NodeUtils.getChildren(node);
            Iterator childIterator = sourceChildren.iterator();

            while (childIterator.hasNext()) {
                Object child = childIterator.next();
                children.add(this.cloneNode(this.cloneNode((Map) child)));
            }

            NodeUtils.setChildren(newNode, children);
        }

        return newNode;
    }

    protected LockResult lockExclusively(TenantInventoryReference tenantInventoryReference, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        // Returns the lock only after LockUtils.assertLocked has checked it. Every caller releases
        // it in a finally block.
        LockResult lock = this.lockService.lock(LockRequest.exclusive(tenantInventoryReference, owner, true, lockReason));
        return LockUtils.assertLocked(lock);
    }

    protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.mt.sync.or.assign.local.tenant", new Object[]{actionName}));
    }

    protected List getNodes(TenantInventoryReference tIR) {
        // Parses the stored JSON fresh on each call, so edits to the returned list touch nothing
        // until written back. Returns null when there is no reference, no JSON, or no entry for
        // this hypervisor type.
        LinkedTreeMap map = tIR != null && tIR.getJsonInventories() != null ? SerializationUtils.getSharedGsonInstance().fromJson(tIR.getJsonInventories(), LinkedTreeMap.class) : null;
        return map != null && map.get(this.getHvType().getValue()) != null ? (List) map.get(this.getHvType().getValue()) : null;
    }

    protected LinkedTreeMap getMap(TenantInventoryReference tIR) {
        // The whole parsed map, with entries of every hypervisor type; callers put their nodes
        // back into it so the other entries survive the rewrite.
        return tIR != null && tIR.getJsonInventories() != null ? SerializationUtils.getSharedGsonInstance().fromJson(tIR.getJsonInventories(), LinkedTreeMap.class) : null;
    }

    // Polls until the inventory reference is no longer locked
    protected void waitTo(TenantInventoryReference tenantInventoryReference) {
        // Sleeps SLEEP_DELAY between checks with no upper bound on the total wait. An interrupt is
        // recorded on the thread again rather than ending the wait.
        while (this.lockService.isLocked(tenantInventoryReference)) {
            try {
                Thread.sleep(SLEEP_DELAY);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Extension point for VMs used by monitoring; the base version reports none.
     */
    protected Set<String> getVmVidInUsedByMonitoring(List<String> tenantVmVids) {
        return new HashSet<>();
    }

    protected Set<String> getVmVidIsVmAgentInUsedOnNodes(List<VirtualMachine> list) {
        // A VM counts as used when its transporter, found by vmVid, is a VM agent whose vmVid is
        // the VM's own vid. Lookup errors count as not used here. The results are the VMs' master
        // vids, with VMs lacking one skipped.
        Set<String> results = new HashSet();
        List<VirtualMachine> vms = (List)list.stream().filter((vm) -> {
            try {
                String vid = InventoryTypeService.toVid(vm);
                TransporterHost th = this.transporterService.getByVmVid(vid);
                return th != null && th.getType() == TransporterHost.TYPE.VMAGENT && th.getVmVid().equals(vid);
            } catch (TransporterServiceException e) {
                e.printStackTrace();
                return false;
            }
        }).collect(Collectors.toList());
        Iterator vmIterator = vms.iterator();

        while(vmIterator.hasNext()) {
            VirtualMachine vm = (VirtualMachine)vmIterator.next();
            String masterTenantVid = ((CanAssignToTenant)vm).getMasterTenantVid();
            if (masterTenantVid != null) {
                results.add(masterTenantVid);
            }
        }

        return results;
    }

    protected boolean isFreeFromVmAgentOnNodes(Identifiable item) throws Exception {
        // Free when no transporter is linked or it is not a VM agent. A lookup error counts as not
        // free, so the item is kept.
        String vid = InventoryTypeService.toVid(item);

        try {
            TransporterHost th = this.transporterService.getByVmVid(vid);
            return th == null || th.getType() != TransporterHost.TYPE.VMAGENT;
        } catch (TransporterServiceException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Extension point called on the first item of each new branch in buildTrees; the base version
     * does nothing.
     */
    protected void processNodeInfo(Identifiable node) throws Exception {
    }

    /**
     * Removes tenant data that the new trees no longer cover, called before saveTrees.
     */
    protected abstract void cleanTenantInventoryData(List<TreeNodeDto> trees, String tenantUuid) throws Exception;

    private void cleanupInvalidInventoryNodes(LinkedTreeMap map) {
        // Cleans the whole map, across all hypervisor types. Removed vids are logged, and any
        // failure is logged without stopping the refresh.
        if (map != null) {
            try {
                Map<String, Object> safeMap = map;
                Set<String> existing = InventoryUtils.getExistingVids(this.gr, NodeUtils.collectAllVids(safeMap));
                List<String> removedVids = NodeUtils.cleanupInvalidNodes(safeMap, existing::contains);
                if (!removedVids.isEmpty()) {
                    this.alerter.l7info("services.mt.removed.invalid.inventory.nodes", new Object[] {String.join(", ", removedVids)});
                }
            } catch (Throwable t) {
                this.alerter.error(t);
            }
        }
    }

    /**
     * Message key per reported status. Several statuses share a key. Statuses absent here, such as
     * VALID, NOT_MIRRORED and AUTHORITY_NULL, produce no report line.
     */
    private static final Map<ProxyTransporterResolution.STATUS, String> PROXY_REPORT_KEYS = Map.of(
            ProxyTransporterResolution.STATUS.ZERO_MATCHES,         "services.mt.update.inventories.dc.notfound",
            ProxyTransporterResolution.STATUS.DUPLICATE_MATCHES,    "services.mt.update.inventories.dc.ambiguous",
            ProxyTransporterResolution.STATUS.NOT_PROXY_CAPABLE,    "services.mt.update.inventories.dc.not.proxy.capable",
            ProxyTransporterResolution.STATUS.AUTHORITY_MISSING,    "services.mt.update.inventories.dc.unresolved",
            ProxyTransporterResolution.STATUS.INVALID_MASTER_REF,   "services.mt.update.inventories.dc.unresolved",
            ProxyTransporterResolution.STATUS.LOOKUP_FAILED,        "services.mt.update.inventories.dc.unresolved",
            ProxyTransporterResolution.STATUS.PENDING_EDIT,         "services.mt.update.inventories.dc.pending",
            ProxyTransporterResolution.STATUS.AUTHORITY_PENDING,    "services.mt.update.inventories.dc.pending");

    /**
     * A discovery item's proxy fields as read in the tenant. writeProxyVid compares the live item
     * against these values before writing.
     */
    private record ProxySnapshot(String diVid, Long id, String masterTenantVid, String currentVid,
                                 String previousVid, boolean pendingChanges) {}
    /**
     * The master's committed proxy transporter for one master discovery item, with a status saying
     * whether it can be used.
     */
    private record MasterProxyAuthority(ProxyTransporterResolution.STATUS status, String masterProxyVid) {}

    /**
     * Runs in three phases in separate contexts. The tenant's mirrored items are read, their
     * master items are resolved in the master context, and decisions are written in the tenant
     * context. A tenant without reconcilable items stops after the first read.
     */
    public void reconcileProxyTransporters(Tenant tenant) throws Exception {
        String tenantUuid = tenant.getUuid();
        List<ProxySnapshot> snapshots = readMirroredItems(tenantUuid);
        if (snapshots.isEmpty()) {
            return;
        }
        Map<String, MasterProxyAuthority> authorities = readMasterAuthorities(snapshots);
        applyProxyReconciliation(tenant, snapshots, authorities);
    }

    private List<ProxySnapshot> readMirroredItems(String tenantUuid) throws Exception {
        List<ProxySnapshot> snapshots = new ArrayList<>();
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                // All mirrored items are read without a count limit, sorted by id; only those
                // implementing ReconciliableProxyDiscoveryItem become snapshots.
                Filter filter = Filter.create(COLUMN_MASTER_TENANT_VID, FilterCriterion.TYPE.NOT_NULL)
                        .withSort(COLUMN_ID, true)
                        .setUseUnlimitedCount(true);
                ListResult listResult = gr.getList(getDiscoverItemClass(), filter);
                for (Object item : listResult.getList()) {
                    if (item instanceof ReconciliableProxyDiscoveryItem di) {
                        snapshots.add(new ProxySnapshot(InventoryTypeService.toVid(di), di.getId(),
                                di.getMasterTenantVid(), di.getProxyTransporterVid(),
                                di.getProxyTransporterVidPrevious(), di.hasPendingChanges()));
                    }
                }
                return null;
            }
        }.runAsSystem(tenantUuid);
        return snapshots;
    }

    private Map<String, MasterProxyAuthority> readMasterAuthorities(List<ProxySnapshot> snapshots) throws Exception {
        // Resolves each distinct master vid once. For example, three snapshots mirroring two
        // master items cause two resolutions. Snapshots without a master vid are skipped.
        Map<String, MasterProxyAuthority> authorities = new HashMap<>();
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                for (ProxySnapshot snapshot : snapshots) {
                    String masterVid = snapshot.masterTenantVid();
                    if (masterVid == null || authorities.containsKey(masterVid)) {
                        continue;
                    }
                    authorities.put(masterVid, resolveMasterAuthority(masterVid));
                }
                return null;
            }
        }.runAsMasterSystem();
        return authorities;
    }

    private MasterProxyAuthority resolveMasterAuthority(String masterVid) {
        // Decides which master transporter the tenant must mirror. A missing master item gives
        // AUTHORITY_MISSING. A pending edit that is not settled gives AUTHORITY_PENDING. No
        // committed value gives AUTHORITY_NULL. A committed value that does not load a
        // proxy-capable transporter gives INVALID_MASTER_REF with that value. Otherwise the result
        // is VALID with the transporter's vid.
        Object masterItem = loadByVid(getDiscoverItemClass(), masterVid);
        if (masterItem instanceof ReconciliableProxyDiscoveryItem masterDi) {
            if (masterDi.hasPendingChanges() && !masterDi.isProxyTransporterSettled()) {
                return new MasterProxyAuthority(ProxyTransporterResolution.STATUS.AUTHORITY_PENDING, null);
            }
            // While an edit is pending, the previously committed value is authoritative
            String committedVid = masterDi.hasPendingChanges()
                    ? masterDi.getProxyTransporterVidPrevious()
                    : masterDi.getProxyTransporterVid();
            // The committed value is the previous vid while an edit is pending and the current vid
            // otherwise.
            if (committedVid == null) {
                return new MasterProxyAuthority(ProxyTransporterResolution.STATUS.AUTHORITY_NULL, null);
            }
            Object masterTransporter = loadByVid(TransporterHost.class, committedVid);
            if (masterTransporter instanceof TransporterHost transporter
                    && Boolean.TRUE.equals(transporter.getIsProxyTransporter())) {
                return new MasterProxyAuthority(ProxyTransporterResolution.STATUS.VALID, InventoryTypeService.toVid(transporter));
            }
            return new MasterProxyAuthority(ProxyTransporterResolution.STATUS.INVALID_MASTER_REF, committedVid);
        }
        return new MasterProxyAuthority(ProxyTransporterResolution.STATUS.AUTHORITY_MISSING, null);
    }

    private Object loadByVid(Class clazz, String vid) {
        // Returns null when the vid does not parse to an id or no entity has that id. It also
        // returns null when the loaded entity's vid differs from the given one, compared without
        // case, so an id that belongs to another type never matches.
        Long id;
        try {
            id = InventoryTypeService.getIdFromVid(vid);
        } catch (RuntimeException e) {
            return null;
        }
        if (id == null) {
            return null;
        }
        Object item = gr.get(clazz, id);
        return item != null && vid.equalsIgnoreCase(InventoryTypeService.toVid(item)) ? item : null;
    }

    private void applyProxyReconciliation(Tenant tenant, List<ProxySnapshot> snapshots,
                                          Map<String, MasterProxyAuthority> authorities) throws Exception {
        // Collects changed items for a single log line, and groups item vids by decided status for
        // the report written after the tenant-context pass.
        StringBuilder logBuilder = new StringBuilder();
        Map<ProxyTransporterResolution.STATUS, List<String>> reported = new EnumMap<>(ProxyTransporterResolution.STATUS.class);
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Local transporter lookups are cached per master proxy vid for this run, so items
                // sharing a proxy cause one query.
                Map<String, List<TransporterHost>> candidates = new HashMap<>();
                for (ProxySnapshot snapshot : snapshots) {
                    MasterProxyAuthority authority = authorities.get(snapshot.masterTenantVid());
                    ProxyTransporterResolution.STATUS status = classify(snapshot, authority, candidates);
                    // For VALID, classify has already confirmed exactly one local candidate, so
                    // its first element is the local proxy to point at.
                    String localVid = ProxyTransporterResolution.STATUS.VALID == status
                            ? InventoryTypeService.toVid(candidates.get(authority.masterProxyVid()).get(0))
                            : null;
                    ProxyTransporterResolution.Decision decision = ProxyTransporterResolution.decide(status, localVid);
                    // Grouping uses the decision's status, which can differ from the classified
                    // one.
                    reported.computeIfAbsent(decision.status(), key -> new ArrayList<>())
                            .add(snapshot.diVid());
                    // A write is attempted only when the decision requires it for the current
                    // values. The change is logged only if the write really happened, as "[item ->
                    // {old -> new}]".
                    if (ProxyTransporterResolution.requiresWrite(decision, snapshot.currentVid(),
                            snapshot.previousVid()) && writeProxyVid(snapshot, decision)) {
                        logBuilder.append("[").append(snapshot.diVid()).append(" -> {").append(snapshot.currentVid())
                                .append(" -> ").append(decision.targetVid()).append("}]");
                    }
                }
                return null;
            }
        }.runAsSystem(tenant.getUuid());
        reportProxyReconciliation(tenant, logBuilder, reported);
    }

    private ProxyTransporterResolution.STATUS classify(ProxySnapshot snapshot, MasterProxyAuthority authority,
                            Map<String, List<TransporterHost>> candidates) {
        if (snapshot.masterTenantVid() == null) {
            return ProxyTransporterResolution.STATUS.NOT_MIRRORED;
        }
        if (snapshot.pendingChanges()) {
            return ProxyTransporterResolution.STATUS.PENDING_EDIT;
        }
        if (authority == null) {
            return ProxyTransporterResolution.STATUS.AUTHORITY_MISSING;
        }
        if (ProxyTransporterResolution.STATUS.VALID != authority.status()) {
            return authority.status();
        }
        String masterProxyVid = authority.masterProxyVid();
        // A failed lookup is cached as null too, so it is not retried for later items in the same
        // run.
        if (!candidates.containsKey(masterProxyVid)) {
            candidates.put(masterProxyVid, lookupLocalTransporters(masterProxyVid));
        }
        List<TransporterHost> matches = candidates.get(masterProxyVid);
        if (matches == null) {
            return ProxyTransporterResolution.STATUS.LOOKUP_FAILED;
        }
        if (matches.isEmpty()) {
            return ProxyTransporterResolution.STATUS.ZERO_MATCHES;
        }
        if (matches.size() > 1) {
            return ProxyTransporterResolution.STATUS.DUPLICATE_MATCHES;
        }
        if (!Boolean.TRUE.equals(matches.get(0).getIsProxyTransporter())) {
            return ProxyTransporterResolution.STATUS.NOT_PROXY_CAPABLE;
        }
        return ProxyTransporterResolution.STATUS.VALID;
    }

    private List<TransporterHost> lookupLocalTransporters(String masterProxyVid) {
        // Returns the tenant's transporters whose master vid is the master proxy, with no result
        // as an empty list. Errors are logged and return null, which classify reports as
        // LOOKUP_FAILED instead of ZERO_MATCHES.
        try {
            List<TransporterHost> matches = gr.getMultipleByAttribute(TransporterHost.class, null,
                    COLUMN_MASTER_TENANT_VID, masterProxyVid);
            return matches == null ? Collections.emptyList() : matches;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    private boolean writeProxyVid(ProxySnapshot snapshot, ProxyTransporterResolution.Decision decision) throws Exception {
        // Returns false without writing when the item is gone, no longer reconcilable, or the lock
        // is not granted; such an item waits for the next reconciliation.
        Object item = gr.get(getDiscoverItemClass(), snapshot.id());
        if (!(item instanceof ReconciliableProxyDiscoveryItem di)) {
            return false;
        }
        LockResult lock = lockService.lock(LockRequest.exclusive(di,
                toLockOwner(Lang.get("services.mt.update.inventories.dc.reconcile")),
                true, true, LockingConstants.LOCK_REASON.EDIT));
        if (lock == null || lock.notGranted()) {
            return false;
        }
        // The lambda cannot assign a local variable, so the outcome goes through a one-element
        // array.
        boolean[] written = {false};
        try {
            // Writes only if the item is still in the state captured by the snapshot
            gr.write(() -> {
                // The item is reloaded inside the write. Any change since the snapshot, in master
                // vid, proxy values or pending flag, cancels the write, so a concurrent edit is
                // never overwritten.
                Object fresh = gr.get(getDiscoverItemClass(), snapshot.id());
                if (!(fresh instanceof ReconciliableProxyDiscoveryItem freshDi)
                        || !matchesSnapshot(freshDi, snapshot)) {
                    return;
                }
                // Current and previous are both set to the target, leaving the item with no
                // pending difference in its proxy value.
                freshDi.setProxyTransporterVid(decision.targetVid());
                freshDi.setProxyTransporterVidPrevious(decision.targetVid());
                gr.save(freshDi);
                written[0] = true;
            });
        } finally {
            lockService.unlock(lock);
        }
        return written[0];
    }

    private boolean matchesSnapshot(ReconciliableProxyDiscoveryItem di, ProxySnapshot snapshot) {
        // True only when all four captured fields still hold the values read into the snapshot.
        return Objects.equals(di.getMasterTenantVid(), snapshot.masterTenantVid())
                && Objects.equals(di.getProxyTransporterVid(), snapshot.currentVid())
                && Objects.equals(di.getProxyTransporterVidPrevious(), snapshot.previousVid())
                && di.hasPendingChanges() == snapshot.pendingChanges();
    }

    private void reportProxyReconciliation(Tenant tenant, StringBuilder logBuilder,
                                           Map<ProxyTransporterResolution.STATUS, List<String>> reported) {
        // All written changes go out as one info line wrapped in braces, prefixed with the tenant.
        if (logBuilder.length() > 0) {
            alerter.l7info(Options.prefixedBy(tenant), "services.mt.update.inventories.dc",
                    "{" + logBuilder + "}");
        }
        reported.forEach((status, vids) -> {
            // Statuses without a key or with no items are skipped. Each remaining status gets its
            // own message, even when two share a key. Duplicates are errors, pending states are
            // info, and every other mapped status is a warning.
            String key = PROXY_REPORT_KEYS.get(status);
            if (key == null || vids.isEmpty()) {
                return;
            }
            String items = CollectionUtils.toString(vids);
            switch (status) {
                case DUPLICATE_MATCHES -> alerter.l7error(Options.prefixedBy(tenant), key, items);
                case PENDING_EDIT, AUTHORITY_PENDING -> alerter.l7info(Options.prefixedBy(tenant), key, items);
                default -> alerter.l7warn(Options.prefixedBy(tenant), key, items);
            }
        });
    }
}
