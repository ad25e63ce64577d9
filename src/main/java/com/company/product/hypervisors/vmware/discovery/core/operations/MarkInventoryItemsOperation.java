/*
 * Walks the stored VMware inventory of one discovery item from its roots down and checks each item
 * against the server reached through the given ServiceInstance. Items found missing get condition
 * NOT_FOUND, and their ids are collected into a map keyed by inventory type; items the server
 * cannot reach get condition INACCESSIBLE. run picks the roots: without a virtual center these are
 * the item's datacenters, and with one they are the top-level folders, top-level datacenters and
 * the item's tags. checkAndMark recurses through folders and datacenters down to hosts, clusters
 * and virtual machines. markNotFound is the only place that writes to the map.
 * exceptionIfNotExists is the existence probe that the per-type branches call.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("VmwareMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private VirtualCenterService virtualCenterService;
    @Autowired
    private DatacenterService datacenterService;
    @Autowired
    private ResourcePoolService resourcePoolService;
    @Autowired
    private FolderService folderService;
    @Autowired
    private DatastoreService datastoreService;
    @Autowired
    private DatastoreClusterService datastoreClusterService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private TagService tagService;

    /**
     * Returns the type-to-ids map built during the walk, which is empty when nothing was marked.
     * The discovery item is replaced by the instance that gr.reattach returns, and every later
     * lookup uses that instance. checkAndMark catches its own failures, so the outer catch mostly
     * covers the root lookups here. Anything caught is rethrown wrapped in
     * VmwareDiscoveryServiceException.
     */
    @Transactional(readOnly = false)
    public Map<HasTypeId, Set<Long>> run(final ServiceInstance si, VmwareDiscoveryItem di, final DateTime timestamp) throws VmwareDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
            Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<HasTypeId, Set<Long>>();
            // Without a virtual center the walk starts at the discovery item's datacenters, and
            // tags are not checked at all on this path.
            if (vc == null) {
                List<Datacenter> datacenters = datacenterService.getWithDiscoveryItem(di);
                for (Datacenter datacenter : datacenters) {
                    checkAndMark(di, si, datacenter, timestamp, plannedForRemoval);
                }
            } else {
                // With a virtual center, top-level folders are walked first, then datacenters,
                // then the tags of the discovery item.
                Collection<Folder> folders = folderService.getTopLevel(vc);
                Collection<Datacenter> datacenters = datacenterService.getTopLevel(vc);
                Collection<Tag> tags = tagService.getByDi(di);
                for (Folder folder : folders) {
                    checkAndMark(di, si, folder, timestamp, plannedForRemoval);
                }
                for (Datacenter datacenter : datacenters) {
                    checkAndMark(di, si, datacenter, timestamp, plannedForRemoval);
                }
                for (Tag tag : tags) {
                    checkAndMark(di, si, tag, timestamp, plannedForRemoval);
                }
            }
            return plannedForRemoval;
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Dispatches on the runtime class of item. Containers (datacenter, folder, cluster, host)
     * first recurse into their children and then check themselves. Each type is checked only when
     * the run timestamp is later than the item's updated time. Each recursive call has its own
     * catch, so a failing child does not stop its siblings. A failure in a container's own child
     * lookups lands in this call's catch and is charged to the container. Items of any other type
     * are left untouched.
     */
    private <T extends Identifiable & Hierarchical> void checkAndMark(
            VmwareDiscoveryItem di,
            ServiceInstance si,
            T item,
            final DateTime timestamp,
            Map<HasTypeId, Set<Long>> plannedForRemoval
    ) {
        try {
            if (item instanceof Datacenter) {
                Datacenter dc = (Datacenter) item;
                Collection<Folder> folders = folderService.getByDatacenter(dc);
                Collection<EsxHost> hosts = esxHostService.getByDatacenter(dc);
                Collection<Cluster> clusters = clusterService.getForDatacenter(dc);
                Collection<ResourcePool> rpools = resourcePoolService.getByDatacenter(dc);
                Collection<Network> networks = networkService.getTopLevel(dc);
                Collection<Datastore> datastores = datastoreService.getTopLevel(dc);
                Collection<DatastoreCluster> datastoreClusters = datastoreClusterService.getTopLevel(dc);
                // The children of a datacenter are walked in a fixed order: folders, hosts,
                // clusters, resource pools, then the top-level networks, datastores and datastore
                // clusters.
                for (Folder folder : folders) {
                    checkAndMark(di, si, folder, timestamp, plannedForRemoval);
                }
                for (EsxHost esxHost : hosts) {
                    checkAndMark(di, si, esxHost, timestamp, plannedForRemoval);
                }
                for (Cluster cluster : clusters) {
                    checkAndMark(di, si, cluster, timestamp, plannedForRemoval);
                }
                for (ResourcePool resourcePool : rpools) {
                    checkAndMark(di, si, resourcePool, timestamp, plannedForRemoval);
                }
                for (Network network : networks) {
                    checkAndMark(di, si, network, timestamp, plannedForRemoval);
                }
                for (Datastore ds : datastores) {
                    checkAndMark(di, si, ds, timestamp, plannedForRemoval);
                }
                for (DatastoreCluster datastoreCluster : datastoreClusters) {
                    checkAndMark(di, si, datastoreCluster, timestamp, plannedForRemoval);
                }
                // For example, with updated at 10:00 and timestamp at 10:05, compareTo is positive
                // and the datacenter is looked up on the server. If the two times are equal or
                // updated is later, the check is skipped.
                if (timestamp.compareTo(dc.getUpdated()) > 0) {
                    com.vmware.vim25.mo.Datacenter vmwareDc = VmwareUtils.createDc(dc.getMorId(), si);
                    exceptionIfNotExists(dc, vmwareDc);
                }
            } else if (item instanceof Folder) {
                Folder f = (Folder) item;
                // A folder can hold both datacenters and subfolders, so both kinds are walked
                // before the folder itself is checked.
                Collection<Datacenter> datacenters = datacenterService.getFolderContents(f);
                for (Datacenter datacenter : datacenters) {
                    checkAndMark(di, si, datacenter, timestamp, plannedForRemoval);
                }
                Collection<Folder> folders = folderService.getFolderContents(f);
                for (Folder folder : folders) {
                    checkAndMark(di, si, folder, timestamp, plannedForRemoval);
                }
                if (timestamp.compareTo(f.getUpdated()) > 0) {
                    com.vmware.vim25.mo.Folder vmwareFolder = VmwareUtils.createFolder(f.getMorId(), si);
                    exceptionIfNotExists(f, vmwareFolder);
                }
            } else if (item instanceof Cluster) {
                Cluster c = (Cluster) item;
                // The cluster's virtual machines are checked here, and a host's machines are
                // checked again in the host branch, so the same machine can be visited twice.
                Collection<VirtualMachine> vms = virtualMachineService.getByCluster(c, false, VirtualMachine.VM_TYPE_FILTER.ALL);
                for (VirtualMachine virtualMachine : vms) {
                    checkAndMark(di, si, virtualMachine, timestamp, plannedForRemoval);
                }
                if (timestamp.compareTo(c.getUpdated()) > 0) {
                    ClusterComputeResource vmwareCluster = VmwareUtils.createCluster(c.getMorId(), si);
                    exceptionIfNotExists(c, vmwareCluster);
                }
            } else if (item instanceof EsxHost) {
                EsxHost h = (EsxHost) item;
                Collection<VirtualMachine> vms = virtualMachineService.getByEsxHost(h, false, VirtualMachine.VM_TYPE_FILTER.ALL);
                for (VirtualMachine virtualMachine : vms) {
                    checkAndMark(di, si, virtualMachine, timestamp, plannedForRemoval);
                }
                if (timestamp.compareTo(h.getUpdated()) > 0) {
                    HostSystem vmwareHost = VmwareUtils.createHostSystem(h.getMorId(), si);
                    exceptionIfNotExists(h, vmwareHost);
                    // A host that exists on the server is still rejected if more than one stored
                    // host under this discovery item has the same morId. The resulting
                    // InvalidItemDetected goes to the catch block below.
                    Collection<EsxHost> hostList = esxHostService.getByDi(di, h.getMorId());
                    if (hostList.size() > 1) {
                        throw new InvalidItemDetected(Lang.get("vmware.services.discovery.ict.duplicate.host.mor"));
                    }
                }
            } else if (item instanceof ResourcePool) {
                ResourcePool rp = (ResourcePool) item;
                if (timestamp.compareTo(rp.getUpdated()) > 0) {
                    com.vmware.vim25.mo.ResourcePool vmwareRp = VmwareUtils.createResourcePool(rp.getMorId(), si);
                    exceptionIfNotExists(rp, vmwareRp);
                }
            } else if (item instanceof VirtualMachine) {
                VirtualMachine vm = (VirtualMachine) item;
                // Unlike the other types, a virtual machine with no updated time is always
                // checked.
                if (vm.getUpdated() == null || timestamp.compareTo(vm.getUpdated()) > 0) {
                    com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
                    exceptionIfNotExists(vm, vmwareVm);
                    Collection<VirtualMachine> vmList = virtualMachineService.getByDiscoveryItem(di, vm.getMorId());
                    // When exactly one stored machine matches the morId, only a warning is logged.
                    // When more than one matches, an InvalidItemDetected is thrown and handled by
                    // the catch block.
                    if (vmList.size() == 1) {
                        alerter.l7warn(Options.prefixedBy(vm), "vmware.services.discovery.ict.vm.strange");
                    } else if (vmList.size() > 1) {
                        throw new InvalidItemDetected(Lang.get("vmware.services.discovery.ict.duplicate.vm.mor"));
                    }
                }
            } else if (item instanceof Datastore) {
                Datastore ds = (Datastore) item;
                if (timestamp.compareTo(ds.getUpdated()) > 0) {
                    com.vmware.vim25.mo.Datastore vmwareDs = VmwareUtils.createDs(ds.getMorId(), si);
                    exceptionIfNotExists(ds, vmwareDs);
                    Collection<Datastore> datastores = datastoreService.getByDi(di, ds.getMorId());
                    // Duplicate morIds among datastores, networks and datastore clusters do not
                    // throw: the item is put straight into the not-found map.
                    if (datastores.size() > 1) {
                        markNotFound(ds, plannedForRemoval);
                    }
                }
            } else if (item instanceof Network) {
                Network net = (Network) item;
                if (timestamp.compareTo(net.getUpdated()) > 0) {
                    com.vmware.vim25.mo.Network vmwareNet = VmwareUtils.createNet(net.getMorId(), si);
                    exceptionIfNotExists(net, vmwareNet);
                    Collection<Network> networks = networkService.getByDi(di, net.getMorId());
                    if (networks.size() > 1) {
                        markNotFound(net, plannedForRemoval);
                    }
                }
            } else if (item instanceof DatastoreCluster) {
                DatastoreCluster dsc = (DatastoreCluster) item;
                if (timestamp.compareTo(dsc.getUpdated()) > 0) {
                    StoragePod vmwareDatastoreCluster = VmwareUtils.createDsc(dsc.getMorId(), si);
                    exceptionIfNotExists(dsc, vmwareDatastoreCluster);
                    Collection<DatastoreCluster> datastoreClusters = datastoreClusterService.getByDi(di, dsc.getMorId());
                    if (datastoreClusters.size() > 1) {
                        markNotFound(dsc, plannedForRemoval);
                    }
                }
            } else if (item instanceof Tag) {
                Tag tag = (Tag) item;
                // Tags are not looked up on the server. Any tag last updated before the run
                // timestamp is marked not found.
                if (timestamp.compareTo(tag.getUpdated()) > 0) {
                    markNotFound(tag, plannedForRemoval);
                }
            }
        } catch (Throwable t) {
            // resolveCondition maps the throwable to a condition. NOT_FOUND adds the item to the
            // map, INACCESSIBLE is only set on the item, and any other result leaves the item
            // unchanged.
            Hierarchical.CONDITION condition = VmwareUtils.resolveCondition(t);
            if (condition == Hierarchical.CONDITION.NOT_FOUND) {
                markNotFound(item, plannedForRemoval);
            } else if (condition == Hierarchical.CONDITION.INACCESSIBLE) {
                item.setCondition(condition);
            }
            // Only InvalidItemDetected is logged as an error; other failures show up only through
            // the condition they map to.
            if (t instanceof InvalidItemDetected) {
                alerter.error(t);
            }
        }
    }

    /**
     * Sets the condition, resolves the item's inventory type from its class, and adds the item's
     * id to that type's set, creating the set on first use. For example, datastores 5 and 7 yield
     * one entry, datastore type -> {5, 7}. Adding the same id again leaves the set as it was.
     */
    private <T extends Identifiable & Hierarchical> void markNotFound(T item, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        item.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        TypeInfo type = InventoryTypeService.getTypeInfo(CommonUtils.resolveClass(item));
        Set<Long> items = plannedForRemoval.get(type.getType());
        if (items == null) {
            plannedForRemoval.put(type.getType(), items = new HashSet<Long>());
        }
        items.add(item.getId());
        alerter.l7info(Options.prefixedBy(item), "vmware.services.discovery.ict.physical.check3");
    }

    /**
     * Logs the entity's MOR value (the text "null" when it has no MOR) before and after reading
     * its name. A null name is reported as an InvalidItemDetected; any exception raised while
     * reading the name propagates to the caller's catch block.
     */
    private void exceptionIfNotExists(Identifiable item, ManagedEntity me) throws InvalidItemDetected {
        alerter.l7info(Options.prefixedBy(item), "vmware.services.discovery.ict.physical.check1", String.valueOf(me.getMOR() == null ? null : me.getMOR().getValue()));
        String name = me.getName();
        alerter.l7info(Options.prefixedBy(item), "vmware.services.discovery.ict.physical.check2", String.valueOf(me.getMOR() == null ? null : me.getMOR().getValue()), String.valueOf(name));
        if (name == null) {
            throw new InvalidItemDetected(Lang.get("vmware.services.discovery.ict.null.name"));
        }
    }
}
