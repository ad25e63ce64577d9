/*
 * Keeps stored vSphere VMs in step with discovery and answers queries and counts about them.
 * discover runs in one resolver write per VM. It finds the stored VM by MOR id under the discovery
 * item, else by identity through VmwareIdentificationService, else creates one; then it copies
 * config and runtime data, places the VM in the folder, pool, cluster, host and datastore tree
 * through the context maps with stored lookups as fallback, reconciles its disks and network
 * adapters, saves it and adds its id to the context's found VMs. Entries put in those maps earlier
 * in the run, such as hosts from EsxHostService.store, are found without a query. The remaining
 * methods read, filter, count or remove stored VMs.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmMetadata;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.identification.VmwareIdentificationService;
import com.company.product.hypervisors.vmware.discovery.core.identification.call.FindLocalVmRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachineIdentityInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stored vSphere VMs: storing a VM as discovered on its host, lookups by place in the tree and
 * the counts the summaries show.
 */
@Service("VmwareVirtualMachineService")
public class VirtualMachineService {

    /**
     * Discovery alerter: one info message per stored VM, and one warning per disk whose datastore
     * cannot be resolved.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Used only by discover, to find a stored VM by identity when no VM under the discovery item
     * has the MOR id.
     */
    @Autowired
    private VmwareIdentificationService vmwareIdentificationService;

