/*
 * Persists one Cloud Director VM as a Hibernate entity and answers the shared hypervisor VM
 * interface from its own columns and from its disk, NIC and savepoint children. Discovery code
 * fills the scalar fields through chained setters; AccountVirtualMachineOperation, for instance,
 * looks a row up by MOR id and vApp through the COLUMN_ constants. Derived values such as
 * capacity, networks and storages are computed on each call from the child lists. The vCenter and
 * discovery item are read through the parent vApp, and accessibility also depends on it, so the
 * vApp must be set before those calls.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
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
 * A VM of a Cloud Director vApp. It is known to Cloud Director by its href id (vcloudId) and to
 * the backing vCenter by its managed object id (morId).
 */
@Entity(name = "VcloudVirtualMachine")
@Table(name = "vcloud_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine,
        VirtualCenterAware, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * Both strings equal field names (vapp, morId), not the SQL column names VappId and MorId;
     * AccountVirtualMachineOperation passes them to gr.getSingleByAttribute to find a VM by MOR id
     * within one vApp.
     */
    public static final String COLUMN_VAPP = "vapp";
    public static final String COLUMN_MOR_ID = "morId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Compared with a savepoint's hardware UUID in isSourceItemCandidate and used in the
     * licensed-unit identifier; AccountVirtualMachineOperation fills it from the Cloud Director
     * detail link with "vm-" removed.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /** The Cloud Director id, e.g. "urn:vcloud:vm:...". */
    @Basic
    @Column(name = "VcloudId", nullable = true)
    private String vcloudId;

    /**
     * The vCenter managed object id; nullable, and also returned as the plugin identifier.
     */
    @Basic
    @Column(name = "MorId", nullable = true)
    private String morId;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "PowerState", nullable = true)
    private VmSummaryProvider.POWER_STATE powerState;

    @Basic
    @Column(name = "GuestOs", nullable = true)
    private String guestOs;

    @Basic
    @Column(name = "CoreCount", nullable = true)
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize", nullable = true)
    private Long memorySize;

    @Basic
    @Column(name = "HwVersion", nullable = true)
    private Integer hwVersion;

    /**
     * Holds all addresses as one comma-separated string in a column of at most 4096 characters;
     * read and write it only through getIpAddresses and setIpAddresses.
     */
    @Basic
    @Column(name = "IpAddress", nullable = true, length = 4096)
    private String ipAddress;

    @Basic
    @Column(name = "CbtEnabled", nullable = true)
    private Boolean cbtEnabled;

    @Basic
    @Column(name = "ReplicationState", nullable = true)
    private REPLICATION_STATE replicationState;

    /**
     * A null value is read as false by isReplica().
     */
    @Basic
    @Column(name = "IsReplica", nullable = true)
    private Boolean isReplica;

    /**
     * Required in the database (VappId not null) and loaded lazily; getVirtualCenter,
     * getDiscoveryItem and getParent all go through it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VappId", nullable = false)
    private Vapp vapp;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = true)
    private Host host;

    /**
     * With orphanRemoval, a disk taken out of this list is deleted when the VM is flushed; the
     * list is loaded ordered by disk name.
     */
    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualDisk> virtualDisks = new ArrayList<>();

    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualNic> virtualNics = new ArrayList<>();

    /**
     * The foreign key VcloudVmSavepointId sits on the savepoint rows; the list is loaded oldest
     * first, which getLastSavepoint relies on, and is null on a new object until set.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "VcloudVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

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

    public String getVcloudId() {
        return vcloudId;
    }

    public VirtualMachine setVcloudId(String vcloudId) {
        this.vcloudId = vcloudId;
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

    @Override
    public boolean isPoweredOn() {
        // A null power state counts as not powered on.
        return VmSummaryProvider.POWER_STATE.ON == powerState;
    }

    public String getGuestOs() {
        return guestOs;
    }

    public VirtualMachine setGuestOs(String guestOs) {
        this.guestOs = guestOs;
        return this;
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

    public Integer getHwVersion() {
        return hwVersion;
    }

    public VirtualMachine setHwVersion(Integer hwVersion) {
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

    @Override
    public boolean supportsCbt() {
        // A missing hardware version counts as supporting CBT; otherwise the version must be 7 or
        // more, e.g. 6 gives false and 7 gives true.
        return hwVersion == null || hwVersion >= 7;
    }

    /**
     * Whether a savepoint may be a backup of this VM: its hardware UUID is this VM's UUID.
     */
    public boolean isSourceItemCandidate(Savepoint savepoint) {
        // A savepoint without a hardware UUID never matches.
        return savepoint.getHwUuid() != null && savepoint.getHwUuid().equals(getUuid());
    }

    @Override
    public OS_TYPE getOsType() {
        // Checks the lower-cased guest id for substrings: "windows" is tested first, then any of
        // linux, ubuntu, centos, rhel, debian or suse gives LINUX; anything else, or a null guest
        // OS, gives UNKNOWN, e.g. "rhel8_64Guest" gives LINUX.
        if (guestOs == null) {
            return OS_TYPE.UNKNOWN;
        }
        String os = guestOs.toLowerCase();
        return os.contains("windows") ? OS_TYPE.WINDOWS : (os.contains("linux") || os.contains("ubuntu") || os.contains("centos")
                || os.contains("rhel") || os.contains("debian") || os.contains("suse")) ? OS_TYPE.LINUX : OS_TYPE.UNKNOWN;
    }

    @Override
    public boolean isWindowsPlatform() {
        return getOsType() == OS_TYPE.WINDOWS;
    }

    @Override
    public REPLICATION_STATE getReplicationState() {
        return replicationState == null ? REPLICATION_STATE.UNKNOWN : replicationState;
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        this.replicationState = replicationState;
    }

    @Override
    public boolean isReplica() {
        return Boolean.TRUE.equals(isReplica);
    }

    public VirtualMachine setIsReplica(Boolean isReplica) {
        this.isReplica = isReplica;
        return this;
    }

    public Vapp getVapp() {
        return vapp;
    }

    public VirtualMachine setVapp(Vapp vapp) {
        this.vapp = vapp;
        return this;
    }

    @Override
    public Host getHost() {
        return host;
    }

    public VirtualMachine setHost(Host host) {
        this.host = host;
        return this;
    }

    @Override
    public VirtualCenter getVirtualCenter() {
        // Taken from the parent vApp; the VM holds no vCenter link of its own.
        return vapp.getVirtualCenter();
    }

    @Override
    public List<VirtualDisk> getVirtualDisks() {
        return virtualDisks;
    }

    public VirtualMachine setVirtualDisks(List<VirtualDisk> virtualDisks) {
        this.virtualDisks = virtualDisks;
        return this;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        // Always empty for this VM type.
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

    @Override
    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    public VirtualMachine setSavepoints(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
        return this;
    }

    @Override
    public Savepoint getLastSavepoint() {
        // Takes the last element, which under the created-ascending load order is the newest
        // savepoint; a null or empty list gives null.
        return savepoints != null && !savepoints.isEmpty() ? savepoints.get(savepoints.size() - 1) : null;
    }

    @Override
    public String getLastSavepointUuid() {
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

    @Override
    public Long getCapacityKb() {
        long size = 0L;
        // Sums disk capacities, counting a null disk size or a null disk list as 0; e.g. disks of
        // 1048576 KB and of unknown size give 1048576.
        for (VirtualDisk disk : virtualDisks == null ? Collections.<VirtualDisk>emptyList() : virtualDisks) {
            size += disk.getCapacityInKb() == null ? 0L : disk.getCapacityInKb();
        }
        return size;
    }

    @Override
    public Long getAllocatedKb() {
        long size = 0L;
        // Same summing rule as getCapacityKb, applied to allocated sizes.
        for (VirtualDisk disk : virtualDisks == null ? Collections.<VirtualDisk>emptyList() : virtualDisks) {
            size += disk.getAllocatedInKb() == null ? 0L : disk.getAllocatedInKb();
        }
        return size;
    }

    @Override
    public Collection<String> getNetworks() {
        // Collects the network names of the NICs and skips a NIC with no network; the
        // LinkedHashSet drops repeats and keeps first-seen order, e.g. two NICs on "lan" and one
        // on "dmz" give [lan, dmz].
        Set<String> result = new LinkedHashSet<>();
        for (VirtualNic nic : virtualNics == null ? Collections.<VirtualNic>emptyList() : virtualNics) {
            if (nic.getNetwork() != null) {
                result.add(nic.getNetwork().getName());
            }
        }
        return result;
    }

    @Override
    public Collection<String> getStorages() {
        Set<String> result = new LinkedHashSet<>();
        for (VirtualDisk disk : virtualDisks == null ? Collections.<VirtualDisk>emptyList() : virtualDisks) {
            // For each disk, the storage profile name is preferred and the datastore name is used
            // only when no profile is set; a disk with neither adds nothing.
            if (disk.getStorageProfile() != null) {
                result.add(disk.getStorageProfile().getName());
            } else if (disk.getDatastore() != null) {
                result.add(disk.getDatastore().getName());
            }
        }
        return result;
    }

    @Override
    public String getSubType() {
        return null;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VCLOUD;
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        Set<LicensedUnitIdentifier> result = new LinkedHashSet<>();
        // One identifier per VM, built from the VCLOUD type, this VM's uuid and name, and the
        // inventory id from InventoryTypeService.
        result.add(new LicensedUnitIdentifier(CommonConstants.HvType.VCLOUD, VcloudConstants.TYPE.VCLOUD_VM.name(),
                getUuid(), getName(), InventoryTypeService.toVid(this)));
        return result;
    }

    @Override
    public String getPluginIdentifier() {
        // Returns the MOR id, which is null while not yet known.
        return getMorId();
    }

    @Override
    public Hierarchical getParent() {
        return vapp;
    }

    @Override
    public boolean isAccessible() {
        // Accessible only if this VM's condition is normal and its vApp exists and is itself
        // accessible, so an inaccessible vApp makes all of its VMs inaccessible.
        return getCondition().isNormal() && vapp != null && vapp.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        // Read through the vApp; the VM stores no discovery item link.
        return vapp.getDiscoveryItem();
    }

    @Override
    public String toString() {
        return "VirtualMachine{name='" + name + "', uuid='" + uuid + "', morId='" + morId + "', condition=" + condition + '}';
    }
}
