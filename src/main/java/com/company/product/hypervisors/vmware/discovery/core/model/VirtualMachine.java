/*
 * Persists one discovered vSphere virtual machine or template. It holds identity (uuid, instance
 * uuid, managed-object id), power and template state, guest and hardware details, replication
 * settings, and links into the inventory tree. Disks and NICs are owned through cascading
 * one-to-many lists, tags through a join table, and savepoints through a cascading list kept in
 * creation order. Derived values are recomputed on each call by walking the disk or NIC list, with
 * a null list read as empty: capacity totals, network and storage names, and the real-time
 * replication disk set. getParent chooses the nearest of six optional links and isAccessible
 * checks upward from it, while updateItem and cloneInstance share one scalar copy routine.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A vSphere VM (or VM template) row. JPQL queries use the entity name "VmwareVirtualMachine".
 * Its place in the tree: the host it runs on, its cluster, resource pool and VM folder.
 */
@Entity(name = "VmwareVirtualMachine")
@Table(name = "vmware_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine,
        DatacenterAware, CanAssignToTenant, DiscoveryItemAware<VmwareDiscoveryItem>, ItemMonitorable {

    /**
     * Entity property names matching the fields below, not database columns; for example,
     * COLUMN_IS_TEMPLATE is the field isTemplate and COLUMN_HOST is the field host, whose column
     * is EsxHostId.
     */
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_MOR_ID = "morId";
    public static final String COLUMN_HOST = "host";
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_FOLDER = "folder";
    public static final String COLUMN_DATACENTER = "datacenter";
    public static final String COLUMN_VIRTUAL_CENTER = "virtualCenter";
    public static final String COLUMN_IS_TEMPLATE = "isTemplate";

    /**
     * Which machines a lookup returns: plain VMs, templates or both.
     */
    public enum VM_TYPE_FILTER {
        ALL,
        VM,
        TEMPLATE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The BIOS UUID.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "InstanceUuid", nullable = true)
    private String instanceUuid;

    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    /**
     * Required by the schema; isAccessible calls isNormal on it without a null check.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "PowerState", nullable = false)
    private VmSummaryProvider.POWER_STATE powerState;

    /**
     * Starts as FALSE so a new VM satisfies the non-null column. isVmTemplate and getSubType also
     * read a null as "not a template".
     */
    @Basic
    @Column(name = "IsTemplate", nullable = false)
    private Boolean isTemplate = Boolean.FALSE;

    @Basic
    @Column(name = "GuestId", nullable = true)
    private String guestId;

    @Basic
    @Column(name = "OsType", nullable = true)
    private OS_TYPE osType;

    @Basic
    @Column(name = "CoreCount", nullable = true)
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize", nullable = true)
    private Long memorySize;

    /**
     * Nullable; supportsCbt treats an unknown version as able to use changed block tracking.
     */
    @Basic
    @Column(name = "HwVersion", nullable = true)
    private Long hwVersion;

    /**
     * Every address joined with commas, up to 4096 characters.
     */
    @Basic
    @Column(name = "IpAddress", nullable = true, length = 4096)
    private String ipAddress;

    @Basic
    @Column(name = "CbtEnabled", nullable = true)
    private Boolean cbtEnabled;

    @Basic
    @Column(name = "Rpo", nullable = true)
    private Integer rpo;

    @Basic
    @Column(name = "RealtimeReplicationSupported", nullable = true)
    private Boolean realtimeReplicationSupported;

    @Basic
    @Column(name = "ReplicationState", nullable = true)
    private REPLICATION_STATE replicationState;

    @Basic
    @Column(name = "IsReplica", nullable = true)
    private Boolean isReplica;

    @Embedded
    private FaultToleranceConfigInfo faultToleranceConfigInfo;

    /**
     * Owned one-to-one: cascade ALL persists and removes the identity row together with the VM.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "IdentityInfoId", nullable = true)
    private VirtualMachineIdentityInfo identityInfo;

    /**
     * Owned the same way as identityInfo; neither is carried over by update or cloneInstance.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "OriginalInfoId", nullable = true)
    private OriginalInfo originalInfo;

    @ManyToOne
    @JoinColumn(name = "VirtualCenterId", nullable = true)
    private VirtualCenter virtualCenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = true)
    private Datacenter datacenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EsxHostId", nullable = true)
    private EsxHost host;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = true)
    private Cluster cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ResourcePoolId", nullable = true)
    private ResourcePool resourcePool;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FolderId", nullable = true)
    private Folder folder;

    /**
     * The datastore that holds the VM's configuration (.vmx) file.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ConfigDatastoreId", nullable = true)
    private Datastore configLocation;

    /**
     * The disk's installedInVm field owns the foreign key. Cascade ALL persists and removes disks
     * with the VM, orphanRemoval deletes a disk dropped from this list, and the list loads ordered
     * by disk name.
     */
    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualDisk> virtualDisks = new ArrayList<>();

    /**
     * Owned like the disks: NICs are saved and removed with the VM, and a NIC taken out of the
     * list is deleted.
     */
    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualNic> virtualNics = new ArrayList<>();

    /**
     * Tags are shared between VMs and have no cascade. Removing a tag from this list deletes only
     * its row in vmware_VirtualMachineTags, never the tag itself.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_VirtualMachineTags", joinColumns = @JoinColumn(name = "VirtualMachineId"),
            inverseJoinColumns = @JoinColumn(name = "TagId"))
    private List<Tag> tags = new ArrayList<>();

    /**
     * Ascending creation order puts the newest savepoint last, which getLastSavepoint relies on.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "VmwareVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    public VirtualMachine setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualMachine setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public VirtualMachine setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public VirtualMachine setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public VirtualMachine setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    @Override
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return powerState;
    }

    public VirtualMachine setPowerState(VmSummaryProvider.POWER_STATE powerState) {
        this.powerState = powerState;
        return this;
    }

    /**
     * A null power state counts as not powered on.
     */
    @Override
    public boolean isPoweredOn() {
        return VmSummaryProvider.POWER_STATE.ON == powerState;
    }

    /**
     * Compares against TRUE, so a null flag counts as a plain VM.
     */
    @Override
    public boolean isVmTemplate() {
        return Boolean.TRUE.equals(isTemplate);
    }

    public VirtualMachine setIsTemplate(Boolean isTemplate) {
        this.isTemplate = isTemplate;
        return this;
    }

    public String getGuestId() {
        return guestId;
    }

    public VirtualMachine setGuestId(String guestId) {
        this.guestId = guestId;
        return this;
    }

    /**
     * A null stored type is reported as UNKNOWN; update copies the raw field, so null is preserved
     * across copies.
     */
    @Override
    public OS_TYPE getOsType() {
        return osType == null ? OS_TYPE.UNKNOWN : osType;
    }

    public VirtualMachine setOsType(OS_TYPE osType) {
        this.osType = osType;
        return this;
    }

    /**
     * Goes through getOsType, so an unset type is UNKNOWN and yields false.
     */
    @Override
    public boolean isWindowsPlatform() {
        return getOsType() == OS_TYPE.WINDOWS;
    }

    public Integer getCoreCount() {
        return coreCount;
    }

    public VirtualMachine setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public VirtualMachine setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public Long getHwVersion() {
        return hwVersion;
    }

    public VirtualMachine setHwVersion(Long hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    @Override
    public List<String> getIpAddresses() {
        return ipAddress == null || ipAddress.isEmpty() ? Collections.emptyList() : Arrays.asList(ipAddress.split(","));
    }

    public VirtualMachine setIpAddresses(List<String> ipAddresses) {
        this.ipAddress = ipAddresses == null || ipAddresses.isEmpty() ? null : String.join(",", ipAddresses);
        return this;
    }

    @Override
    public Boolean getCbtEnabled() {
        return cbtEnabled;
    }

    public VirtualMachine setCbtEnabled(Boolean cbtEnabled) {
        this.cbtEnabled = cbtEnabled;
        return this;
    }

    /**
     * Changed block tracking needs virtual hardware 7 or later.
     */
    @Override
    public boolean supportsCbt() {
        // Worked cases: hwVersion 4 gives false, while 7 or 13 gives true. A null version also
        // gives true, because the null test short-circuits the comparison.
        return hwVersion == null || hwVersion >= 7;
    }

    /**
     * Whether a savepoint may be a backup of this VM: its hardware UUID is this VM's UUID.
     */
    public boolean isSourceItemCandidate(Savepoint savepoint) {
        // False when the savepoint has no hardware uuid. It is also false when this VM's uuid is
        // null, since equals(null) returns false.
        return savepoint.getHwUuid() != null && savepoint.getHwUuid().equals(getUuid());
    }

    public Integer getRpo() {
        return rpo;
    }

    public VirtualMachine setRpo(Integer rpo) {
        this.rpo = rpo;
        return this;
    }

    /**
     * A null flag, as on rows never set, reads as false.
     */
    public boolean isRealtimeReplicationSupported() {
        return Boolean.TRUE.equals(realtimeReplicationSupported);
    }

    /**
     * The parameter is a primitive, so once this setter runs the field can no longer be null.
     */
    public VirtualMachine setRealtimeReplicationSupported(boolean realtimeReplicationSupported) {
        this.realtimeReplicationSupported = realtimeReplicationSupported;
        return this;
    }

    /**
     * The disks that real-time replication can protect: those with the product's I/O filter
     * attached and not on an IDE controller.
     */
    public List<VirtualDisk> getRealtimeReplicationDisks() {
        // The filter tests only isRtrSupported: a disk is kept when it returns TRUE and skipped
        // when it returns null or FALSE. A new list is built on every call, and a null disk list
        // gives an empty result.
        List<VirtualDisk> result = new ArrayList<>();
        for (VirtualDisk disk : safe(virtualDisks)) {
            if (Boolean.TRUE.equals(disk.isRtrSupported())) {
                result.add(disk);
            }
        }
        return result;
    }

    /**
     * Rebuilds the filtered list just to count it.
     */
    public int getRealtimeReplicationDiskCount() {
        return getRealtimeReplicationDisks().size();
    }

    /**
     * Sums capacity over the filtered disks only, counting a missing size as 0. For example,
     * replication disks of 100 KB and null give 100.
     */
    public Long getRealtimeReplicationCapacityKb() {
        long size = 0L;
        for (VirtualDisk disk : getRealtimeReplicationDisks()) {
            size += disk.getCapacityInKb() == null ? 0L : disk.getCapacityInKb();
        }
        return size;
    }

    /**
     * Same walk as the capacity total, but summing allocated sizes of the filtered disks.
     */
    public Long getRealtimeReplicationAllocatedKb() {
        long size = 0L;
        for (VirtualDisk disk : getRealtimeReplicationDisks()) {
            size += disk.getAllocatedInKb() == null ? 0L : disk.getAllocatedInKb();
        }
        return size;
    }

    @Override
    public REPLICATION_STATE getReplicationState() {
        // A null stored state is reported as UNKNOWN.
        return replicationState == null ? REPLICATION_STATE.UNKNOWN : replicationState;
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        this.replicationState = replicationState;
    }

    @Override
    public boolean isReplica() {
        // A null flag counts as not a replica.
        return Boolean.TRUE.equals(isReplica);
    }

    public VirtualMachine setIsReplica(Boolean isReplica) {
        this.isReplica = isReplica;
        return this;
    }

    public FaultToleranceConfigInfo getFaultToleranceConfigInfo() {
        // An embedded object with every column null is loaded as null: the VM is not fault tolerant.
        return faultToleranceConfigInfo;
    }

    public VirtualMachine setFaultToleranceConfigInfo(FaultToleranceConfigInfo faultToleranceConfigInfo) {
        this.faultToleranceConfigInfo = faultToleranceConfigInfo;
        return this;
    }

    public VirtualMachineIdentityInfo getIdentityInfo() {
        return identityInfo;
    }

    public VirtualMachine setIdentityInfo(VirtualMachineIdentityInfo identityInfo) {
        this.identityInfo = identityInfo;
        return this;
    }

    public OriginalInfo getOriginalInfo() {
        return originalInfo;
    }

    public VirtualMachine setOriginalInfo(OriginalInfo originalInfo) {
        this.originalInfo = originalInfo;
        return this;
    }

    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public VirtualMachine setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }

    @Override
    public Datacenter getDatacenter() {
        return datacenter;
    }

    public VirtualMachine setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    @Override
    public EsxHost getHost() {
        return host;
    }

    public VirtualMachine setHost(EsxHost host) {
        this.host = host;
        return this;
    }

    @Override
    public Cluster getCluster() {
        return cluster;
    }

    public VirtualMachine setCluster(Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    /**
     * Depends only on the cluster link being set; a host outside any cluster gives false.
     */
    @Override
    public boolean isClustered() {
        return cluster != null;
    }

    public ResourcePool getResourcePool() {
        return resourcePool;
    }

    public VirtualMachine setResourcePool(ResourcePool resourcePool) {
        this.resourcePool = resourcePool;
        return this;
    }

    public Folder getFolder() {
        return folder;
    }

    public VirtualMachine setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }

    public Datastore getConfigLocation() {
        return configLocation;
    }

    public VirtualMachine setConfigLocation(Datastore configLocation) {
        this.configLocation = configLocation;
        return this;
    }

    @Override
    public List<VirtualDisk> getVirtualDisks() {
        return virtualDisks;
    }

    public VirtualMachine setVirtualDisks(List<VirtualDisk> virtualDisks) {
        this.virtualDisks = virtualDisks;
        return this;
    }

    /**
     * Storage is exposed only through virtual disks here, so this always returns the shared
     * immutable empty list.
     */
    @Override
    public List<? extends Volume> getVirtualVolumes() {
        return Collections.emptyList();
    }

    @Override
    public List<VirtualNic> getVirtualNics() {
        return virtualNics;
    }

    public VirtualMachine setVirtualNics(List<VirtualNic> virtualNics) {
        this.virtualNics = virtualNics;
        return this;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public VirtualMachine setTags(List<Tag> tags) {
        this.tags = tags;
        return this;
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    public VirtualMachine setSavepoints(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
        return this;
    }

    /**
     * Relies on the savepoints list being loaded in ascending creation order, so the last element
     * is the newest. A null or empty list gives null.
     */
    @Override
    public Savepoint getLastSavepoint() {
        return savepoints != null && !savepoints.isEmpty() ? savepoints.get(savepoints.size() - 1) : null;
    }

    @Override
    public String getLastSavepointUuid() {
        // Null when there is no savepoint; otherwise the newest savepoint's uuid.
        Savepoint last = getLastSavepoint();
        return last == null ? null : last.getUuid();
    }

    @Override
    public DateTime getAdded() {
        return added;
    }

    public VirtualMachine setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public VirtualMachine setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Totals capacity across all disks, not only the replication ones. Null sizes count as 0 and a
     * null list gives 0, and the primitive sum is boxed on return, so the result is never null.
     */
    @Override
    public Long getCapacityKb() {
        long size = 0L;
        for (VirtualDisk disk : safe(virtualDisks)) {
            size += disk.getCapacityInKb() == null ? 0L : disk.getCapacityInKb();
        }
        return size;
    }

    /**
     * Same as getCapacityKb but over allocated sizes; never null.
     */
    @Override
    public Long getAllocatedKb() {
        long size = 0L;
        for (VirtualDisk disk : safe(virtualDisks)) {
            size += disk.getAllocatedInKb() == null ? 0L : disk.getAllocatedInKb();
        }
        return size;
    }

    /**
     * Collects distinct network names in the order NICs are listed: two NICs on the same network
     * yield one name, and NICs with no network are skipped.
     */
    @Override
    public Collection<String> getNetworks() {
        Set<String> networks = new LinkedHashSet<>();
        for (VirtualNic nic : safe(virtualNics)) {
            if (nic.getNetwork() != null) {
                networks.add(nic.getNetwork().getName());
            }
        }
        return networks;
    }

    /**
     * Same pattern as getNetworks but over each disk's datastore name; disks with no datastore are
     * skipped.
     */
    @Override
    public Collection<String> getStorages() {
        Set<String> storages = new LinkedHashSet<>();
        for (VirtualDisk disk : safe(virtualDisks)) {
            if (disk.getDatastore() != null) {
                storages.add(disk.getDatastore().getName());
            }
        }
        return storages;
    }

    /**
     * Template status alone picks the sub-type string, with a null flag giving the VM value.
     */
    @Override
    public String getSubType() {
        return isVmTemplate() ? VmwareConstants.VM_TYPE.TEMPLATE.toString() : VmwareConstants.VM_TYPE.VM.toString();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }

    /**
     * Builds a single licensed unit typed as a VMware VM, keyed by this VM's uuid and name, with
     * the vid computed by InventoryTypeService.toVid.
     */
    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        Set<LicensedUnitIdentifier> result = new LinkedHashSet<>();
        result.add(new LicensedUnitIdentifier(CommonConstants.HvType.VMWARE, VmwareConstants.TYPE.VM.name(),
                getUuid(), getName(), InventoryTypeService.toVid(this)));
        return result;
    }

    /**
     * The managed-object id doubles as the identifier handed to plugins.
     */
    @Override
    public String getPluginIdentifier() {
        return getMorId();
    }

    @Override
    public Hierarchical getParent() {
        // The resource pool wins over the host and cluster; a VM folder is not used as the
        // parent, as the hosts and clusters view shows the machine under its compute resource.
        return ObjectUtils.firstNonNull(new Hierarchical[]{resourcePool, host, cluster, folder, datacenter, virtualCenter});
    }

    /**
     * Checks upward from getParent: a VM in a resource pool is accessible only if its condition is
     * normal and the pool reports accessible. A VM with none of the six links set counts as
     * accessible when its own condition is normal.
     */
    @Override
    public boolean isAccessible() {
        Hierarchical parent = getParent();
        return getCondition().isNormal() && (parent == null || parent.isAccessible());
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    /**
     * The virtual center is preferred. When it is null the datacenter is used instead and must
     * then be set, or the call throws NullPointerException.
     */
    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return virtualCenter != null ? virtualCenter.getDiscoveryItem() : datacenter.getDiscoveryItem();
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public VirtualMachine setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * added is stamped on the copy before update runs, and update then stamps updated, so both
     * hold about the current time.
     */
    @Override
    public VirtualMachine cloneInstance(String masterTenantVid) {
        // Relations, disks, NICs and savepoints are not copied; the caller sets them.
        VirtualMachine vm = new VirtualMachine().setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        vm.update(this);
        return vm;
    }

    /**
     * newItem must be a VirtualMachine, or the cast throws ClassCastException. This instance is
     * updated in place and returned.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((VirtualMachine) newItem);
        return this;
    }

    /**
     * Reads isTemplate, osType and isReplica from the other VM's fields rather than its getters,
     * so a null stays null instead of becoming false or UNKNOWN. IP addresses pass through the
     * list form and are re-joined. Several things are not copied: rpo, real-time replication
     * support, replication state, fault tolerance, identity and original info, relations, child
     * lists, tags and savepoints. updated is set to now.
     */
    private void update(VirtualMachine other) {
        setName(other.getName()).setUuid(other.getUuid()).setInstanceUuid(other.getInstanceUuid())
                .setMorId(other.getMorId()).setPowerState(other.getPowerState()).setIsTemplate(other.isTemplate)
                .setGuestId(other.getGuestId()).setOsType(other.osType).setCoreCount(other.getCoreCount())
                .setMemorySize(other.getMemorySize()).setHwVersion(other.getHwVersion())
                .setIpAddresses(other.getIpAddresses()).setCbtEnabled(other.getCbtEnabled())
                .setIsReplica(other.isReplica).setUpdated(DatetimeUtils.getCurrentDatetime());
        setCondition(other.getCondition());
    }

    /**
     * Lets the summing and collecting loops treat a null child list as empty instead of throwing;
     * any non-null list is returned as is.
     */
    private static <T> List<T> safe(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    @Override
    public String toString() {
        return "VirtualMachine{name='" + name + "', uuid='" + uuid + "', morId='" + morId + "', condition=" + condition
                + ", powerState=" + powerState + '}';
    }
}