    /**
     * Stores the VM of the request (new or updated) with its place in the tree taken from the
     * context's lookup maps, or from the stored inventory when the map has no entry. The VM's id
     * is added to the context's found VMs.
     */
    public VirtualMachine discover(DiscoveryRequest request) throws VirtualMachineServiceException {
        // Any Throwable from the vSphere calls or the resolver leaves as
        // VirtualMachineServiceException with the cause kept.
        try {
            DiscoveryContext context = request.getContext();
            com.vmware.vim25.mo.VirtualMachine raw = request.getVmwareVm();
            // One-element holder for the saved VM, since the write lambda cannot assign a local.
            final Object[] result = new Object[1];
            gr.write(() -> {
                VmwareDiscoveryItem di = gr.reattach(context.getDi());
                String morId = raw.getMOR().getValue();
                VirtualMachineConfigInfo config = raw.getConfig();
                // When several stored VMs share the MOR id under this item, the first one returned
                // is updated and the rest are left untouched.
                Collection<VirtualMachine> existing = getByDiscoveryItem(di, morId);
                // Computed before the match, so it can drive the identity search and then update
                // or seed the VM's identity info.
                VmIdentityInfo identity = identityOf(raw, config);
                VirtualMachine vm = existing.isEmpty() ? null : existing.iterator().next();
                if (vm == null) {
                    // a VM moved or registered again has a new MOR id: the stored one is found by its identity
                    // (VMs already found in this refresh are not taken twice)
                    vm = vmwareIdentificationService.findLocalVm(new FindLocalVmRequest().setIdentity(identity).setDi(di)
                            .setSkipVms(context.getFoundVms()));
                    if (vm == null) {
                        vm = new VirtualMachine();
                    }
                }
                // A VM found by identity already has an id, so it is not new: its added timestamp
                // and its template and replica flags are kept.
                boolean isNew = vm.getId() == null;
                if (vm.getIdentityInfo() == null) {
                    vm.setIdentityInfo(new VirtualMachineIdentityInfo(identity));
                } else {
                    vm.getIdentityInfo().update(identity);
                }

                // Datacenter may be null. Then lookups can only hit the context maps, and the
                // vCenter comes from the context or stays null.
                Datacenter datacenter = context.getDatacenter() == null ? null : gr.reattach(context.getDatacenter());
                VirtualCenter virtualCenter = context.getVirtualCenter() != null ? gr.reattach(context.getVirtualCenter())
                        : datacenter != null ? datacenter.getVirtualCenter() : null;

                // uuid falls back to the MOR id when the config has none. CBT counts as on only
                // when changeTrackingEnabled is TRUE, so null means off.
                vm.setName(StringUtils.unescapeVmwareUrlChars(raw.getName()))
                        .setMorId(morId)
                        .setUuid(config.getUuid() == null ? morId : config.getUuid())
                        .setInstanceUuid(config.getInstanceUuid())
                        .setGuestId(config.getGuestId())
                        .setOsType(toOsType(config.getGuestId()))
                        .setPowerState(toPowerState(raw.getRuntime().getPowerState()))
                        .setCbtEnabled(Boolean.TRUE.equals(config.changeTrackingEnabled))
                        .setDatacenter(datacenter)
                        .setVirtualCenter(virtualCenter)
                        .setUpdated(context.getTimestamp());
                // Only the guest's primary IP address is kept, and it replaces the list on each
                // run; with no address, the list is empty.
                String ip = raw.getGuest().getIpAddress();
                vm.setIpAddresses(ip == null ? new ArrayList<>() : List.of(ip));
                vm.setCondition(Hierarchical.CONDITION.NORMAL);
                // Placement and device reconciliation both run before save, so the saved VM
                // carries the new links.
                placeInTree(vm, raw, context, datacenter);
                storeDevices(vm, config, context, datacenter);
                if (isNew) {
                    // Template state is taken only when the VM is first stored.
                    vm.setAdded(context.getTimestamp()).setIsTemplate(config.isTemplate()).setIsReplica(false);
                }
                VirtualMachine saved = gr.save(vm);
                // Recorded after save, so a new VM already has its id; later discover calls pass
                // this set to findLocalVm as its skip list.
                if (context.getFoundVms() != null) {
                    context.getFoundVms().add(saved.getId());
                }
                alerter.l7info("vmware.services.discovery.found.vm", saved.getName(), morId);
                result[0] = saved;
                return;
            });
            return (VirtualMachine) result[0];
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The identity of a VM on its host, by which a VM that got a new MOR id is found again.
     */
    private static VmIdentityInfo identityOf(com.vmware.vim25.mo.VirtualMachine raw, VirtualMachineConfigInfo config) {
        // MAC addresses of every ethernet card, in device order.
        List<String> macs = new ArrayList<>();
        if (config.getHardware() != null && config.getHardware().getDevice() != null) {
            for (VirtualDevice device : config.getHardware().getDevice()) {
                if (device instanceof VirtualEthernetCard nic && nic.getMacAddress() != null) {
                    macs.add(nic.getMacAddress());
                }
            }
        }
        String locationId = null;
        if (config.getExtraConfig() != null) {
            for (OptionValue option : config.getExtraConfig()) {
                // The uuid.location key is matched case-insensitively; if it appears more than
                // once, the last value wins.
                if (option != null && "uuid.location".equalsIgnoreCase(option.getKey()) && option.getValue() != null) {
                    locationId = String.valueOf(option.getValue());
                }
            }
        }
        return new VmIdentityInfo(StringUtils.unescapeVmwareUrlChars(raw.getName()), raw.getMOR().getValue(), config.getUuid(),
                config.getInstanceUuid(), locationId, config.getFiles() == null ? null : config.getFiles().getVmPathName(),
                config.getGuestId(), config.getVersion(), macs, null, false);
    }

    /**
     * Sets the resource pool, host, cluster, folder and configuration datastore from the VM's
     * parents on the host.
     */
    private void placeInTree(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine raw, DiscoveryContext context,
                             Datacenter datacenter) {
        // The VM folder is the nearest folder above the VM.
        ManagedEntity parent = raw.getParent();
        // Walks up from the VM's parent to the first entity whose MOR type is Folder; if there is
        // none, the folder is cleared.
        while (parent != null && !"Folder".equals(parent.getMOR().getType())) {
            parent = parent.getParent();
        }
        vm.setFolder(parent == null ? null : lookup(context.getFolders(), parent.getMOR().getValue(), Folder.class, datacenter));
        // The resource pool, and the cluster or standalone host that owns it.
        com.vmware.vim25.mo.ResourcePool rawPool = raw.getResourcePool();
        vm.setResourcePool(rawPool == null ? null : lookup(context.getResourcePools(), rawPool.getMOR().getValue(), ResourcePool.class, datacenter));
        // The pool's owner is its nearest ancestor of type ClusterComputeResource or
        // ComputeResource.
        ManagedEntity owner = rawPool == null ? null : rawPool.getParent();
        while (owner != null && !"ClusterComputeResource".equals(owner.getMOR().getType())
                && !"ComputeResource".equals(owner.getMOR().getType())) {
            owner = owner.getParent();
        }
        // A cluster owner sets the cluster and a standalone ComputeResource clears it. When no
        // owner is found, or there is no pool, the stored cluster stays as it was.
        if (owner != null && "ClusterComputeResource".equals(owner.getMOR().getType())) {
            vm.setCluster(lookup(context.getClusters(), owner.getMOR().getValue(), Cluster.class, datacenter));
        } else if (owner != null) {
            vm.setCluster(null);
        }
        // The host it runs on.
        com.vmware.vim25.ManagedObjectReference hostMor = raw.getRuntime().getHost();
        // Without a host MOR, the stored host is kept; with one, the host is replaced by the
        // lookup result, which may be null.
        if (hostMor != null) {
            vm.setHost(lookup(context.getEsxHosts(), hostMor.getValue(), EsxHost.class, datacenter));
        }
        if (vm.getHost() == null && vm.getCluster() != null) {
            // A clustered VM runs on one of the cluster's hosts; the first one stands in until the
            // host is known.
            List<EsxHost> hosts = gr.getMultipleByAttribute(EsxHost.class, null, "cluster", vm.getCluster());
            // The cluster's hosts are queried with no restriction, so which host stands in depends
            // on the order the resolver returns.
            if (!hosts.isEmpty()) {
                vm.setHost(hosts.get(0));
            }
        }
        com.vmware.vim25.mo.Datastore[] datastores = raw.getDatastores();
        // Only the VM's first datastore becomes its config location; with none, the previous value
        // stays.
        if (datastores.length > 0) {
            vm.setConfigLocation(lookup(context.getDatastores(), datastores[0].getMOR().getValue(), Datastore.class, datacenter));
        }
    }

    /**
     * Brings the VM's disks and network adapters in line with its virtual hardware: a disk is
     * matched by its device key, an adapter by its MAC address; devices the VM no longer has are
     * dropped. A disk whose datastore is not known is skipped.
     */
    private void storeDevices(VirtualMachine vm, VirtualMachineConfigInfo config, DiscoveryContext context, Datacenter datacenter) {
        // Without virtual hardware info, the stored disks and adapters are left unchanged rather
        // than cleared.
        if (config.getHardware() == null || config.getHardware().getDevice() == null) {
            return;
        }
        List<VirtualDisk> disks = new ArrayList<>();
        List<VirtualNic> nics = new ArrayList<>();
        for (VirtualDevice device : config.getHardware().getDevice()) {
            String label = device.getDeviceInfo() == null ? null : device.getDeviceInfo().getLabel();
            if (device instanceof com.vmware.vim25.VirtualDisk rawDisk
                    && rawDisk.getBacking() instanceof VirtualDeviceFileBackingInfo backing && backing.getFileName() != null) {
                String fileName = backing.getFileName();
                // The datastore name is the bracketed prefix of the file name: [ds1] vm1/vm1.vmdk
                // gives ds1. A file name without the bracket prefix gives null, so the disk is
                // skipped below.
                String datastoreName = fileName.startsWith("[") && fileName.indexOf(']') > 0 ? fileName.substring(1, fileName.indexOf(']')) : null;
                Datastore datastore = findDatastore(context, datastoreName, datacenter);
                if (datastore == null) {
                    alerter.l7warn("vmware.services.discovery.disk.no.datastore", vm.getName(), fileName);
                    // A skipped disk is absent from disks, so the retainAll below also drops any
                    // stored copy of it.
                    continue;
                }
                // Matched by device key; a new disk is linked to the VM and keyed before its
                // fields are set.
                VirtualDisk disk = vm.getVirtualDisks().stream().filter(d -> Integer.valueOf(rawDisk.getKey()).equals(d.getIdentifier()))
                        .findFirst().orElseGet(() -> new VirtualDisk().setInstalledInVm(vm).setIdentifier(rawDisk.getKey()));
                // The default name counts the disks kept so far, so the third kept disk without a
                // label is Hard disk 3. Capacity, allocated and allocated-with-snapshots all take
                // the configured capacity. The io filters are joined with commas, or set to null
                // when there are none.
                disk.setName(label == null ? "Hard disk " + (disks.size() + 1) : label).setCapacityInKb(rawDisk.getCapacityInKB())
                        .setAllocatedInKb(rawDisk.getCapacityInKB()).setAllocatedWithSnapshotsInKb(rawDisk.getCapacityInKB())
                        .setFileName(fileName).setType(VirtualDisk.TYPE.FLAT).setDatastore(datastore)
                        .setIoFilter(rawDisk.getIofilterLength() == 0 ? null : String.join(",", rawDisk.getIofilter()))
                        .setSupportedState(VirtualDisk.SUPPORTED_STATE.SUPPORTED).setValid(true).setUpdated(context.getTimestamp());
                disks.add(disk);
            } else if (device instanceof VirtualEthernetCard rawNic && rawNic.getMacAddress() != null) {
                String networkMorId = null;
                // A standard adapter's network MOR id comes from its backing network and a
                // distributed one's from its port's portgroup key. Any other backing leaves it
                // null, so the adapter gets no network.
                if (rawNic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo backing && backing.getNetwork() != null) {
                    networkMorId = backing.getNetwork().getValue();
                } else if (rawNic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo backing && backing.getPort() != null) {
                    networkMorId = backing.getPort().getPortgroupKey();
                }
                // Matched by MAC, so an adapter whose MAC changed becomes a new adapter and the
                // old one is dropped.
                VirtualNic nic = vm.getVirtualNics().stream().filter(n -> rawNic.getMacAddress().equals(n.getMac()))
                        .findFirst().orElseGet(() -> new VirtualNic().setInstalledInVm(vm).setMac(rawNic.getMacAddress()));
                nic.setName(label == null ? "Network adapter " + (nics.size() + 1) : label)
                        .setNetwork(networkMorId == null ? null : lookup(context.getNetworks(), networkMorId, Network.class, datacenter))
                        .setUpdated(context.getTimestamp());
                nics.add(nic);
            }
        }
        // Stored devices missing from this pass are removed, then new ones are appended. Devices
        // that are neither file-backed disks nor adapters with a MAC never enter the lists, so
        // they are removed too.
        vm.getVirtualDisks().retainAll(disks);
        disks.stream().filter(d -> !vm.getVirtualDisks().contains(d)).forEach(vm.getVirtualDisks()::add);
        vm.getVirtualNics().retainAll(nics);
        nics.stream().filter(n -> !vm.getVirtualNics().contains(n)).forEach(vm.getVirtualNics()::add);
    }

    /**
     * Finds a datastore by name: the first match among the context's datastores, else, when a
     * datacenter is known, the stored one in that datacenter; a null name gives null.
     */
    private Datastore findDatastore(DiscoveryContext context, String name, Datacenter datacenter) {
        if (name == null) {
            return null;
        }
        if (context.getDatastores() != null) {
            for (Datastore datastore : context.getDatastores().values()) {
                if (name.equals(datastore.getName())) {
                    return gr.reattach(datastore);
                }
            }
        }
        return datacenter == null ? null : gr.getSingleByAttribute(Datastore.class, null, "name", name, Datastore.DATACENTER_COLUMN, datacenter);
    }

    /**
     * Resolves an entity by MOR id: from the context map when present (reattached), else from the
     * stored entities of the datacenter for the six listed types; any other class, or a null
     * datacenter, gives null. For example, a host stored earlier in this run by
     * EsxHostService.store is found in the host map without a query.
     */
    private <T> T lookup(java.util.Map<String, T> map, String morId, Class<T> clazz, Datacenter datacenter) {
        T found = map == null ? null : map.get(morId);
        if (found != null) {
            return gr.reattach(found);
        }
        if (datacenter == null) {
            return null;
        }
        if (clazz == Folder.class || clazz == Datastore.class || clazz == ResourcePool.class || clazz == Cluster.class
                || clazz == EsxHost.class || clazz == Network.class) {
            return gr.getSingleByAttribute(clazz, null, "morId", morId, "datacenter", datacenter);
        }
        return null;
    }

    /**
     * Null or any unlisted power state maps to UNKNOWN.
     */
    private static VmSummaryProvider.POWER_STATE toPowerState(VirtualMachinePowerState state) {
        if (state == null) {
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
        switch (state) {
            case POWERED_ON:
                return VmSummaryProvider.POWER_STATE.ON;
            case POWERED_OFF:
                return VmSummaryProvider.POWER_STATE.OFF;
            case SUSPENDED:
                return VmSummaryProvider.POWER_STATE.SUSPENDED;
            default:
                return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
    }

    /**
     * WINDOWS when the lower-cased guest id starts with win, LINUX when it contains one of the
     * listed names, else UNKNOWN. So windows9_64Guest gives WINDOWS, rhel8_64Guest gives LINUX,
     * and darwin64Guest gives UNKNOWN, since win is not at its start.
     */
    private static com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE toOsType(String guestId) {
        if (guestId == null) {
            return com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.UNKNOWN;
        }
        String id = guestId.toLowerCase();
        if (id.startsWith("win")) {
            return com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.WINDOWS;
        }
        if (id.contains("linux") || id.contains("ubuntu") || id.contains("rhel") || id.contains("centos")
                || id.contains("debian") || id.contains("sles") || id.contains("oracle") || id.contains("fedora")) {
            return com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.LINUX;
        }
        return com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.UNKNOWN;
    }

    /**
     * Builds backup metadata inside a resolver read from the request's job fields and the stored
     * VM's template flag; a source object that is not a VirtualMachine fails the cast and is
     * wrapped.
     */
    public VmMetadata collectVmMetadata(CreateSavepointMetadataRequest request) throws VirtualMachineServiceException {
        try {
            final Object[] result = new Object[1];
            gr.read(() -> {
                VirtualMachine vm = gr.reattach((VirtualMachine) request.getSourceObject());
                result[0] = new VmMetadata()
                        .setJobUuid(request.getJobUuid())
                        .setJobName(request.getJobName())
                        .setJobScheduleName(request.getJobScheduleName())
                        .setExpired(request.getExpired())
                        .setUseJobRetention(request.getUseJobRetention())
                        .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                                request.getProtectedPolicy()))
                        .setBackupEncryptionInfo(request.getBackupEncryptionInfo())
                        .setVmTemplate(vm.isVmTemplate());
                return;
            });
            return (VmMetadata) result[0];
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The VMs with this MOR id under the discovery item (normally one).
     */
    public Collection<VirtualMachine> getByDiscoveryItem(VmwareDiscoveryItem di, String morId) throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> result = new ArrayList<>();
            // All VMs with the MOR id are loaded and filtered by discovery item id; a null di, or
            // a VM without a discovery item, gives no match.
            for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "morId", morId)) {
                VmwareDiscoveryItem vmDi = vm.getDiscoveryItem();
                if (vmDi != null && di != null && vmDi.getId().equals(di.getId())) {
                    result.add(vm);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Resolver query on the cluster attribute in NAME_ASC_CI order, then narrowed by filter.
     */
    public Collection<VirtualMachine> getByCluster(Cluster cluster, boolean accessibleOnly, VirtualMachine.VM_TYPE_FILTER filter)
            throws VirtualMachineServiceException {
        try {
            return filter(gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "cluster", cluster), accessibleOnly, filter);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Same as getByCluster, on the host attribute.
     */
    public Collection<VirtualMachine> getByEsxHost(EsxHost host, boolean accessibleOnly, VirtualMachine.VM_TYPE_FILTER filter)
            throws VirtualMachineServiceException {
        try {
            return filter(gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "host", host), accessibleOnly, filter);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    private static List<VirtualMachine> filter(List<VirtualMachine> vms, boolean accessibleOnly, VirtualMachine.VM_TYPE_FILTER filter) {
        List<VirtualMachine> result = new ArrayList<>();
        for (VirtualMachine vm : vms) {
            // Inaccessible VMs are dropped only when accessibleOnly is set.
            if (accessibleOnly && !vm.isAccessible()) {
                continue;
            }
            // VM keeps non-templates, TEMPLATE keeps templates, and any other filter value keeps
            // both; the input order is kept.
            if (filter == VirtualMachine.VM_TYPE_FILTER.VM && vm.isVmTemplate()
                    || filter == VirtualMachine.VM_TYPE_FILTER.TEMPLATE && !vm.isVmTemplate()) {
                continue;
            }
            result.add(vm);
        }
        return result;
    }

    /**
     * @return the number of VMs (one) and of templates (two) on the host
     */
    public Pair<Integer, Integer> countByEsxHost(EsxHost host, boolean accessibleOnly) throws VirtualMachineServiceException {
        int vms = 0;
        int templates = 0;
        // Counted from the ALL listing, so templates are included: three VMs and one template give
        // (3, 1).
        for (VirtualMachine vm : getByEsxHost(host, accessibleOnly, VirtualMachine.VM_TYPE_FILTER.ALL)) {
            if (vm.isVmTemplate()) {
                templates++;
            } else {
                vms++;
            }
        }
        return new ImmutablePair<>(vms, templates);
    }

    /**
     * The VMs directly in the folder.
     */
    public int countDescendantsByFolder(Folder folder) throws VirtualMachineServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, null, "folder", folder);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * How many of the given inventory VIDs are VMs and how many are templates; other VIDs are not
     * counted.
     */
    public CountVmTypesResponse countVmTypes(List<String> vids) {
        try {
            int vms = 0;
            int templates = 0;
            for (String vid : vids) {
                // Each VID is converted to an id and loaded as a VirtualMachine; a duplicate VID
                // is counted each time it appears.
                Object item = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(vid));
                // An item counts only when it is a VirtualMachine and its VID starts with VM-.
                if (item instanceof VirtualMachine vm && vid.startsWith("VM-")) {
                    if (vm.isVmTemplate()) {
                        templates++;
                    } else {
                        vms++;
                    }
                }
            }
            return new CountVmTypesResponse(vms, templates);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean exists(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            // A null VM, or one without an id, is reported as absent without a query.
            return vm != null && vm.getId() != null && gr.exists(VirtualMachine.class, vm.getId());
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Whether the stored VM is powered on.
     */
    public boolean isRunning(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            // Reads the stored copy by id, so the answer reflects the last saved power state
            // rather than the passed object's; no stored VM gives false.
            VirtualMachine stored = gr.get(VirtualMachine.class, vm.getId());
            return stored != null && stored.isPoweredOn();
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    public void remove(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            // The VM is reattached inside the write before it is removed.
            gr.write(() -> gr.remove(gr.reattach(vm)));
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }
}
